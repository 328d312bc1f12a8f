/*
 * Joins a room with an empty third argument, then enters the game on success or stores the error
 * message, using a German fallback text.
 */
package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.GameClient
import kotlinx.coroutines.CoroutineScope

suspend fun joinRoom(activity: MainActivity, client: GameClient, scope: CoroutineScope, room: String, bot: String) {
    val r = runCatching { client.join(scope, room, "", bot) }
    if (r.isSuccess) activity.app.enterGame()
    r.exceptionOrNull()?.let { activity.app.joinError = it.message ?: "Beitreten fehlgeschlagen" }
    // Cleared on both outcomes so a new attempt can start.
    activity.app.joining = false
}
