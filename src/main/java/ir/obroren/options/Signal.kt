/*
 * Immutable record of one signal: entry, exit and pnl numbers plus text for status, open, close
 * and note.
 */
package ir.obroren.options

data class Signal(
    val symbol: String,
    val under: String,
    val entry: Double,
    val exit: Double,
    val pnl: Double,
    val status: String,
    val openAt: String,
    val closeAt: String,
    val note: String,
)
