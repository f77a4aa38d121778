/*
 * Turns a numeric value into a label by passing it through rial, then faInt.
 */
package ir.obroren.options

internal class FaIntLabel(
    val activity: MainActivity
) : (Double) -> CharSequence {
    override fun invoke(value: Double): CharSequence = activity.faInt(activity.rial(value))
}
