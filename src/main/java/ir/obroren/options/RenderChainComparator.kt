/*
 * Orders keys by their mapped value, highest first; keys missing from the map count as zero.
 */
package ir.obroren.options

class RenderChainComparator(
    private val byUVal: Map<String, Double>
) : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(
        byUVal[b] ?: 0.0,
        byUVal[a] ?: 0.0
    )
}
