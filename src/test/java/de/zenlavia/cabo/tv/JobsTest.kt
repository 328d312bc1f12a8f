package de.zenlavia.cabo.tv

import android.content.Context
import android.graphics.BitmapFactory
import android.view.InsetsController
import android.view.WindowInsets
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.FlightLayer
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.R
import java.io.File
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.GameServer

/** The jobs, through MainActivity as its host starts it, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val server = GameServer(0, 7, 150, Path.of("stubs", "images")).apply { start() }
    private val tv by lazy { Tv("http://127.0.0.1:${server.port()}") }

    @After fun stop() {
        // What the stream threads still hand to Compose's dispatcher runs before the next test.
        server.stop()
        tv.controller.pause().stop().destroy()
        tv.pass(1_000)
    }

    private fun check(what: String, done: () -> Boolean) = assertTrue(what, tv.until(done = done))
    private fun sees(text: String) = check(text) { tv.shows(text) }
    private fun focusOn(t: Target) = check("focus on $t") { tv.activity.app.focus == t }

    /** A game against the computer, through setup: two cards looked at, then put back. */
    private fun soloPastSetup() {
        tv.keys("down", "ok")
        check("setup") { tv.state?.phase == "setup" && !tv.state!!.waiting }
        focusOn(Target.HandCard(0, 0)); tv.key("ok")
        focusOn(Target.HandCard(0, 1)); tv.key("ok")
        check("looked at") { tv.client.revealed.value.size == 2 }
        focusOn(Target.Act(ActionId.MEMO))
        sees("Karten umdrehen")
        tv.key("ok")
        check("first turn") { tv.state?.phase == "draw" && tv.state!!.myTurn }
        assertTrue(tv.client.revealed.value.isEmpty())
    }

    @Test fun startShowsTheLobbyWithTheServedCardArt() {
        listOf("C A B O", "Schnelles Spiel", "Gegen den Rechner", "Mit Code", "Regeln", "OK bestätigen").forEach(::sees)
        assertTrue(tv.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        tv.activity.onWindowFocusChanged(true)
        val visible = (tv.activity.window.insetsController as InsetsController).requestedVisibleTypes
        assertEquals(0, visible and WindowInsets.Type.systemBars())
        // The lobby's fan shows card 7 in the colour of the server's image.
        val seven = File("stubs/images/card-07.webp").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(0, 0)
        check("card art") {
            val b = tv.screen()
            (0 until b.width step 8).any { x -> (0 until b.height step 8).any { y -> b.getPixel(x, y) == seven } }
        }
    }

    @Test fun lobbyKeysMoveTheRowsAndEditTheSavedCode() {
        RuntimeEnvironment.getApplication().getSharedPreferences("cabo", Context.MODE_PRIVATE).edit().putString("room", "QX7Z").commit()
        val app = tv.activity.app
        assertEquals("QX7Z", app.code.concatToString())
        tv.keys("down", "down", "right", "ok")
        assertTrue(app.editingCode)
        tv.keys("up", "right", "down", "ok")
        assertEquals("QY6Z", app.code.concatToString())
        assertFalse(app.editingCode)
        tv.keys("down", "ok")
        sees("Cabo — kurz erklärt")
        tv.key("back")
        assertEquals(Overlay.NONE, app.overlay)
    }

    @Test fun joinByUnknownCodeFailsThenAQuickGameWaitsForTheComputer() {
        tv.keys("down", "down", "right", "right", "right", "right", "ok")
        sees("Raum AAAA gibt es nicht.")
        // An OK while a join is under way is dropped.
        tv.activity.app.joining = true
        tv.keys("up", "up", "ok")
        assertEquals("Raum AAAA gibt es nicht.", tv.activity.app.joinError)
        tv.activity.app.joining = false
        tv.key("ok")
        check("waiting") { tv.state?.waiting == true }
        sees("Warte auf zweite:n Spieler:in — Raumcode ${tv.state!!.room}")
        sees("Rechner einladen")
        focusOn(Target.Summon); tv.key("ok")
        check("started") { tv.state?.waiting == false }
        check("names") { tv.texts().containsAll(listOf("Rechner", "Spieler:in 1")) }
        // A quick game started again rejoins the last room in the same seat.
        val again = Tv("http://127.0.0.1:${server.port()}")
        again.key("ok")
        assertTrue(again.until { again.state?.room == tv.state!!.room && again.state?.you == 0 })
        again.controller.pause().stop().destroy()
        // A refused action comes back as an error event, which the table shows.
        tv.client.draw(tv.activity.lifecycleScope, "deck")
        sees("Das geht gerade nicht.")
    }

    @Test fun aGameAgainstTheComputerThroughSetupAndTurns() {
        soloPastSetup()
        val app = tv.activity.app
        focusOn(Target.Pile(true)); sees("▲▼ Stapel · ▶ zum Tisch · OK")
        tv.key("right"); focusOn(Target.Act(ActionId.CABO)); sees("▲▼ Reihe · OK")
        tv.key("down"); focusOn(Target.Head(0)); sees("◀▶ Auswahl · ▲ zurück zum Tisch · OK")
        tv.keys("up", "left"); focusOn(Target.Pile(true))
        // Keep: draw, arm, then pick the own card; the cards fly and land.
        tv.key("ok"); focusOn(Target.Act(ActionId.KEEP))
        val kept = tv.state!!.drawn!!.id
        tv.key("ok"); sees("Eigene Karte wählen")
        tv.key("down"); check("own card") { (app.focus as? Target.HandCard)?.owner == 0 }
        val slot = (app.focus as Target.HandCard).slot
        tv.key("ok")
        check("flight") { app.moves.legs.isNotEmpty() }
        check("landed") { app.moves.legs.isEmpty() && tv.sounds.wasResourcePlayed(R.raw.snd_land) }
        assertEquals(kept, tv.state!!.hands[0][slot].id)
        check("my turn again") { tv.state!!.myTurn && tv.state!!.phase == "draw" }
        check("turn cue") { tv.sounds.wasResourcePlayed(R.raw.snd_turn) }
        // From the discard pile the card must be swapped.
        focusOn(Target.Pile(true)); tv.key("down"); focusOn(Target.Pile(false)); tv.key("ok")
        sees("Diese Karte musst du behalten.")
        focusOn(Target.HandCard(0, 0)); tv.key("ok")
        check("my turn again") { tv.state!!.myTurn && tv.state!!.phase == "draw" }
        // Discard the drawn card.
        focusOn(Target.Pile(true)); tv.key("ok"); focusOn(Target.Act(ActionId.KEEP))
        val thrown = tv.state!!.drawn!!.id
        tv.key("right"); focusOn(Target.Act(ActionId.DISCARD)); tv.key("ok")
        check("discarded") { tv.state!!.discardTop?.id == thrown || tv.state!!.round > 1 }
        // A flight layer given no legs is done at once.
        var done = false
        tv.activity.setContent { FlightLayer(emptyList(), emptyMap(), Geometry()) { done = true } }
        check("no legs, done") { done }
    }

    @Test fun powersPeekSpyAndSwapBlind() {
        soloPastSetup()
        val used = mutableSetOf<String>()
        repeat(20) {
            if (used.size == 3) return
            check("my turn") { tv.state!!.myTurn && tv.state!!.phase == "draw" }
            focusOn(Target.Pile(true)); tv.key("ok"); focusOn(Target.Act(ActionId.KEEP))
            val power = when (tv.state!!.drawn!!.value) { 7, 8 -> "PEEK"; 9, 10 -> "SPY"; 11, 12 -> "SWAP"; else -> null }
            if (power == null || power in used) {
                tv.key("right"); focusOn(Target.Act(ActionId.DISCARD)); tv.key("ok")
                return@repeat
            }
            tv.key("left"); focusOn(Target.Act(ActionId.POWER)); sees(power); tv.key("ok")
            val ids = { tv.state!!.hands.map { h -> h.map { c -> c.id } } }
            val before = ids()
            when (power) {
                "PEEK", "SPY" -> {
                    val card = Target.HandCard(if (power == "PEEK") 0 else 1, 0)
                    focusOn(card); tv.key("ok")
                    check("looking") { tv.state!!.phase == "looking" && before[card.owner][0] in tv.client.revealed.value }
                    focusOn(Target.Act(ActionId.MEMO)); tv.key("ok")
                }
                else -> {
                    focusOn(Target.HandCard(0, 0)); tv.key("ok")
                    focusOn(Target.HandCard(1, 0)); tv.key("ok")
                    check("swapped blind") { ids()[0][0] == before[1][0] && ids()[1][0] == before[0][0] }
                }
            }
            used += power
        }
        assertEquals(3, used.size)
    }

    @Test fun headButtonsOverlaysAndCaboToTheResult() {
        soloPastSetup()
        val app = tv.activity.app
        focusOn(Target.Pile(true)); tv.keys("right", "down"); focusOn(Target.Head(0)); tv.key("ok")
        assertEquals(Overlay.LOG, app.overlay); sees(tv.state!!.log.last())
        tv.key("back"); assertEquals(Overlay.NONE, app.overlay)
        tv.key("right"); focusOn(Target.Head(1)); tv.key("ok"); sees("Cabo — kurz erklärt")
        tv.key("ok"); assertEquals(Overlay.NONE, app.overlay)
        tv.key("right"); focusOn(Target.Head(2)); tv.key("ok"); sees("Ton aus")
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("cabo", Context.MODE_PRIVATE).getBoolean("sound", true))
        tv.key("up"); focusOn(Target.Act(ActionId.CABO)); tv.key("ok")
        sees("Spieler:in 1 hat Cabo gerufen")
        check("result") { app.overlay == Overlay.RESULT }
        listOf("Spieler:in 1 hatte Cabo gerufen.", "Gesamt", "OK — nächste Runde").forEach(::sees)
        assertFalse(tv.sounds.wasResourcePlayed(R.raw.snd_cabo))
        tv.key("ok")
        check("next round") { tv.state!!.round == 2 && app.overlay == Overlay.NONE }
    }
}
