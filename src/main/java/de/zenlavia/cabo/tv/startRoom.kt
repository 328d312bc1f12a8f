/*
 * Prefills the lobby code from the saved room and registers a join handler that blocks overlapping
 * attempts and runs each join in the given scope.
 */
package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.GameClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun startRoom(activity: MainActivity, client: GameClient, scope: CoroutineScope) {
    // Only a four-character saved room is prefilled as the code
    client.getSavedRoom()?.takeIf { it.length == 4 }?.let { activity.app.code = it.toCharArray() }
    activity.app.onJoin { room, bot -> joinAttempt(activity, scope, client, room, bot) }
}

private fun joinAttempt(activity: MainActivity, scope: CoroutineScope, client: GameClient, room: String, bot: String) {
    val app = activity.app
    // Repeat requests are dropped while a join runs; joinRoom clears the flag when done.
    if (app.joining) return
    app.joining = true
    app.joinError = null
    scope.launch {
        joinRoom(activity, client, scope, room, bot)
    }
}
