/*
 * Plays the replay chart forward one point per run. Each run shows one more item of data, redraws
 * through setChart and reposts itself on the activity's ui handler after 380 ms.
 */
package ir.obroren.options

import kotlin.jvm.internal.Ref

internal class PlayRunnable(
    val playing: Ref.BooleanRef,
    val chart: MainActivity.ReplayChartView,
    val shown: Ref.IntRef,
    val data: Ref.ObjectRef<List<Double>>,
    val activity: MainActivity,
    val renderCtrl: Ref.ObjectRef<() -> Unit>,
    val cut: Ref.IntRef
) : Runnable {
    override fun run() {
        // Ends playback and clears the flag when playing is off or the chart has left the window,
        // so nothing is reposted.
        if (!playing.element || !chart.isAttachedToWindow) { playing.element = false; return }
        // Once every point is shown, playing is cleared and the current renderCtrl callback runs.
        if (shown.element < data.element.size) {
            shown.element++
            setChart(chart, data, shown, cut)
            activity.ui.postDelayed(this, 380)
        } else { playing.element = false; renderCtrl.element.invoke() }
    }
}
