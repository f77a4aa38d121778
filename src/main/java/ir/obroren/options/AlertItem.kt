package ir.obroren.options

/** A server-side alert: kind "price" (sym, field, op, value) or "opp". */
data class AlertItem(
    val id: String,
    val kind: String,
    val sym: String,
    val label: String,
    val field: Int,
    val op: Int,
    val value: Double,
)
