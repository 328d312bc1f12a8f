/*
 * Being compile-time constants, these names can serve directly as branch labels in a when over the
 * state's phase string.
 */
package de.zenlavia.cabo.core

/**
 * The phase names used in the game state.
 */
object Phase {
    const val DRAW = "draw"
    const val DECIDE = "decide"
    const val SWAP_A = "swapA"
    const val SWAP_B = "swapB"
    const val SPY = "spy"
    const val LOOKING = "looking"
    const val PEEK = "peek"
    const val MUST_SWAP = "mustSwap"
    const val SETUP = "setup"
    const val ROUND_END = "roundEnd"
    const val MATCH_END = "matchEnd"
}
