package ir.obroren.options

class OpenMapSecondDescComparator : Comparator<Triple<*, Double, *>> {
    /**
     * Descending by the Triple's second value.
     */
    override fun compare(a: Triple<*, Double, *>, b: Triple<*, Double, *>): Int = compareValues(b.second, a.second)
}
