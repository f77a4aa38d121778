/*
 * A function object that returns its string argument unchanged.
 */
package ir.obroren.options

internal object RenderChainIdentity : (String) -> String {
    override fun invoke(it: String): String = it
}
