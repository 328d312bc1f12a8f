/*
 * Works out, from a GameState and the armed flags, which action buttons appear, which own or
 * opponent cards may be picked, and which power label applies. Each check reads only its arguments
 * and keys on the phase string. None of the checks change any state.
 */
package de.zenlavia.cabo.core

object Turn {
    // Decides which actions and card picks the current state allows.

    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private val POWER_PHASES = setOf("peek", "spy", "swapA", "swapB")

    fun powerName(s: GameState): String {
        val v = s.drawn?.value
        // Phase names take priority over the drawn value. Otherwise a drawn 9 gives SPY, an 11
        // gives SWAP, and no drawn card falls back to PEEK.
        return when {
            s.phase == "peek" -> "PEEK"
            s.phase == "spy" -> "SPY"
            s.phase == "swapA" || s.phase == "swapB" -> "SWAP"
            v == null -> "PEEK"
            v <= 8 -> "PEEK"
            v <= 10 -> "SPY"
            else -> "SWAP"
        }
    }

    // Lists the action buttons available in the current state.
    fun actions(s: GameState, keepArmed: Boolean, powerArmed: Boolean): List<ActionId> {
        if (s.waiting) return emptyList()
        val myTurn = s.myTurn
        val out = mutableListOf<ActionId>()
        val v = s.drawn?.value
        // During decide, the power button appears only for a drawn 7 to 12, which matches
        // powerName's PEEK/SPY/SWAP bands.
        val ability = myTurn && !s.over && s.phase == "decide" && v != null && v in 7..12
        val power = myTurn && !s.over && s.phase in POWER_PHASES
        if (ability || power) out.add(ActionId.POWER)
        if (myTurn && !s.over && s.phase == "decide") {
            out.add(ActionId.KEEP); out.add(ActionId.DISCARD)
        }
        if (canMemo(s)) out.add(ActionId.MEMO)
        if (power) out.add(ActionId.SKIP)
        // CABO is offered only in one's own draw phase, and only while nobody has called it (cabo
        // below 0).
        if (myTurn && s.phase == "draw" && s.cabo < 0 && !s.waiting) out.add(ActionId.CABO)
        return out
    }

    fun canMemo(s: GameState): Boolean {
        val me = s.you
        // During setup, memorizing becomes possible once two looks are done and the player has not
        // memorized yet.
        val setupLookedAll =
            s.phase == "setup" && (s.looked.getOrElse(me) { 0 } >= 2) && !s.memorized.getOrElse(me) { false }
        val lookingPhase = s.phase == "looking" && s.myTurn
        return setupLookedAll || lookingPhase
    }

    fun canPickMine(s: GameState, keepArmed: Boolean, powerArmed: Boolean): Boolean {
        if (s.over || s.waiting) return false
        val me = s.you
        // Setup allows picking own slots until two looks are used. Later, the player needs
        // mustSwap, an armed keep, or an armed peek/first-swap power.
        return (s.phase == "setup" && s.looked.getOrElse(me) { 0 } < 2) ||
                (s.myTurn && s.phase == "mustSwap") ||
                (s.myTurn && keepArmed && s.phase == "decide") ||
                (s.myTurn && powerArmed && (s.phase == "peek" || s.phase == "swapA"))
    }

    /**
     * Opponent cards can be picked only for spy or the second swap step.
     */
    fun canPickOpp(s: GameState, powerArmed: Boolean): Boolean =
        !s.over && !s.waiting && s.myTurn && powerArmed && (s.phase == "spy" || s.phase == "swapB")

    // True unless the slot was already looked at during setup.
    fun freshInSetup(s: GameState, slot: Int): Boolean {
        if (s.phase != "setup") return true
        return !s.lookedSlots.contains(slot)
    }

    fun canDraw(s: GameState): Boolean =
        s.myTurn && s.phase == "draw" && !s.waiting && !s.over

    fun closable(s: GameState, revealed: Map<Int, Int>, c: Card): Boolean {
        // A revealed card can be closed while looking on one's turn or once both setup looks are done.
        if (!revealed.containsKey(c.id)) return false
        val lookingPhase = s.phase == "looking" && s.myTurn
        val setupLookedAll =
            s.phase == "setup" && (s.looked.getOrElse(s.you) { 0 } >= 2) && !s.memorized.getOrElse(s.you) { false }
        return lookingPhase || setupLookedAll
    }
}
