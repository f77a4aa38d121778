package ir.obroren.options

import kotlin.Triple
import kotlin.comparisons.compareValues

class OpenMapSecondDescComparator<T> : Comparator<T> {
    /**
     * Descending by the Triple's second value. That value must be a Double, or the cast throws.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Triple<*, *, *>).second as Double, (a as Triple<*, *, *>).second as Double)
}
