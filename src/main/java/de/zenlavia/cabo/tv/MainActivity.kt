/*
 * Sets up the TV game screen. onCreate builds the game client, CardArt, Sounds and the shared
 * AppState. Compose then collects the client's four state flows and runs effects that copy them
 * into AppState, drive the sound cues, show the result and register the join handler. The menu is
 * shown while there is no game state, and the game once there is one. Key presses go to AppState
 * first, and the system bars are hidden again each time the window regains focus.
 */
package de.zenlavia.cabo.tv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.lifecycleScope
import de.zenlavia.cabo.core.CardArt
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.Sounds
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object {
        const val SERVER = "https://server.example"
    }

    /**
     * Assigned in onCreate, which runs before any key or Compose callback reads it.
     */
    lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The launch intent may name another server, e.g. one on this machine.
        val server = intent.getStringExtra("server") ?: SERVER
        val client = GameClient(this, server)
        val art = CardArt(server)
        app = AppState(client, lifecycleScope)
        val sfx = Sounds(this, true)
        app.sounds = sfx
        // Runs in the lifecycle scope, so setContent is not blocked and loading stops when the
        // activity is destroyed.
        lifecycleScope.launch { art.loadAll() }
        setContent {
            val state = client.state.collectAsState()
            val revealed = client.revealed.collectAsState()
            val keepArmed = client.keepArmed.collectAsState()
            val powerArmed = client.powerArmed.collectAsState()
            val scope = rememberCoroutineScope()
            // Re-runs whenever any of the four values changes, cancelling the previous run, and
            // pushes the current snapshot into AppState.
            LaunchedEffect(state.value, revealed.value, keepArmed.value, powerArmed.value) {
                refreshState(this@MainActivity, state, revealed, keepArmed, powerArmed)
            }
            // Keyed only on the game state, so tracking and sound cues run once per new state and
            // not on reveal or arming changes.
            LaunchedEffect(state.value) { app.track(state.value); followState(state, sfx) }
            val quiet = app.quiet
            // Keyed on the over flag and quiet, so a change to either cancels a pending delayed
            // result and starts it again.
            LaunchedEffect(state.value?.over, quiet) { showResult(this@MainActivity, quiet, state) }
            // Unit key, so it runs once when this content enters composition; joins launched
            // through it use the composition scope.
            LaunchedEffect(Unit) { startRoom(this@MainActivity, client, scope) }
            CaboTvTheme {
                if (state.value == null) TvMenu(app, art)
                else TvGame(app, client, art, quiet, sfx)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back and other keys reach the default handling only when AppState returns false, for
        // example letting Back close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (app.onBack()) return true
            return super.onKeyDown(keyCode, event)
        }
        if (app.onKey(keyCode)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    private fun hideSystemBars() {
        // API 30 and later use the insets controller; older versions fall back to the sticky
        // immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            )
        }
    }
}
