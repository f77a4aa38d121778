/*
 * Click listener that forwards each click, with the clicked view, to onStrategyClick. It also
 * passes the captured pair, leg list, spot holder, activity, spot input and layout hosts.
 */
package ir.obroren.options

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class OpenStrategyClickListener(
    val pair: Pair<*, *>,
    val legs: ArrayList<*>,
    val spot: Ref.DoubleRef,
    val activity: MainActivity,
    val spotEt: EditText,
    val chartHost: LinearLayout,
    val statsHost: LinearLayout,
    val legsHost: LinearLayout
) : View.OnClickListener {
    /**
     * The spot is held in a DoubleRef, so every holder of the same Ref sees its current value.
     */
    override fun onClick(v: View) { onStrategyClick(pair, legs, spot, activity, spotEt, chartHost, statsHost, legsHost, v) }
}
