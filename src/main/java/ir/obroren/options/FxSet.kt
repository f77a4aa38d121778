package ir.obroren.options

/** The three rates that tgjuFx reads: dollar, 18k gold per gram and the Emami coin. */
data class FxSet(
    val dollar: Fx,
    val gold18: Fx,
    val coin: Fx,
)
