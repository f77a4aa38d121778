/*
 * Wraps recompute in a no-argument function object that captures the spot holder, activity, spot
 * input, chart, stats and legs hosts, and the leg list.
 */
package ir.obroren.options

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class RecomputeAction(
    val spot: Ref.DoubleRef,
    val activity: MainActivity,
    val spotEt: EditText,
    val chartHost: LinearLayout,
    val statsHost: LinearLayout,
    val legsHost: LinearLayout,
    val legs: ArrayList<MainActivity.Leg>
) : () -> Unit {
    override fun invoke() { recompute(spot, activity, spotEt, chartHost, statsHost, legsHost, legs) }
}
