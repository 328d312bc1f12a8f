/*
 * When the game is over and quiet is true, waits 1100 ms and then asks AppState to show the
 * result.
 */
package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.GameState
import kotlinx.coroutines.delay

suspend fun showResult(activity: MainActivity, quiet: Boolean, state: androidx.compose.runtime.State<GameState?>) {
    val g = state.value
    if (g != null && g.over && quiet) {
        delay(1100)
        activity.app.showResult()
    }
}
