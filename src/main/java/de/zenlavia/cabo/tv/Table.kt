package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.ActionId

/**
 * The navigation grid for one frame, derived from the game state.
 * Lanes are the rows of pickable targets.
 */
data class Table(
    val lanes: List<Lane>,   // the lanes in order
    val actions: List<ActionId>,  // the available actions
    val powerName: String,   // name of the current power
) {
    /**
     * Lanes that are not vertical, in their table order.
     */
    val horizontals: List<Lane> get() = lanes.filter { !it.vertical }

    /** The lane holding a target, if any. */
    fun laneOf(t: Target): Lane? = lanes.firstOrNull { t in it.items }
}
