/*
 * Reads the current game state, revealed map, keepArmed and powerArmed values and passes them
 * together to AppState.refresh.
 */
package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.GameState

fun refreshState(
    activity: MainActivity,
    state: androidx.compose.runtime.State<GameState?>,
    revealed: androidx.compose.runtime.State<Map<Int, Int>>,
    keepArmed: androidx.compose.runtime.State<Boolean>,
    powerArmed: androidx.compose.runtime.State<Boolean>,
) {
    activity.app.refresh(
        state.value,
        revealed.value,
        keepArmed.value,
        powerArmed.value
    )
}
