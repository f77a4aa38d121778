/*
 * Provides a single shared no-argument function whose invoke does nothing.
 */
package ir.obroren.options

internal object RenderCtrl : () -> Unit {
    override fun invoke() {}
}
