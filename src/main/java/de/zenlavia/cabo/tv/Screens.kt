/*
 * Jetpack Compose screens for a two-seat card game on a TV: the in-game table, the lobby, and the
 * rules, log and result overlays. TvGame collects the client's state flows and hands them to
 * TableScreen, which splits the space into a table area and a footer. During layout, TableScreen
 * and HandPanel write root-space bounds into the shared Geometry, keyed by Ref(owner, slot), and
 * FlightLayer receives that same object to animate cards between positions. Remote-control focus
 * arrives as one Target value; each element lights up when the target equals its own Target.
 * Anpassen shrinks the lobby so it fits smaller screens.
 */
package de.zenlavia.cabo.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import de.zenlavia.cabo.core.ActionId
import de.zenlavia.cabo.core.CardArt
import de.zenlavia.cabo.core.CardFace
import de.zenlavia.cabo.core.Cue
import de.zenlavia.cabo.core.FlightLayer
import de.zenlavia.cabo.core.FlipCard
import de.zenlavia.cabo.core.GameClient
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Ink
import de.zenlavia.cabo.core.Label
import de.zenlavia.cabo.core.Moves
import de.zenlavia.cabo.core.Ref
import de.zenlavia.cabo.core.ringed
import de.zenlavia.cabo.core.Sounds

/**
 * Rule paragraphs in display order; the card ranges 7 to 12 named here match the range statusText
 * treats as power cards.
 */
internal val RULES = listOf(
  "Ziel: die niedrigste Summe. Jede Person hat vier verdeckte Karten und darf sich zu Rundenbeginn zwei davon ansehen.",
  "Im Zug: vom Nachziehstapel ziehen (tauschen oder abwerfen und die Fähigkeit nutzen), von der Ablage ziehen (Tausch ist Pflicht) oder Cabo rufen.",
  "7 und 8 — PEEK: eine eigene Karte ansehen.",
  "9 und 10 — SPY: eine gegnerische Karte ansehen.",
  "11 und 12 — SWAP: eine eigene Karte blind gegen eine fremde tauschen.",
  "Die Fähigkeit zu nutzen ist freiwillig. Gerade der Blindtausch verschlechtert einen leicht.",
  "Nach dem Cabo-Ruf hat die andere Person genau einen Zug.",
  "Punkte: Cabo richtig → die andere Person kassiert ihre Handsumme. Cabo daneben → Rufer:in kassiert die eigene Summe plus zehn Strafpunkte.",
  "Wer 100 Punkte erreicht, verliert das Match.",
)

/** Status line, phrased for the viewer's seat. */
fun statusText(s: GameState, keepArmed: Boolean, powerArmed: Boolean, power: String): String {
  // The checks run in order, so an over game returns an empty line whatever its phase, and a
  // waiting room shows its code before any phase is checked.
  if (s.waiting) return "Warte auf zweite:n Spieler:in — Raumcode ${s.room}"
  if (s.over) return ""
  if (s.phase == "setup") {
    // A seat missing from looked counts as zero looks; with one look so far the prompt ends in
    // "(1/2)".
    val looked = s.looked.getOrNull(s.you) ?: 0
    if (looked < 2) return "Such dir zwei eigene Karten aus und sieh sie dir an ($looked/2)"
    // memorized true for this seat means the player has finished setup and only the other seat is
    // still pending.
    if (s.memorized.getOrNull(s.you) == true) return "Warte auf die andere Person…"
    return "Präg sie dir ein und dreh sie wieder um — dann startet die Runde."
  }
  if (!s.myTurn) {
    // The opponent's name falls back to a generic label when names has no entry at that index.
    val who = s.names.getOrNull(s.opponent) ?: "Gegner"
    // Each opponent phase maps to a short verb phrase; unknown phase strings get a plain ellipsis.
    val what = when (s.phase) {
      "decide" -> "überlegt…"
      "draw" -> "ist am Zug…"
      "looking" -> "merkt sich eine Karte…"
      "mustSwap" -> "tauscht…"
      "peek" -> "nutzt PEEK…"
      "spy" -> "nutzt SPY auf eine deiner Karten!"
      "swapA", "swapB" -> "nutzt SWAP…"
      else -> "…"
    }
    return "$who $what"
  }
  val drawn = s.drawn
  // A missing drawn card or a null value fails the range test, so pwr stays null; a drawn 9 yields
  // the power name, while a 13 gives the plain keep-or-discard prompt.
  val pwr = if (drawn?.value in 7..12) Nav.powerName(s) else null
  // On the viewer's own turn, keepArmed and powerArmed switch a prompt from offering a choice to
  // asking for the card to pick.
  return when (s.phase) {
    "draw" -> "Du bist dran."
    "decide" -> if (keepArmed) "Wähle die eigene Karte, die ersetzt wird."
      else if (pwr != null) "Gezogen — behalten, ablegen oder $pwr nutzen?"
      else "Gezogen — behalten oder ablegen?"
    "mustSwap" -> if (keepArmed) "Wähle die eigene Karte, die ersetzt wird." else "Diese Karte musst du behalten."
    "looking" -> "Präg sie dir ein und dreh sie um — damit endet dein Zug."
    "peek" -> if (powerArmed) "PEEK — wähle eine eigene Karte." else "PEEK nutzen oder überspringen?"
    "spy" -> if (powerArmed) "SPY — wähle eine gegnerische Karte." else "SPY nutzen oder überspringen?"
    "swapA" -> if (powerArmed) "SWAP — wähle zuerst deine eigene Karte." else "SWAP nutzen oder überspringen?"
    "swapB" -> if (powerArmed) "SWAP — jetzt die gegnerische Karte." else "SWAP fortsetzen oder überspringen?"
    else -> ""
  }
}

/**
 * The when has no else branch, so a new ActionId constant will not compile until it gets a caption
 * here; KEEP and POWER change wording once armed.
 */
private fun caption(id: ActionId, t: Table, keepArmed: Boolean, powerArmed: Boolean): String = when (id) {
  ActionId.KEEP -> if (keepArmed) "Eigene Karte wählen" else "Behalten"
  ActionId.DISCARD -> "Ablegen"
  ActionId.CABO -> "CABO rufen"
  ActionId.MEMO -> "Karten umdrehen"
  ActionId.SKIP -> "Überspringen"
  // When armed, the power caption becomes the table's power name followed by the card-pick hint.
  ActionId.POWER -> if (powerArmed) "${t.powerName} · Karte wählen" else t.powerName
}

@Composable
fun TableScreen(s: GameState, art: Map<String, ImageBitmap>, app: AppState,
    revealed: Map<Int, Int>, keepArmed: Boolean, powerArmed: Boolean) {
  val t = app.table
  val target = app.focus
  Column(
    Modifier.fillMaxSize()
      .onGloballyPositioned { c -> app.geo.origin = c.boundsInRoot().topLeft; app.geo.height = c.size.height.toFloat() }
      .padding(horizontal = 20.dp, vertical = 8.dp),
  ) {
    // weight(1f) gives the table all height left after the spacer and footer, and
    // BoxWithConstraints passes those limits on to the table content.
    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
      TableScreenBoxContent(s, art, target, app, revealed, t, keepArmed, powerArmed)
    }
    Spacer(Modifier.height(6.dp))
    // A missing sounds object is shown as sound off.
    Footer(t, target, s, app.sounds?.enabled ?: false)
  }
}

/** The table for the current state, the flying cards over it, the client's error and the overlays. */
@Composable
fun TvGame(app: AppState, client: GameClient, art: CardArt, quiet: Boolean, sfx: Sounds) {
  // While no state has arrived the function returns at once, so neither the table, flying cards,
  // error nor overlays appear.
  val s = client.state.collectAsState().value ?: return
  val images = art.images.collectAsState().value
  val error = client.error.collectAsState().value
  TableScreen(s, images, app, client.revealed.collectAsState().value,
    client.keepArmed.collectAsState().value, client.powerArmed.collectAsState().value)
  // The flight callbacks feed results back: the spotlight is stored in app.moves, each landing
  // plays the LAND cue, and finishing clears the move list.
  FlightLayer(app.moves.legs, images, app.geo, onSpotlight = { app.moves.spotlight = it },
    onLand = { sfx.play(Cue.LAND) }, onDone = { app.moves.clear() })
  // Client errors show as a bold banner centred at the top, over the table.
  if (error != null) Box(Modifier.fillMaxWidth().padding(top = 14.dp), contentAlignment = Alignment.TopCenter) {
    Label(error, 15.dp, Ink.bad, FontWeight.Bold)
  }
  // Only one overlay is shown at a time, chosen by app.overlay.
  when (app.overlay) {
    Overlay.RULES -> RulesOverlay()
    Overlay.LOG -> LogOverlay(s.log)
    // The result waits until no card is in flight.
    Overlay.RESULT -> if (quiet) ResultOverlay(s)
    Overlay.NONE -> {}
  }
}

/**
 * Band on the table that shows the action tiles when there are any, otherwise
 * the status line.
 */
@Composable
internal fun TurnBand(s: GameState, t: Table, target: Target?, keepArmed: Boolean,
    powerArmed: Boolean, modifier: Modifier) {
  Box(
    modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(14.dp))
      .background(Brush.verticalGradient(listOf(Color(0x14FFFFFF), Color(0x0AFFFFFF))))
      .border(1.dp, Ink.panelEdge, RoundedCornerShape(14.dp)),
    contentAlignment = Alignment.Center,
  ) {
    // Action tiles take priority; with none, a waiting room shows the status next to an invite
    // button, and otherwise the status line is gold on the viewer's turn and dim otherwise.
    if (t.actions.isNotEmpty()) ActionRow(t, target, keepArmed, powerArmed)
    else if (s.waiting) Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
      Label(statusText(s, keepArmed, powerArmed, t.powerName), 16.dp, Ink.dim, FontWeight.Bold, TextAlign.Center)
      // The invite button is highlighted only while the focus is Target.Summon.
      LobbyButton("Rechner einladen", target == Target.Summon)
    }
    else Label(statusText(s, keepArmed, powerArmed, t.powerName), 16.dp,
      if (s.myTurn) Ink.goldLight else Ink.dim, FontWeight.Bold, TextAlign.Center)
  }
}

/** The two piles stacked in one column, with a gap between them. */
@Composable
internal fun PileColumn(s: GameState, art: Map<String, ImageBitmap>, target: Target?,
    cardH: Dp, rowH: Dp, strip: Dp, geo: Geometry, moves: Moves) {
  val drawn = s.drawn
  // The discard source counts only while a card is actually drawn; a stale drawnFrom alone has no
  // effect.
  val fromDiscard = drawn != null && s.drawnFrom == "discard"
  // Width is two thirds of the card height plus 44dp: for a 150dp card that gives 100dp plus 44dp,
  // which is 144dp.
  Panel(Modifier.fillMaxHeight().width(0.6667f * cardH + 44.dp), highlighted = false) {
    Column(Modifier.fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
      // Both slots share one height, so the piles line up.
      PileSlot(rowH) { DrawPile(drawn, fromDiscard, art, cardH, geo, s, target) }
      // strip sets the vertical gap between the draw slot and the discard slot.
      Spacer(Modifier.height(strip))
      PileSlot(rowH) { DiscardPile(moves, fromDiscard, drawn, s, art, cardH, target, geo) }
    }
  }
}

@Composable
private fun PileSlot(height: Dp, content: @Composable () -> Unit) {
  // Fixed-height slot that centres its pile, so both piles sit at the same offsets whatever size
  // they draw at.
  Box(Modifier.height(height), contentAlignment = Alignment.Center) { content() }
}

@Composable
internal fun HandPanel(s: GameState, art: Map<String, ImageBitmap>, target: Target?,
    revealed: Map<Int, Int>, owner: Int, cardH: Dp, geo: Geometry, modifier: Modifier) {
  // mine tells the viewer's own hand apart from the opponent's; it limits the spied flag to the
  // viewer's own cards.
  val mine = owner == s.you
  // A hand is highlighted on its owner's turn, but never once the game is over or during setup.
  val active = s.turn == owner && !s.over && s.phase != "setup"
  Panel(modifier.fillMaxWidth().padding(vertical = 6.dp), active) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
      // A seat with no hand entry draws an empty row.
      val hand = s.hands.getOrNull(owner) ?: emptyList()
      hand.forEachIndexed { i, card ->
        val known = card.value ?: revealed[card.id]
        val shown = known != null || s.over
        val seenByMe = revealed.containsKey(card.id)
        val spied = mine && s.spiedSlot == i
        // The looking flag is dropped for a card the viewer has already revealed, so that card is
        // tagged through the seenByMe branches instead.
        val looking = s.lookingAt == Ref(owner, i) && !seenByMe
        val marked = spied || looking || (seenByMe && s.phase != "setup")
        // The first matching branch wins. A revealed opponent card is tagged SPY, and a revealed
        // own card outside setup is tagged PEEK. A revealed own card during setup gets no tag,
        // because looking is false for it. A looked-at card is tagged PEEK when its owner is on
        // turn, otherwise SPY.
        val tag = when {
          spied -> "SPY"
          seenByMe && !mine -> "SPY"
          seenByMe && s.phase != "setup" -> "PEEK"
          !looking -> null
          owner == s.turn -> "PEEK"
          else -> "SPY"
        }
        // The badge numbers slots from 1. Each card stores its root bounds in geo under Ref(owner,
        // i), and flights read that entry to start or end at this card.
        FlipCard(art, known, shown, cardH, target == Target.HandCard(owner, i),
            badge = i + 1, dim = marked, tint = Ink.spy, tag = tag,
            modifier = Modifier.onGloballyPositioned { c -> geo.put(Ref(owner, i), c.boundsInRoot()) })
      }
    }
    // The name chip sits in the TopStart box, so it is drawn over the row's top-left corner rather
    // than taking space in it.
    NameChip(s.names.getOrNull(owner) ?: "", s.online.getOrNull(owner) ?: false, active)
    }
  }
}

@Composable
private fun ActionRow(t: Table, target: Target?, keepArmed: Boolean, powerArmed: Boolean) {
  Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
    // Tiles follow the order of t.actions; the POWER tile is always muted, and a tile is active
    // when the focus is Target.Act with its id.
    for (id in t.actions) ActionTile(caption(id, t, keepArmed, powerArmed), id,
      active = target == Target.Act(id), muted = id == ActionId.POWER)
  }
}

@Composable
private fun Footer(t: Table, target: Target?, s: GameState, soundOn: Boolean) {
  // Lane lookup only happens when something has focus; a null target shows the hint for opening
  // the log and rules.
  val lane = if (target != null) t.laneOf(target) else null
  // Key hint for the lane that has the focus.
  val keys = when {
    target == null -> "▼ Verlauf · Regeln"
    lane?.vertical == true -> "▲▼ Stapel · ▶ zum Tisch · OK"
    lane?.isHead == true -> "◀▶ Auswahl · ▲ zurück zum Tisch · OK"
    lane != null && lane.items.size > 1 -> "◀▶ Auswahl · ▲▼ Reihe · OK"
    else -> "▲▼ Reihe · OK"
  }
  Row(Modifier.fillMaxWidth().height(38.dp), verticalAlignment = Alignment.CenterVertically) {
    Label("CABO", 15.dp, Ink.goldLight, FontWeight.Bold)
    Spacer(Modifier.width(16.dp))
    // Shows the viewer's total first, then the opponent's, then the match target; a missing total
    // shows as 0.
    Label("Raum ${s.room} · Runde ${s.round} · ${s.totals.getOrNull(s.you) ?: 0} : " +
      "${s.totals.getOrNull(s.opponent) ?: 0} (bis ${s.target})", 13.dp, Ink.dim)
    // A non-negative cabo is the seat index of the caller, and a negative value means nobody has
    // called.
    if (s.cabo >= 0) {
      Spacer(Modifier.width(14.dp))
      Label("${s.names.getOrNull(s.cabo) ?: "?"} hat Cabo gerufen", 13.dp, Ink.bad,
        FontWeight.Bold)
    }
    // The weighted spacer pushes the key hint and the three header buttons to the right edge.
    Spacer(Modifier.weight(1f))
    Label(keys, 13.dp, Ink.dim)
    Spacer(Modifier.width(18.dp))
    // Head indexes 0, 1 and 2 are the log, rules and sound buttons, in the order they are laid
    // out.
    HeaderButton("Verlauf", active = target == Target.Head(0))
    Spacer(Modifier.width(8.dp))
    HeaderButton("Regeln", active = target == Target.Head(1))
    Spacer(Modifier.width(8.dp))
    HeaderButton(if (soundOn) "Ton an" else "Ton aus", active = target == Target.Head(2))
  }
}

/** The lobby with the card fan, and the rules over it. */
@Composable
fun TvMenu(app: AppState, art: CardArt) {
  LobbyScreen(app, art.images.collectAsState().value)
  if (app.overlay == Overlay.RULES) RulesOverlay()
}

@Composable
fun LobbyScreen(app: AppState, art: Map<String, ImageBitmap>) {
  // The whole lobby goes inside Anpassen, so it shrinks as one unit instead of being clipped on
  // small screens.
  Anpassen(Modifier.fillMaxSize()) {
  Row(
    Modifier.padding(horizontal = 54.dp, vertical = 18.dp),
    horizontalArrangement = Arrangement.spacedBy(36.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Label("EIN SPIEL AUS ERINNERUNG UND INTUITION", 11.dp, Ink.gold, FontWeight.Bold,
        align = TextAlign.Center)
      Spacer(Modifier.height(8.dp))
      Label("C A B O", 44.dp, Ink.goldLight, FontWeight.Bold)
      Spacer(Modifier.height(6.dp))
      Label("Merke dir, was im Verborgenen liegt. Tausche klug, spioniere vorsichtig — und rufe Cabo im richtigen Moment.",
        15.dp, Ink.dim, align = TextAlign.Center, modifier = Modifier.width(400.dp))
      Spacer(Modifier.height(18.dp))
      Panel {
        Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
          // app.lobbyRow picks the highlighted row; only the code row uses app.lobbyCol, where
          // columns 0 to 3 are the code slots and 4 is the join button.
          LobbyButton("Schnelles Spiel", app.lobbyRow == LobbyRow.QUICK, primary = true)
          LobbyButton("Gegen den Rechner", app.lobbyRow == LobbyRow.SOLO)
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // app.code is read at indexes 0 to 3, so it must hold at least four characters; a slot
            // is drawn as filled only while editing at its own column.
            for (i in 0 until 4) CodeSlot(app.code[i], app.lobbyRow == LobbyRow.CODE && app.lobbyCol == i,
              app.editingCode && app.lobbyCol == i)
            LobbyButton("Mit Code", app.lobbyRow == LobbyRow.CODE && app.lobbyCol == 4)
          }
          LobbyButton("Regeln", app.lobbyRow == LobbyRow.RULES)
        }
      }
      Spacer(Modifier.height(14.dp))
            // A join error, when present, sits above the key hint.
            app.joinError?.let { err ->
              Label(err, 14.dp, Ink.bad, align = TextAlign.Center)
              Spacer(Modifier.height(6.dp))
            }
            // The hint switches with editingCode, because the arrow keys change characters while
            // editing and move between rows otherwise.
            Label(if (app.editingCode) "▲▼ Zeichen · ◀▶ Stelle · OK fertig"
              else "▲▼ Auswahl · ◀▶ Stelle · OK bestätigen", 13.dp, Ink.dim)
    }
    LobbyArt(art)
  }
  }
}

/** Decorative card fan beside the setup panel. */
@Composable
private fun LobbyArt(art: Map<String, ImageBitmap>) {
  // Nothing is drawn while the art map is empty.
  if (art.isEmpty()) return
  val w = 186.dp
  Box(Modifier.size(360.dp, 300.dp), contentAlignment = Alignment.Center) {
    Box(Modifier.size(340.dp, 290.dp).background(Brush.radialGradient(
      listOf(Color(0x66704E85), Color(0x1A3E5853), Color(0x00000000)))))
    // The fan is one face-down card and two face-up cards, placed by offset and slight rotation
    // around the centre of a radial glow.
    CardFace(art, null, false, w, modifier = Modifier.offset((-92).dp, (-14).dp).graphicsLayer { rotationZ = -11f })
    CardFace(art, 7, true, w, modifier = Modifier.offset(92.dp, (-24).dp).graphicsLayer { rotationZ = 9f })
    CardFace(art, 13, true, w, modifier = Modifier.offset(4.dp, 26.dp).graphicsLayer { rotationZ = -1f })
  }
}

@Composable
private fun CodeSlot(c: Char, focused: Boolean, filled: Boolean) {
  // The slot's fill shows the editing state, and its ring and border colour show focus.
  Box(
    Modifier.ringed(focused, 10.dp).size(56.dp, 62.dp).clip(RoundedCornerShape(10.dp))
      .background(if (filled) Color(0x33D7AD66) else Color(0xB8080E17))
      .border(1.dp, if (focused) Ink.goldLight else Ink.panelEdge, RoundedCornerShape(10.dp)),
    contentAlignment = Alignment.Center,
  ) { Label(c.toString(), 26.dp, if (focused) Ink.goldLight else Ink.text, FontWeight.Bold) }
}

@Composable
private fun LobbyButton(text: String, focused: Boolean, primary: Boolean = false) {
  val accent = if (primary) Ink.gold else Color(0xFF8FA3B5)
  // The focused button scales smoothly to 105% instead of jumping.
  val scale by animateFloatAsState(if (focused) 1.05f else 1f, label = "lobby")
  val shape = RoundedCornerShape(12.dp)
  Box(
    Modifier.padding(horizontal = 8.dp, vertical = 7.dp)
      .graphicsLayer { scaleX = scale; scaleY = scale }
      .ringed(focused, 12.dp).clip(shape)
      .background(if (focused) Brush.verticalGradient(listOf(Ink.goldLight, Ink.gold))
        else Brush.verticalGradient(listOf(Color(0x14FFFFFF), Color(0x0AFFFFFF))))
      .border(if (focused) 2.dp else 1.dp, if (focused) Ink.goldLight else accent.copy(alpha = 0.45f), shape)
      .padding(horizontal = 34.dp, vertical = 15.dp),
  ) { Label(text, 17.dp, if (focused) Color(0xFF22202A) else accent, FontWeight.Bold) }
}

// ---- Overlays -------------------------------------------------------------

@Composable
fun RulesOverlay() {
  // The rules dialog is drawn on a backdrop over the current screen.
  Backdrop { Rules.dialog() }
}

@Composable
fun LogOverlay(lines: List<String>) {
  Backdrop {
    // The dialog takes two thirds of the width and 78% of the height, with one dim line per log
    // entry.
    Dialog("Verlauf", Modifier.fillMaxWidth(0.66f).fillMaxHeight(0.78f)) {
            for (l in lines) Label(l, 12.dp, Ink.dim)
          }
  }
}

@Composable
fun ResultOverlay(s: GameState) {
  val me = s.you; val other = s.opponent
  // Hand sums treat unknown card values as 0.
  fun sum(p: Int) = (s.hands.getOrNull(p) ?: emptyList()).sumOf { it.value ?: 0 }
  // At match end the headline follows winner, where a negative value means a draw; otherwise the
  // round is judged on hand sums, so 12 against 15 reads as a round won.
  val headline = when {
    s.phase == "matchEnd" -> if (s.winner == me) "Du gewinnst das Spiel!"
      else if (s.winner < 0) "Unentschieden!" else "Du hast verloren."
    sum(me) < sum(other) -> "Runde für dich!"
    sum(me) > sum(other) -> "Runde geht an den Gegner."
    else -> "Runde unentschieden."
  }
  // Score table: one row per player, one column per category.
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Dialog(headline, Modifier.widthIn(max = 460.dp)) {
          Row(
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
          ) {
            Column(horizontalAlignment = Alignment.Start) {
            // The empty label and 6dp spacer match the header and gap in each ResultColumn, so the
            // name rows line up with the number rows.
            Label("", 12.dp)
            Spacer(Modifier.height(6.dp))
              Label("${s.names.getOrNull(me) ?: "Du"} (du)", 13.dp)
              Spacer(Modifier.height(4.dp))
              Label(s.names.getOrNull(other) ?: "Gegner", 13.dp)
            }
            Spacer(Modifier.width(22.dp))
            ResultColumn("Hand", listOf(sum(me), sum(other)))
            Spacer(Modifier.width(18.dp))
            ResultColumn("Runde", listOf(s.roundPts.getOrNull(me) ?: 0, s.roundPts.getOrNull(other) ?: 0))
            Spacer(Modifier.width(18.dp))
            ResultColumn("Gesamt", listOf(s.totals.getOrNull(me) ?: 0, s.totals.getOrNull(other) ?: 0))
          }
          Spacer(Modifier.height(12.dp))
          Label(if (s.cabo >= 0) "${s.names.getOrNull(s.cabo) ?: "?"} hatte Cabo gerufen."
            else "Runde endete ohne Cabo.", 11.dp, Ink.dim)
          Spacer(Modifier.height(14.dp))
          // Once this seat has sent ready, the prompt changes to waiting for the other player
          // instead of asking for OK.
          val ready = s.ready.getOrNull(me) ?: false
          Label(if (ready) "Warte auf die andere Person…"
            else if (s.phase == "matchEnd") "OK — neues Spiel" else "OK — nächste Runde",
            14.dp, if (ready) Ink.dim else Ink.goldLight, FontWeight.Bold)
        }
  }
}

/** One labelled data column for the result table. */
@Composable
private fun ResultColumn(head: String, values: List<Int>) {
  // Numbers are right-aligned, and each is followed by a 4dp spacer to match the spacing of the
  // name column.
  Column(horizontalAlignment = Alignment.End) {
    Label(head, 11.dp, Ink.dim, FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    for (v in values) { Label("$v", 13.dp); Spacer(Modifier.height(4.dp)) }
  }
}

/** Scales its content down to fit the space it is given and centres it. */
@Composable
fun Anpassen(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Works in two passes. The first, unplaced composition measures how large the content wants to
  // be. The second composes the content again inside a scaling layer. Content is composed twice
  // per layout, so any state it holds exists once per pass.
  SubcomposeLayout(modifier) { constraints ->
    // The height is left open so the content can report the size it wants.
    val loose = constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Int.MAX_VALUE)
    // Placeable sizes are kept within the loose constraints, so width cannot exceed maxWidth and
    // in practice the open height drives the scale.
    val raw = subcompose("probe") { content() }.map { it.measure(loose) }
    val needW = raw.maxOfOrNull { it.width } ?: 0
    val needH = raw.maxOfOrNull { it.height } ?: 0
    // The smallest ratio wins, and 1 caps it so content never grows: 1000 by 600 available with
    // content 1200 by 500 gives the minimum of 0.83, 1.2 and 1, which is 0.83.
    val fit = minOf(
      if (needW > 0) constraints.maxWidth.toFloat() / needW else 1f,
      if (needH > 0) constraints.maxHeight.toFloat() / needH else 1f,
      1f,
    )
    val scaled = subcompose("echt") {
      // graphicsLayer scales only the drawing and not the measured size, and it scales around the
      // centre by default.
      Box(Modifier.graphicsLayer { scaleX = fit; scaleY = fit }) { content() }
    }.map { it.measure(loose) }
    // The layout takes the full available size and centres the content in it.
    layout(constraints.maxWidth, constraints.maxHeight) {
      // Centring uses the unscaled size. Content 1000 tall in a 600 space is placed at y = -200,
      // and scaling by 0.6 about its centre brings the drawn part back inside the 0 to 600 range.
      for (p in scaled) p.place(
        (constraints.maxWidth - p.width) / 2,
        (constraints.maxHeight - p.height) / 2,
      )
    }
  }
}
