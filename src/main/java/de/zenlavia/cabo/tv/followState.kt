/*
 * Passes each non-null game state to sfx.follow; a null state is ignored.
 */
package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Sounds

fun followState(state: androidx.compose.runtime.State<GameState?>, sfx: Sounds) {
    val g = state.value
    if (g != null) {
        sfx.follow(g)
    }
}
