package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.ActionId

sealed interface Target {
    /**
     * The one target offered while waiting.
     */
    data object Summon : Target

    /** An own/opponent hand slot, by owner seat and slot index. */
    data class HandCard(val owner: Int, val slot: Int) : Target

    /** An available action. */
    data class Act(val id: ActionId) : Target

    /** A pile: the deck or the discard pile. */
    data class Pile(val deck: Boolean) : Target

    /** A head badge, by index. */
    data class Head(val index: Int) : Target
}
