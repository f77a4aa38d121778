/*
 * Builds an option pricing calculator inside the host layout, with a call/put toggle, fields for
 * spot, strike, days to expiry and volatility, and an optional market price and symbol. Every
 * field edit, toggle tap or symbol match re-runs one recompute closure. That closure clears the
 * output layout and redraws the fair price, implied volatility, sensitivities and a payoff chart
 * from Scanner.bsCalc and Scanner.bsIV. The toggle listeners, the symbol handler and recompute all
 * share the call/put side through a one-element array. Fields start from preset when one is given;
 * otherwise expiry defaults to 30 days and volatility to 40.
 */
package ir.obroren.options

import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

// ===== ابزار: ماشین‌حساب اختیار معامله (Black–Scholes) =====
internal class OpenCalcLambda(private val preset: Contract?, private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(host: LinearLayout) {
        val a = activity
        // Shared call/put flag that the listeners below flip; it takes preset's side, or call when
        // there is no preset.
        val call = booleanArrayOf(preset?.call ?: true)
        val symbol = EditText(a).apply {
            hint = "مثلِ ضهرم۷۰۶۲ — خودکار پُر می‌کند"; setHintTextColor(a.cFaint()); setTextColor(a.cFg())
            textSize = 14.5f; setTypeface(null, Typeface.BOLD); background = a.pillBg(a.cChip(), a.cStroke())
            setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12)); inputType = InputType.TYPE_CLASS_TEXT
        }
        // Declared early because paintSeg reads both buttons; both are assigned before paintSeg
        // first runs.
        lateinit var callBtn: TextView; lateinit var putBtn: TextView
        val spot = a.toolNumEt(preset?.let { a.rial(it.spot).toString() } ?: "", "")
        val strike = a.toolNumEt(preset?.let { a.rial(it.strike).toString() } ?: "", "")
        val dte = a.toolNumEt(preset?.let { it.dte.toString() } ?: "30", "")
        // A preset with no positive ivPct still falls back to 40.
        val iv = a.toolNumEt(preset?.let { if (it.ivPct > 0) a.fmt1(it.ivPct) else "40" } ?: "40", "")
        val mp = a.toolNumEt(preset?.let { a.rial(it.price).toString() } ?: "", "")
        val out = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        callBtn = TextView(a).apply { text = "اختیار خرید"; gravity = Gravity.CENTER; textSize = 13.5f
            setTypeface(null, Typeface.BOLD); setPadding(0, a.dp(10), 0, a.dp(10)); isClickable = true }
        putBtn = TextView(a).apply { text = "اختیار فروش"; gravity = Gravity.CENTER; textSize = 13.5f
            setTypeface(null, Typeface.BOLD); setPadding(0, a.dp(10), 0, a.dp(10)); isClickable = true }
        // Fills the selected half green (call) or red (put) with white text and leaves the other
        // half plain and muted, so it must run after every change to call[0].
        fun paintSeg() {
            callBtn.background = if (call[0]) a.roundedBg(a.cGreen(), 10) else null
            callBtn.setTextColor(if (call[0]) a.col("#FFFFFF") else a.cMuted())
            putBtn.background = if (call[0]) null else a.roundedBg(a.cRed(), 10)
            putBtn.setTextColor(if (call[0]) a.cMuted() else a.col("#FFFFFF"))
        }
        // The toggle listeners capture this before the closure is assigned further down; they only
        // read it when tapped.
        lateinit var recompute: () -> Unit
        callBtn.setOnClickListener { call[0] = true; paintSeg(); recompute() }
        putBtn.setOnClickListener { call[0] = false; paintSeg(); recompute() }
        val sideRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL
            background = a.roundedBg(a.cChip(), 12); setPadding(a.dp(3), a.dp(3), a.dp(3), a.dp(3))
            addView(callBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(putBtn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
        paintSeg()
        val card = a.toolCard().apply {
            addView(a.fieldStack("نمادِ اختیار (اختیاری)", symbol))
            addView(sideRow, a.mLp(a.dp(12)))
            addView(a.statRow(a.fieldStack("قیمتِ پایه (ریال)", spot), a.fieldStack("قیمتِ اعمال (ریال)", strike)), a.mLp(a.dp(12)))
            addView(a.statRow(a.fieldStack("روز تا سررسید", dte), a.fieldStack("نوسانِ سالانه ٪", iv)))
            addView(a.fieldStack("قیمتِ بازارِ قرارداد — برای نوسانِ ضمنی (اختیاری)", mp))
        }
        host.addView(card); host.addView(out, a.mLp(a.dp(10)))
        recompute = recompute@{
            // Days are truncated to whole numbers, so an entry of 12.7 prices as 12 days.
            val S = a.etNum(spot); val K = a.etNum(strike); val T = a.etNum(dte).toInt()
            val sigma = a.etNum(iv); val mktPrice = a.etNum(mp)
            out.removeAllViews()
            // Any of spot, strike or days at zero or below shows only a prompt; volatility is not
            // checked here.
            if (S <= 0 || K <= 0 || T <= 0) {
                out.addView(TextView(a).apply { text = "قیمتِ پایه، اعمال و روز را وارد کن."
                    setTextColor(a.cMuted()); textSize = 13f; gravity = Gravity.CENTER
                    setPadding(a.dp(4), a.dp(24), a.dp(4), a.dp(24)) }); return@recompute
            }
            // A market price gives the implied volatility; the fair price stays on the typed one, so
            // the two can be compared. If bsIV gives null, no implied volatility is shown.
            val ivFromMarket = mktPrice > 0
            val impliedIv = if (ivFromMarket) Scanner.bsIV(mktPrice, S, K, T, call[0]) else null
            // The indices are read below as 0 price, 1 delta, 2 gamma, 3 daily theta, 4 vega per
            // 1% and 5 rho per 1%.
            val g = Scanner.bsCalc(S, K, T, sigma, call[0])
            val theo = g[0]
            // For example, a market price of 1100 against a theoretical 1000 gives +10%, which is
            // shown in red; a price below theory is shown in green.
            val diffPct = if (ivFromMarket && theo > 0) ((mktPrice / theo) - 1) * 100 else null
            // قیمت منصفانه + لیبل
            out.addView(a.heroCard("قیمتِ منصفانه (تئوری)", a.faInt(a.rial(theo)) + " ریال", null,
                (if (call[0]) "اختیار خرید" else "اختیار فروش") + "  ·  نوسانِ استفاده‌شده " + a.fmt1(sigma) + "٪"), a.mLp(a.dp(2)))
            // مقایسه ضمنی/تئوری
            out.addView(a.statRow(
                a.statCard("نوسانِ ضمنی", impliedIv?.let { a.fmt1(it) + "٪" } ?: "—", a.cFg()),
                a.statCard("اختلاف با تئوری", diffPct?.let { a.signPct(it) } ?: "—", if ((diffPct ?: 0.0) >= 0) a.cRed() else a.cGreen())
            ), a.mLp(a.dp(12)))
            // حساسیت‌ها
            out.addView(a.toolSection("حساسیت‌ها"))
            out.addView(a.statRow(a.statCard("دلتا", a.fmt2(g[1]), a.cAmber()), a.statCard("گاما", String.format(a.faLocale, "%.5f", g[2]), a.cFg())))
            out.addView(a.statRow(a.statCard("تتا (روزانه)", a.signRial(g[3]) + " ر", a.cRed()), a.statCard("وگا (هر ۱٪)", a.faInt(a.rial(g[4])) + " ر", a.cFg())))
            // Intrinsic value is max(0, S−K) for a call and max(0, K−S) for a put, so S=12000 and
            // K=10000 gives 2000 for a call and 0 for a put.
            out.addView(a.statRow(a.statCard("رو (هر ۱٪)", a.faInt(a.rial(g[5])) + " ر", a.cMuted()), a.statCard("ارزشِ ذاتی", a.faInt(a.rial(max(0.0, if (call[0]) S - K else K - S))) + " ر", a.cFg())))
            // نمودار سود/زیان در سررسید
            out.addView(a.toolSection("سود/زیان در سررسید"))
            val plCard = a.toolCard()
            // The chart's premium is the typed market price when there is one, and the theoretical
            // price otherwise.
            val price = if (mktPrice > 0) mktPrice else theo
            plCard.addView(a.PayoffChartView(a, call[0], K, S, price).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.dp(150)) })
            plCard.addView(TextView(a).apply { text = "خطِ چینِ خاکستری: قیمتِ فعلیِ پایه · آبی: سربه‌سر · سبز سود، قرمز زیان"
                setTextColor(a.cFaint()); textSize = 10.5f; gravity = Gravity.CENTER; setPadding(0, a.dp(9), 0, 0) })
            out.addView(plCard)
        }
        listOf(spot, strike, dte, iv, mp).forEach { a.onEdit(it) { recompute() } }
        // Lookup starts at four characters; a returned quote overwrites spot and market price,
        // sets the side and repaints the toggle.
        a.onEdit(symbol) { if (symbol.text.length >= 4) a.liveQuoteForSymbol(symbol.text.toString())?.let { q ->
            spot.setText(a.rial(q.underlying).toString()); mp.setText(a.rial(q.price).toString())
            call[0] = q.call; paintSeg(); recompute() } }
        // Renders once at the start so preset values show results without any edit.
        recompute()
    }
}
