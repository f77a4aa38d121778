package ir.obroren.options

import android.widget.LinearLayout

internal class OpenPortfolioRebuildLambda(private val host: LinearLayout, private val activity: MainActivity) : () -> Unit {
    /**
     * Hands host and activity to OpenPortfolio.rebuild on every call.
     */
    override fun invoke() = OpenPortfolio.rebuild(host, activity)
}
