package de.zenlavia.cabo.tv

import de.zenlavia.cabo.core.*
import org.junit.Assert.*
import org.junit.Test

class StatusTextTest {
  private fun text(s: GameState, keep: Boolean = false, power: Boolean = false) = statusText(s, keep, power, "")
  private val look = "Such dir zwei eigene Karten aus und sieh sie dir an"

  @Test fun waitingOverAndSetup() {
    assertEquals("Warte auf zweite:n Spieler:in — Raumcode QX7Z", text(st("roundEnd", waiting = true)))
    assertEquals("", text(st("matchEnd")))
    assertEquals("$look (1/2)", text(st("setup", you = 1, looked = listOf(2, 1))))
    assertEquals("$look (0/2)", text(st("setup")))
    assertEquals("Warte auf die andere Person…", text(st("setup", looked = listOf(2), memorized = listOf(true))))
    assertEquals("Präg sie dir ein und dreh sie wieder um — dann startet die Runde.",
      text(st("setup", turn = 1, looked = listOf(2))))
  }

  @Test fun opponentsTurnNamesThemAndPhase() {
    mapOf("decide" to "überlegt…", "draw" to "ist am Zug…", "looking" to "merkt sich eine Karte…",
      "mustSwap" to "tauscht…", "peek" to "nutzt PEEK…", "spy" to "nutzt SPY auf eine deiner Karten!",
      "swapA" to "nutzt SWAP…", "swapB" to "nutzt SWAP…", "x" to "…").forEach { (p, w) ->
      assertEquals("Bob $w", text(st(p, turn = 1, names = listOf("Ann", "Bob"))))
    }
    assertEquals("Gegner ist am Zug…", text(st(turn = 1)))
  }

  @Test fun ownTurnPerPhaseArmedOrNot() {
    val pick = "Wähle die eigene Karte, die ersetzt wird."
    assertEquals("Du bist dran.", text(st()))
    assertEquals(pick, text(st("decide", drawn = card(9)), keep = true))
    for ((v, n) in listOf(7 to "PEEK", 12 to "SWAP"))
      assertEquals("Gezogen — behalten, ablegen oder $n nutzen?", text(st("decide", drawn = card(v))))
    for (v in listOf(6, 13)) assertEquals("Gezogen — behalten oder ablegen?", text(st("decide", drawn = card(v))))
    assertEquals(pick, text(st("mustSwap"), keep = true))
    assertEquals("Diese Karte musst du behalten.", text(st("mustSwap")))
    assertEquals("Präg sie dir ein und dreh sie um — damit endet dein Zug.", text(st("looking")))
    mapOf("peek" to "PEEK — wähle eine eigene Karte.|PEEK nutzen oder überspringen?",
      "spy" to "SPY — wähle eine gegnerische Karte.|SPY nutzen oder überspringen?",
      "swapA" to "SWAP — wähle zuerst deine eigene Karte.|SWAP nutzen oder überspringen?",
      "swapB" to "SWAP — jetzt die gegnerische Karte.|SWAP fortsetzen oder überspringen?",
    ).forEach { (p, w) -> assertEquals(w, text(st(p), power = true) + "|" + text(st(p))) }
    assertEquals("", text(st("x")))
  }
}
