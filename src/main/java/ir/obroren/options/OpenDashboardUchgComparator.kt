package ir.obroren.options

import kotlin.comparisons.compareValues
import kotlin.math.abs

class OpenDashboardUchgComparator<T> : Comparator<T> {
    /**
     * Descending by absolute uchg, because b and a are swapped. Direction is ignored.
     */
    override fun compare(a: T, b: T): Int = compareValues(abs((b as Contract).uchg), abs((a as Contract).uchg))
}
