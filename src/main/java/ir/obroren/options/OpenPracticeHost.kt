/*
 * Builds a chart practice screen inside a given layout, with a replay mode that steps through a
 * symbol's price history and a guessing mode that hides the symbol and its last 8 candles. All
 * state lives in local variables captured by the click handlers and the playback runnable, so each
 * invoke call builds its own independent screen. History is fetched on a background thread through
 * Scanner.history, and the result is applied on the UI handler. Each action updates the shared
 * fields (mode, data, shown, cut, revealed), pushes them to the chart and then rebuilds the
 * control row.
 */
package ir.obroren.options

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

/**
 * Implements a function type taking the host layout, so it can be passed wherever a (LinearLayout)
 * -> Unit builder is expected; invoke appends every view to that host.
 */
internal class OpenPracticeHost(private val activity: MainActivity) : (LinearLayout) -> Unit {
    override fun invoke(host: LinearLayout) {
        // Uses the gated list unless it is empty, keeps entries with a non-empty underIns, and
        // keeps only the first entry for each under value; each pair's second half is what
        // Scanner.history receives.
        val pool = activity.gatedAll.let { gated ->
            val base = if (gated.isEmpty()) {
                activity.all
            } else {
                gated
            }
            base.filter { it.underIns.length > 0 }
                .distinctBy { it.under }
                .map { it.under to it.underIns }
        }
        // With nothing to load, only the empty-state message is shown and no other views are
        // built.
        if (pool.isEmpty()) {
            activity.toolEmpty(host, "داده\u200cای نیست — ابتدا اسکنر را باز کن.")
            return
        }
        // Mode 0 is replay and mode 1 is guessing; paintMode, renderCtrl and the segment clicks
        // all branch on this value.
        var mode = 0
        var data = emptyList<Double>()
        // shown is how many leading values the chart draws, and cut is the index where the hidden
        // part starts, or -1 in replay mode.
        var shown = 0
        var cut = -1
        var sym = ""
        var revealed = true
        var playing = false
        // Counts the history loads; a load's result is used only while it is still the latest one.
        var loads = 0
        val chart = activity.ReplayChartView(activity)
        val title = TextView(activity)
        title.setTextColor(activity.cFg())
        title.setTextSize(16.0f)
        title.setTypeface(null, Typeface.BOLD)
        val badge = TextView(activity)
        badge.setTextColor(activity.cMuted())
        badge.setTextSize(12.5f)
        badge.setPadding(0, activity.dp(3), 0, activity.dp(8))
        val linePlay = LinearLayout(activity)
        linePlay.setOrientation(LinearLayout.HORIZONTAL)
        val symScroll = HorizontalScrollView(activity)
        symScroll.setHorizontalScrollBarEnabled(false)
        val randBtn = TextView(activity)
        randBtn.setText("نمادِ تصادفی 🎲")
        randBtn.setTextColor(activity.col("#FFFFFF"))
        randBtn.setTextSize(14.0f)
        randBtn.setTypeface(null, Typeface.BOLD)
        randBtn.setGravity(Gravity.CENTER)
        randBtn.setBackground(activity.roundedBg(activity.cAmber(), 12))
        randBtn.setPadding(0, activity.dp(11), 0, activity.dp(11))
        randBtn.setClickable(true)
        // Starts as a no-op because playRun and guess call it before the real lambda is assigned
        // further down.
        var renderCtrl: () -> Unit = {}

        fun setChart() {
            chart.setData(data, shown, cut)
        }

        // Advances the replay one candle at a time while playing.
        val playRun = object : Runnable {
            override fun run() {
                if (!playing) return
                // When the last candle is reached, playback stops and the row is rebuilt so the
                // pause button turns back into play.
                if (shown >= data.size) {
                    playing = false
                    renderCtrl()
                    return
                }
                shown += 1
                setChart()
                // Reposts itself, adding one candle every 300 ms until playing is cleared or the
                // data runs out.
                activity.ui.postDelayed(this, 300L)
            }
        }

        fun pbtn(text: String, weight: Float, onClick: () -> Unit): TextView {
            val btn = TextView(activity)
            btn.setText(text)
            btn.setGravity(Gravity.CENTER)
            btn.setTextSize(13.5f)
            btn.setTypeface(null, Typeface.BOLD)
            btn.setTextColor(activity.cFg())
            btn.setBackground(activity.pillBg(activity.cChip(), activity.cStroke()))
            btn.setPadding(activity.dp(2), activity.dp(11), activity.dp(2), activity.dp(11))
            btn.setClickable(true)
            btn.setOnClickListener { onClick() }
            // A zero width with a weight lets the buttons share the row by weight, so three
            // buttons of weight 1 each take a third.
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            lp.setMarginStart(activity.dp(3))
            lp.setMarginEnd(activity.dp(3))
            btn.setLayoutParams(lp)
            return btn
        }

        fun guess(up: Boolean) {
            // Needs at least one visible value before the hidden part, because data[cut - 1] is
            // the reference price.
            if (data.size >= 2 && cut >= 1) {
                revealed = true
                shown = data.size
                setChart()
                val anchor = data[cut - 1]
                // Percent change from the last visible value to the final one; for example, an
                // anchor of 100 and a last value of 108 give 8.0.
                val truth = (data.last() / anchor - 1) * 100
                // A change of exactly zero counts as up.
                val hit = (truth >= 0.0) == up
                title.setText(sym)
                badge.setText((if (hit) "✔ درست حدس زدی" else "✘ اشتباه بود") + " — واقعیت " + activity.signPct(truth))
                badge.setTextColor(if (hit) activity.cGreen() else activity.cRed())
                renderCtrl()
            }
        }

        // Picks a random symbol and hides its last 8 candles; retries on symbols with too little
        // history, each symbol once.
        fun newIncog(tried: Set<Pair<String, String>> = emptySet()) {
            mode = 1
            playing = false
            activity.ui.removeCallbacks(playRun)
            // Draws only from symbols not yet tried in this retry chain.
            val p = (pool - tried).random()
            // Taking a new token here makes any earlier pending load discard its result.
            val load = ++loads
            title.setText("؟؟؟")
            badge.setText("در حالِ بارگذاری…")
            Thread {
                val d: List<Double> = try {
                    Scanner.history(p.second)
                } catch (e: Exception) {
                    emptyList()
                }
                activity.ui.post {
                    if (load != loads) return@post
                    // Too short a history is skipped by drawing another random symbol, until none
                    // is left.
                    if (d.size < 20) {
                        // With a pool of 3, the retries carry 0, then 1, then 2 tried symbols; at
                        // 2 the test 3 < 3 fails, so the message is shown instead of a fourth
                        // draw.
                        if (tried.size + 1 < pool.size) newIncog(tried + p) else badge.setText("دادهٔ کافی نیست — نمادِ دیگری بزن")
                        return@post
                    }
                    data = d
                    // With 30 values, cut is 22, so indexes 0 to 21 are drawn and the last 8 stay
                    // hidden until a guess.
                    cut = d.size - 8
                    shown = cut
                    revealed = false
                    sym = p.first
                    badge.setText("ادامه صعودی است یا نزولی؟ (۸ روزِ بعد)")
                    setChart()
                    renderCtrl()
                }
            }.start()
        }

        fun loadReplay(p: Pair<String, String>) {
            mode = 0
            playing = false
            activity.ui.removeCallbacks(playRun)
            sym = p.first
            revealed = true
            cut = -1
            title.setText(p.first)
            badge.setText("در حالِ بارگذاری…")
            // The same load token is shared with newIncog, so switching modes mid-load drops the
            // older result.
            val load = ++loads
            Thread {
                val d: List<Double> = try {
                    Scanner.history(p.second)
                } catch (e: Exception) {
                    emptyList()
                }
                activity.ui.post {
                    if (load != loads) return@post
                    // data is stored before the size check, so a short history still replaces the
                    // previous data even though the chart is not redrawn.
                    data = d
                    if (d.size < 10) {
                        badge.setText("دادهٔ کافی نیست — نمادِ دیگری بزن")
                        return@post
                    }
                    // Starts with at most 15 candles: 100 values show 15, while 12 values show all
                    // 12.
                    shown = min(15, d.size)
                    badge.setText("کندل\u200cبه\u200cکندل جلو ببر یا پخش را بزن")
                    setChart()
                    renderCtrl()
                }
            }.start()
        }

        // Rebuilds the control row for the current mode.
        renderCtrl = {
            linePlay.removeAllViews()
            if (mode == 0) {
                linePlay.addView(pbtn("⏮", 1.0f) {
                    // Stepping back stops playback and never goes below one visible candle.
                    if (shown > 1) {
                        playing = false
                        activity.ui.removeCallbacks(playRun)
                        shown -= 1
                        setChart()
                        renderCtrl()
                    }
                })
                linePlay.addView(pbtn(if (playing) "⏸" else "▶", 1.0f) {
                    playing = !playing
                    // Removing the callback first keeps a second copy of playRun from being queued
                    // when play is pressed again.
                    activity.ui.removeCallbacks(playRun)
                    if (playing) activity.ui.post(playRun)
                    renderCtrl()
                })
                linePlay.addView(pbtn("⏭", 1.0f) {
                    // Stepping forward leaves playback running and does not rebuild the row.
                    if (shown < data.size) {
                        shown += 1
                        setChart()
                    }
                })
            } else if (!revealed) {
                linePlay.addView(pbtn("▲", 1.0f) { guess(true) })
                linePlay.addView(pbtn("▼", 1.0f) { guess(false) })
            } else {
                linePlay.addView(pbtn("↻", 1.0f) { newIncog() })
            }
        }

        val segReplay = TextView(activity)
        segReplay.setText("بازپخش")
        segReplay.setGravity(Gravity.CENTER)
        segReplay.setTextSize(13.5f)
        segReplay.setTypeface(null, Typeface.BOLD)
        segReplay.setPadding(0, activity.dp(9), 0, activity.dp(9))
        segReplay.setClickable(true)
        val segIncog = TextView(activity)
        segIncog.setText("ناشناخته")
        segIncog.setGravity(Gravity.CENTER)
        segIncog.setTextSize(13.5f)
        segIncog.setTypeface(null, Typeface.BOLD)
        segIncog.setPadding(0, activity.dp(9), 0, activity.dp(9))
        segIncog.setClickable(true)

        fun paintMode() {
            segReplay.setBackground(if (mode == 0) activity.roundedBg(activity.cAmber(), 10) else null)
            segReplay.setTextColor(if (mode == 0) activity.col("#FFFFFF") else activity.cMuted())
            segIncog.setBackground(if (mode == 1) activity.roundedBg(activity.cAmber(), 10) else null)
            segIncog.setTextColor(if (mode == 1) activity.col("#FFFFFF") else activity.cMuted())
            // Symbol chips show only in replay mode and the random button only in the guessing mode.
            symScroll.setVisibility(if (mode == 0) View.VISIBLE else View.GONE)
            randBtn.setVisibility(if (mode != 1) View.GONE else View.VISIBLE)
        }

        segReplay.setOnClickListener {
            // Clicking the already active segment does nothing; switching back to replay always
            // reloads the first pool entry.
            if (mode != 0) {
                mode = 0
                paintMode()
                loadReplay(pool.first())
            }
        }
        segIncog.setOnClickListener {
            if (mode != 1) {
                mode = 1
                paintMode()
                newIncog()
            }
        }
        val modeRow = LinearLayout(activity)
        modeRow.setOrientation(LinearLayout.HORIZONTAL)
        modeRow.setBackground(activity.roundedBg(activity.cChip(), 12))
        modeRow.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3))
        modeRow.addView(segReplay, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        modeRow.addView(segIncog, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        host.addView(modeRow)
        val chipsRow = LinearLayout(activity)
        chipsRow.setOrientation(LinearLayout.HORIZONTAL)
        chipsRow.setPadding(0, activity.dp(10), 0, activity.dp(4))
        // Only the first 24 pool entries get a chip; the rest can appear only through the random
        // draw.
        for (name in pool.take(24)) {
            val chip = TextView(activity)
            chip.setText(name.first)
            chip.setTextColor(activity.cFg())
            chip.setTextSize(13.0f)
            chip.setTypeface(null, Typeface.BOLD)
            chip.setBackground(activity.pillBg(activity.cChip(), activity.cStroke()))
            chip.setPadding(activity.dp(13), activity.dp(8), activity.dp(13), activity.dp(8))
            chip.setClickable(true)
            chip.setOnClickListener { loadReplay(name) }
            val chipLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            chipLp.setMarginEnd(activity.dp(7))
            chipsRow.addView(chip, chipLp)
        }
        symScroll.addView(chipsRow)
        host.addView(symScroll)
        randBtn.setOnClickListener { newIncog() }
        host.addView(randBtn, activity.mLp(activity.dp(8)))
        val lineHud = activity.toolCard()
        lineHud.addView(title)
        lineHud.addView(badge)
        // The chart fills the card's width at a fixed 250 dp height, below the title and status
        // text.
        lineHud.addView(chart, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(250)))
        host.addView(lineHud, activity.mLp(activity.dp(10)))
        host.addView(linePlay, activity.mLp(activity.dp(12)))
        val lineHint = TextView(activity)
        lineHint.setText("بازپخش: نمودار را کندل\u200cبه\u200cکندل جلو/عقب ببر. ناشناخته: نام پنهان است، ادامه را حدس بزن. ابزارِ آموزشی است.")
        lineHint.setTextColor(activity.cFaint())
        lineHint.setTextSize(11.0f)
        lineHint.setPadding(activity.dp(2), activity.dp(12), activity.dp(2), 0)
        host.addView(lineHint)
        // The screen opens in replay mode on the first pool entry, because mode starts at 0.
        paintMode()
        loadReplay(pool.first())
    }
}
