package ir.obroren.options

import kotlin.comparisons.compareValues

/**
 * Ascending by annPrem. An element that is not a Contract throws ClassCastException.
 */
class OpenDashboardAnnPremComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Contract).annPrem, (b as Contract).annPrem)
}
