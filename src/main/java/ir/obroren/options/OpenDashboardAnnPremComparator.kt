/*
 * Sorts contracts by annPrem from smallest to largest.
 */
package ir.obroren.options

/**
 * Ascending by annPrem.
 */
class OpenDashboardAnnPremComparator : Comparator<Contract> {
    override fun compare(a: Contract, b: Contract): Int = compareValues(a.annPrem, b.annPrem)
}
