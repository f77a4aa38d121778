/*
 * Builds an options-strategy panel inside a given layout: a spot-price field, preset chips, a
 * payoff chart, stat cards and an editable list of legs. The spot lives in a shared Ref.DoubleRef
 * and the legs in one ArrayList, and every listener captures both. Each change mutates that shared
 * state and then calls recompute. recompute empties and rebuilds the legs list, chart and stats
 * each time, sampling payoffTotal over priceRange to find extremes and breakevens. The top-level
 * functions at the end create a fresh builder and forward to addLeg or recompute.
 */
package ir.obroren.options

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The only field is the activity, so any instance behaves like any other. This is why the
 * top-level helpers can create a throwaway builder per call.
 */
internal class StrategyPanelBuilder(
    private val mainActivity: MainActivity
) : (LinearLayout) -> Unit {
    override fun invoke(host: LinearLayout) {
        // The legs list and the spot are created per invocation and shared by reference with every
        // listener below. The DoubleRef lets lambdas update the spot in place.
        val legs = ArrayList<MainActivity.Leg>()
        val spot = Ref.DoubleRef()

        // default spot from a preferred underlying, else the first contract
        val base = (if (mainActivity.gatedAll.isEmpty()) mainActivity.all else mainActivity.gatedAll).firstOrNull { it.under == "اهرم" } ?: mainActivity.all.firstOrNull()
        // If there is no contract at all, 20000.0 is used as the spot.
        spot.element = base?.spot ?: 20000.0

        // The field starts from the converted spot. recompute later reads it back through etNum.
        val spotEt = mainActivity.toolNumEt(mainActivity.rial(spot.element).toString(), "قیمتِ پایه")

        // These three containers are kept as references because recompute clears and refills each
        // of them on every change.
        val statsHost = LinearLayout(mainActivity).also { it.orientation = LinearLayout.VERTICAL }
        val chartHost = LinearLayout(mainActivity).also { it.orientation = LinearLayout.VERTICAL }
        val legsHost  = LinearLayout(mainActivity).also { it.orientation = LinearLayout.VERTICAL }

        host.addView(mainActivity.toolCard().apply { addView(mainActivity.fieldStack("قیمتِ پایه (ریال)", spotEt)) })

        // ── presets ──
        host.addView(TextView(mainActivity).apply { text = "استراتژیِ آماده"; setTextColor(mainActivity.cMuted()); textSize = 12f; setPadding(mainActivity.dp(2), mainActivity.dp(14), mainActivity.dp(2), mainActivity.dp(2)) })
        host.addView(HorizontalScrollView(mainActivity).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(mainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, mainActivity.dp(8), 0, mainActivity.dp(4))
                // Each chip pairs a label with the preset key that applyPreset switches on.
                listOf("لانگ کال" to "long", "کاوردکال" to "covered", "بول\u200cکال\u200cاسپرد" to "bull", "پروتکتیو\u200cپوت" to "protective").forEach { (lbl, key) ->
                    addView(TextView(mainActivity).apply {
                        text = lbl; setTextColor(mainActivity.col("#FFFFFF")); textSize = 13f; setTypeface(null, android.graphics.Typeface.BOLD)
                        background = mainActivity.roundedBg(mainActivity.cAmber(), 999)
                        setPadding(mainActivity.dp(15), mainActivity.dp(9), mainActivity.dp(15), mainActivity.dp(9)); isClickable = true
                        // A click replaces all current legs with the preset, priced from the spot
                        // at the time of the click.
                        setOnClickListener { applyPreset(spot, spotEt, statsHost, chartHost, legsHost, legs, key) }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = mainActivity.dp(7) })
                }
            })
        })

        // ── chart + stats ──
        host.addView(chartHost, mainActivity.mLp(mainActivity.dp(10)))
        host.addView(statsHost, mainActivity.mLp(mainActivity.dp(4)))

        // ── legs ──
        host.addView(mainActivity.toolSection("پایه\u200cها"))
        host.addView(mainActivity.toolCard().apply { addView(legsHost) })
        host.addView(TextView(mainActivity).apply {
            text = "＋ افزودنِ پایه"; setTextColor(mainActivity.cAmber()); textSize = 14.5f; setTypeface(null, android.graphics.Typeface.BOLD)
            gravity = android.view.Gravity.CENTER; background = mainActivity.pillBg(mainActivity.cAmberTint(), mainActivity.cAmber())
            setPadding(0, mainActivity.dp(12), 0, mainActivity.dp(12)); isClickable = true
            // The dialog receives the current spot. The leg it returns is appended and the whole
            // panel is redrawn.
            setOnClickListener { mainActivity.dlgAddLeg(spot.element) { l -> addLeg(spot, spotEt, statsHost, chartHost, legsHost, legs, l) } }
        }, mainActivity.mLp(mainActivity.dp(10)))

        host.addView(TextView(mainActivity).apply {
            text = "نمودارِ سود/زیان در سررسید — سبز سود، قرمز زیان. تحلیلی است، نه توصیه."
            setTextColor(mainActivity.cFaint()); textSize = 11f; setPadding(mainActivity.dp(2), mainActivity.dp(10), mainActivity.dp(2), 0)
        })

        // Any edit of the spot field triggers a full rebuild. recompute only adopts values above
        // zero, so entering zero keeps the previous spot.
        mainActivity.onEdit(spotEt) { recompute(spot, spotEt, statsHost, chartHost, legsHost, legs) }
        // This runs last, after every container is attached, so the first rebuild fills views that
        // are already in the layout and the panel opens with one long call.
        applyPreset(spot, spotEt, statsHost, chartHost, legsHost, legs, "long")
    }

    /**
     * Rounds spot × mult to the nearest multiple of 500. For example, spot 20000 with mult 1.07
     * gives 21400 / 500 = 42.8, which rounds to 43, so the strike is 21500.
     */
    private fun strikeOf(spot: Double, mult: Double): Double = (spot * mult / 500).roundToLong() * 500.0

    /**
     * Redraws everything from legs and the spot field. It first adopts the field's value if it is
     * positive, then clears all three containers. With no legs it shows a hint and returns,
     * leaving the chart and stats empty.
     */
    internal fun recompute(spot: Ref.DoubleRef, et: EditText, stats: LinearLayout, charts: LinearLayout, legsHost: LinearLayout, legs: ArrayList<MainActivity.Leg>) {
        val v = mainActivity.etNum(et); if (v > 0) spot.element = v
        charts.removeAllViews(); stats.removeAllViews(); legsHost.removeAllViews()
        if (legs.isEmpty()) { legsHost.addView(TextView(mainActivity).apply { text = "پایه\u200cای نیست — یک استراتژیِ آماده بزن."; setTextColor(mainActivity.cMuted()); textSize = 13f; setPadding(mainActivity.dp(4), mainActivity.dp(10), mainActivity.dp(4), mainActivity.dp(10)) }); return }

        // legs list
        legs.forEachIndexed { i, lg ->
            legsHost.addView(LinearLayout(mainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
                background = mainActivity.roundedBg(mainActivity.cCream(), 10); setPadding(mainActivity.dp(12), mainActivity.dp(10), mainActivity.dp(12), mainActivity.dp(10))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = mainActivity.dp(6) }
                val name = when (lg.type) { "call" -> "کال"; "put" -> "پوت"; else -> "سهمِ پایه" }
                val verb = if (lg.side > 0) "خرید" else "فروش"
                addView(TextView(mainActivity).apply { text = "$verb $name" + (if (lg.type != "stock") " @ ${mainActivity.rial(lg.k).let { mainActivity.faInt(it) }}" else "") + "  ×${mainActivity.fmt1(lg.qty)}  ·  ${mainActivity.rial(lg.price).let { mainActivity.faInt(it) }} ر"; setTextColor(mainActivity.cFg()); textSize = 13f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The remove button captures index i from this pass. Because each removal triggers
                // a full rebuild, the indexes are renewed before the next click.
                addView(TextView(mainActivity).apply { text = "✕"; setTextColor(mainActivity.cRed()); textSize = 16f; isClickable = true; setPadding(mainActivity.dp(8), 0, mainActivity.dp(4), 0); setOnClickListener { legs.removeAt(i); recompute(spot, et, stats, charts, legsHost, legs) } })
            })
        }

        // chart
        charts.addView(mainActivity.toolCard().apply {
            // The chart gets a copy of the legs, so later changes to the list do not affect this
            // view. A new chart is built on the next recompute.
            addView(mainActivity.MultiPayoffChartView(mainActivity, legs.toList(), spot.element).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainActivity.dp(170)) })
        })

        // stats
        val (lo, hi) = priceRange(spot.element)
        val steps = 240
        // minY and maxY start at the extreme doubles so the first sample sets both.
        var minY = Double.MAX_VALUE; var maxY = -Double.MAX_VALUE; val be = mutableListOf<Double>()
        var prevS = lo
        // breakeven by sign changes on a fine grid
        var lastY = payoffTotal(legs, lo)
        // Samples steps + 1 = 241 evenly spaced prices from lo to hi inclusive.
        for (i in 0..steps) {
            val s = lo + (hi - lo) * i / steps
            val y = payoffTotal(legs, s)
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            // A breakeven is recorded when the sign differs from the previous sample, with zero
            // counted as non-positive. It is placed by linear interpolation between the two
            // points. For example, y going from -100 at 20000 to 300 at 20100 gives 20000 + 100 ×
            // 100 / 400 = 20025.
            if (i > 0 && (lastY <= 0) != (y <= 0) && lastY != y) be.add(prevS + (s - prevS) * (-lastY / (y - lastY)))
            prevS = s; lastY = y
        }
        val net = legs.sumOf { it.side * it.price * it.qty }   // + total paid, - total received
        // unbounded if still rising/falling at the right edge
        val yRight = payoffTotal(legs, hi)
        // The slope is the payoff change over the last grid step and is not divided by the step
        // width. For spot 20000 the step is 24000 / 240 = 100, so one long call with qty 1 gives
        // slopeR = 100.
        val slopeR = yRight - payoffTotal(legs, hi - (hi - lo) / steps)
        // The price can't fall below zero, so the left side is bounded: its extremes lie at zero and
        // at the strikes below the grid.
        for (s in listOf(0.0) + legs.map { it.k }.filter { it in 0.0..lo }) {
            val y = payoffTotal(legs, s); if (y < minY) minY = y; if (y > maxY) maxY = y
        }
        // The right slope is taken one grid step from the edge. Any slope beyond ±1e-6 is treated
        // as continuing without bound.
        val unboundGain = slopeR > 1e-6
        val unboundLoss = slopeR < -1e-6
        fun badge(label: String, value: String, color: Int) = mainActivity.statCard(label, value, color)
        // When the payoff is unbounded, the card shows a label instead of a number. Otherwise maxY
        // or minY covers only the grid, zero and the strikes below lo.
        stats.addView(mainActivity.statRow(
            badge("بیشینه\u0654 سود", if (unboundGain) "نامحدود" else "${mainActivity.rial(maxY).let { mainActivity.faInt(it) }} ر", mainActivity.cGreen()),
            badge("بیشینه\u0654 زیان", if (unboundLoss) "نامحدود" else "${mainActivity.rial(minY).let { mainActivity.faInt(it) }} ر", mainActivity.cRed())))
        // net >= 0 (more paid than received) picks the payment label, and the amount shown is the
        // absolute value. Breakevens come out in ascending order because the grid is scanned left
        // to right.
        stats.addView(mainActivity.statRow(
            badge(if (net >= 0) "پرداختِ خالص" else "دریافتِ خالص", "${mainActivity.rial(abs(net)).let { mainActivity.faInt(it) }} ر", mainActivity.cFg()),
            badge("سربه\u200cسر", if (be.isEmpty()) "—" else be.joinToString(" / ") { s -> mainActivity.rial(s).let { mainActivity.faInt(it) } }, mainActivity.cAmber())))
    }

    /**
     * Expiry payoff at price S, summed over legs: intrinsic value minus premium, times side and
     * qty. Any type other than call or put is valued at S itself, as a holding of the underlying.
     * For example, a bought call with k = 20000 and price 1000 at S = 22000 gives 1 × (2000 −
     * 1000) × 1 = 1000.
     */
    internal fun payoffTotal(legs: List<MainActivity.Leg>, S: Double): Double = legs.sumOf { lg ->
        val intrinsic = when (lg.type) {
            "call" -> kotlin.math.max(S - lg.k, 0.0)
            "put"  -> kotlin.math.max(lg.k - S, 0.0)
            else   -> S
        }
        lg.side * (intrinsic - lg.price) * lg.qty
    }

    /**
     * Appends the leg and redraws. applyPreset uses it only for the final leg, so the rebuild
     * happens once, after all legs are in.
     */
    internal fun addLeg(spot: Ref.DoubleRef, et: EditText, stats: LinearLayout, charts: LinearLayout, legsHost: LinearLayout, legs: ArrayList<MainActivity.Leg>, lg: MainActivity.Leg) { legs.add(lg); recompute(spot, et, stats, charts, legsHost, legs) }

    internal fun applyPreset(spot: Ref.DoubleRef, et: EditText, stats: LinearLayout, charts: LinearLayout, legsHost: LinearLayout, legs: ArrayList<MainActivity.Leg>, key: String) {
        // Clearing first makes a preset replace the current legs rather than add to them.
        legs.clear()
        // Strikes and premiums scale with the current spot. At 20000, long buys a 20000 call for
        // 1000. Bull adds a sold 22000 call for 400. Covered sells a 21500 call for 600 against
        // stock bought at spot. Protective buys an 18500 put for 600.
        when (key) {
            "long" -> addLeg(spot, et, stats, charts, legsHost, legs, MainActivity.Leg(type = "call", side = 1, k = strikeOf(spot.element, 1.00), qty = 1.0, price = spot.element * 0.05))
            "covered" -> { legs.add(MainActivity.Leg(type = "stock", side = 1, k = 0.0, qty = 1.0, price = spot.element)); addLeg(spot, et, stats, charts, legsHost, legs, MainActivity.Leg(type = "call", side = -1, k = strikeOf(spot.element, 1.07), qty = 1.0, price = spot.element * 0.03)) }
            "bull" -> { legs.add(MainActivity.Leg(type = "call", side = 1, k = strikeOf(spot.element, 1.00), qty = 1.0, price = spot.element * 0.05)); addLeg(spot, et, stats, charts, legsHost, legs, MainActivity.Leg(type = "call", side = -1, k = strikeOf(spot.element, 1.10), qty = 1.0, price = spot.element * 0.02)) }
            "protective" -> { legs.add(MainActivity.Leg(type = "stock", side = 1, k = 0.0, qty = 1.0, price = spot.element)); addLeg(spot, et, stats, charts, legsHost, legs, MainActivity.Leg(type = "put", side = 1, k = strikeOf(spot.element, 0.93), qty = 1.0, price = spot.element * 0.03)) }
        }
    }

    companion object {
        /** The prices that the stats and the payoff chart cover: 40% to 160% of spot. */
        fun priceRange(spot: Double): Pair<Double, Double> = spot * 0.4 to spot * 1.6
    }
}

/**
 * This helper takes chartHost before statsHost but passes them to the builder in the builder's
 * order, stats first.
 */
internal fun addLeg(legs: ArrayList<MainActivity.Leg>, spot: Ref.DoubleRef, activity: MainActivity, spotEt: EditText,
                    chartHost: LinearLayout, statsHost: LinearLayout, legsHost: LinearLayout, leg: MainActivity.Leg) =
    StrategyPanelBuilder(activity).addLeg(spot, spotEt, statsHost, chartHost, legsHost, legs, leg)

/**
 * Forwards to recompute with the same host reordering as addLeg above.
 */
internal fun recompute(spot: Ref.DoubleRef, activity: MainActivity, spotEt: EditText, chartHost: LinearLayout,
                       statsHost: LinearLayout, legsHost: LinearLayout, legs: ArrayList<MainActivity.Leg>) =
    StrategyPanelBuilder(activity).recompute(spot, spotEt, statsHost, chartHost, legsHost, legs)

/** A preset chip: the pair is (label, preset key). */
@Suppress("UNCHECKED_CAST")
internal fun onStrategyClick(pair: Pair<*, *>, legs: ArrayList<*>, spot: Ref.DoubleRef, activity: MainActivity, spotEt: EditText,
                             chartHost: LinearLayout, statsHost: LinearLayout, legsHost: LinearLayout, v: View) =
    StrategyPanelBuilder(activity).applyPreset(spot, spotEt, statsHost, chartHost, legsHost, legs as ArrayList<MainActivity.Leg>, pair.second as String)
