/*
 * Orders contracts by absolute uchg, largest first, ignoring its sign.
 */
package ir.obroren.options

import kotlin.math.abs

class OpenDashboardUchgComparator : Comparator<Contract> {
    override fun compare(a: Contract, b: Contract): Int = compareValues(abs(b.uchg), abs(a.uchg))
}
