package ir.obroren.options

/** A rate in whole rials and its day change in percent. */
data class Fx(
    val price: Long,
    val dp: Double,
)
