package ir.obroren.options

/** اعلان سمت‌سرور */
data class Notif(
    val id: Long,
    val title: String,
    val text: String,
    val at: String,
)
