/*
 * Groups scanned contracts with two nullable Double figures from the same scan.
 */
package ir.obroren.options

data class ScanResult(
    val contracts: List<Contract>,
    val ahromChg: Double?,
    val ahromBubble: Double?,
)
