package ir.obroren.options

data class WeeklySection(
    val title: String,
    val body: String,
)
