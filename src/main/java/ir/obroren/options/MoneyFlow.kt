/*
 * Immutable record of flow, power and two day counts for an under value.
 */
package ir.obroren.options

data class MoneyFlow(
    val under: String,
    val net: Double,
    val power: Double,
    val posDays: Int,
    val days: Int,
)
