/*
 * Wraps the addLeg call in a function object that takes a Leg, so the leg list, spot holder,
 * activity, spot input and three layout hosts are captured once and passed on each call.
 */
package ir.obroren.options

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class AddLegAction(
    val legs: ArrayList<MainActivity.Leg>,
    val spot: Ref.DoubleRef,
    val activity: MainActivity,
    val spotEt: EditText,
    val chartHost: LinearLayout,
    val statsHost: LinearLayout,
    val legsHost: LinearLayout
) : (MainActivity.Leg) -> Unit {
    override fun invoke(it: MainActivity.Leg) { addLeg(legs, spot, activity, spotEt, chartHost, statsHost, legsHost, it) }
}
