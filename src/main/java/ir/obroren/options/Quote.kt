/*
 * Immutable price record with a label, price, dp value, high and low.
 */
package ir.obroren.options

data class Quote(
    val label: String,
    val price: Double,
    val dp: Double,
    val high: Double,
    val low: Double,
)
