package ir.obroren.options

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// ===== ابزار: پرتفوی — موقعیت‌ها در prefs «obroren» به‌صورت JSON =====
internal object OpenPortfolio {
    data class Position(val sym: String, val qty: Double, val entry: Double)

    fun load(ctx: Context): MutableList<Position> {
        val a = JSONArray(ctx.getSharedPreferences("obroren", Context.MODE_PRIVATE).getString("portfolio", "[]") ?: "[]")
        return MutableList(a.length()) { val o = a.getJSONObject(it); Position(o.optString("sym"), o.optDouble("qty"), o.optDouble("entry")) }
    }

    private fun save(ctx: Context, list: List<Position>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("sym", it.sym).put("qty", it.qty).put("entry", it.entry)) }
        ctx.getSharedPreferences("obroren", Context.MODE_PRIVATE).edit().putString("portfolio", a.toString()).apply()
    }

    fun rebuild(host: LinearLayout, a: MainActivity) {
        host.removeAllViews()
        val again = OpenPortfolioRebuildLambda(host, a)
        val positions = load(a)
        val sym = EditText(a).apply { hint = "نمادِ اختیار"; setHintTextColor(a.cFaint()); setTextColor(a.cFg()); textSize = 14.5f
            background = a.pillBg(a.cChip(), a.cStroke()); setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10)); inputType = InputType.TYPE_CLASS_TEXT }
        val qty = a.toolNumEt("", "تعداد")
        val entry = a.toolNumEt("", "قیمتِ ورود")
        host.addView(a.toolCard().apply {
            addView(a.fieldStack("نماد", sym))
            addView(a.statRow(a.fieldStack("تعداد", qty), a.fieldStack("قیمتِ ورود (ریال)", entry)))
            addView(TextView(a).apply { text = "＋ افزودنِ موقعیت"; setTextColor(a.cAmber()); textSize = 14.5f; setTypeface(null, Typeface.BOLD)
                gravity = android.view.Gravity.CENTER; background = a.pillBg(a.cAmberTint(), a.cAmber()); isClickable = true
                setPadding(0, a.dp(12), 0, a.dp(12))
                setOnClickListener {
                    val s = sym.text.toString().trim(); val q = a.etNum(qty)
                    val err = if (s.isEmpty()) "نماد را وارد کن." else if (q <= 0) "تعداد باید مثبت باشد." else null
                    if (err != null) Toast.makeText(a, err, Toast.LENGTH_SHORT).show()
                    else { save(a, positions + Position(s, q, a.etNum(entry))); again() }
                } }, a.mLp(a.dp(10)))
        })
        host.addView(a.toolSection("موقعیت\u200cها"))
        if (positions.isEmpty()) { a.toolEmpty(host, "موقعیتی نیست — یکی اضافه کن."); return }
        var total = 0.0
        positions.forEachIndexed { i, p ->
            // Profit or loss at the price in the last scan; none when the symbol is not in it.
            val cur = a.liveQuoteForSymbol(p.sym)?.price
            val pl = cur?.let { (it - p.entry) * p.qty }
            if (pl != null) total += pl
            host.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; background = a.roundedBg(a.cCream(), 10)
                setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10))
                addView(TextView(a).apply { setTextColor(a.cFg()); textSize = 13f
                    text = p.sym + "  ×" + a.fmt1(p.qty) + "  ·  ورود " + a.faInt(a.rial(p.entry)) +
                        "\nفعلی " + (cur?.let { a.faInt(a.rial(it)) } ?: "—") + "  ·  سود/زیان " + (pl?.let { a.signRial(it) + " ر" } ?: "—") },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(a).apply { text = "✕"; setTextColor(a.cRed()); textSize = 16f; isClickable = true
                    setPadding(a.dp(8), 0, a.dp(4), 0); setOnClickListener { save(a, positions.filterIndexed { j, _ -> j != i }); again() } })
            }, a.mLp(a.dp(6)))
        }
        host.addView(a.heroCard("جمعِ سود/زیان", a.signRial(total) + " ریال", null, "به قیمتِ آخرین اسکن"), a.mLp(a.dp(12)))
    }
}
