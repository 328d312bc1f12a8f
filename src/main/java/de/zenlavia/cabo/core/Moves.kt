package de.zenlavia.cabo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Watches each new state and names the motion that should have brought it
 * about: flights, the changed slot and pendingDiscard.
 */
class Moves(private val pageOf: (Int, Int) -> Int? = { _, _ -> null },
            private val tablePage: Int? = null,
            private val bothHandsVisible: Boolean = false) {

    var legs by mutableStateOf<List<Leg>>(emptyList()); private set
    /** The slot to highlight. */
    var spotlight by mutableStateOf<Ref?>(null)
    /** The last slot whose card changed since the previous state of this round. */
    var changed by mutableStateOf<Ref?>(null); private set
    /** The discard top from before the current flights, set when one of them lands on the discard pile. */
    var pendingDiscard by mutableStateOf<Card?>(null); private set

    private var prevIds: List<List<Int>> = emptyList()
    private var prevDiscard: Card? = null
    private var prevDiscardId: Int? = null
    private var prevDrawnValue: Int? = null
    private var prevHadDrawn = false
    private var prevRound = -1

    fun clear() { legs = emptyList(); changed = null; pendingDiscard = null }

    private fun fly(vararg l: Leg) {
        legs = l.toList()
        // Keeps the old pile top showing until a flight onto the pile lands.
        pendingDiscard = if (l.any { it.to.spot == Spot.DISCARD }) prevDiscard else null
    }

    fun onState(s: GameState) {
        val ids = s.hands.map { hand -> hand.map { it.id } }
        val changes = mutableListOf<Ref>()
        // A new round resets the slot comparison, so the deal raises no changed slot or flight.
        if (s.round != prevRound) {
            changed = null
            prevRound = s.round
        } else if (prevIds.size == ids.size) {
            for (owner in ids.indices) {
                for (slot in ids[owner].indices) {
                    if (prevIds[owner].getOrNull(slot) != ids[owner][slot]) changes.add(Ref(owner, slot))
                }
            }
        }
        changes.lastOrNull()?.let { changed = it }

        val discardId = s.discardTop?.id
        val sameDiscard = discardId == prevDiscardId
        // Reads the previous drawn value, so it tells whether the card leaving the table was
        // visible face up.
        val freshDraw = prevDrawnValue != null
        // Two hands changed at once: a card of yours swapped with another player's.
        if (changes.size == 2 && changes[0].owner != changes[1].owner) {
            val mine = changes.first { it.owner == s.you }
            val theirs = changes.first { it.owner != s.you }
            if (bothHandsVisible) {
                fly(Leg(Anchor(Spot.SLOT, mine), Anchor(Spot.SLOT, theirs),
                        twin = Leg(Anchor(Spot.SLOT, theirs), Anchor(Spot.SLOT, mine))))
            } else {
                // Without both hands on screen, your slot is shown on your page for 800 ms before
                // the card flies to the other owner's page.
                fly(Leg(Anchor(Spot.SLOT, mine), Anchor(Spot.SLOT, mine),
                        page = pageOf(s.you, s.you), holdMs = 800, spotlight = mine),
                    Leg(Anchor(Spot.SLOT, mine), Anchor(Spot.SLOT, theirs),
                        page = pageOf(theirs.owner, s.you)))
            }
        } else if (changes.size == 1 && prevHadDrawn) {
            val k = changes[0]
            val legs = mutableListOf(Leg(Anchor(Spot.TABLE), Anchor(Spot.SLOT, k),
                value = prevDrawnValue, faceUp = freshDraw,
                page = pageOf(k.owner, s.you), flip = freshDraw))
            // A new discard top means the replaced card went from the slot to the pile.
            if (!sameDiscard) legs.add(Leg(Anchor(Spot.SLOT, k), Anchor(Spot.DISCARD),
                value = s.discardTop?.value, faceEnd = true,
                page = tablePage, flip = true))
            fly(*legs.toTypedArray())
        } else if (changes.isEmpty() && prevHadDrawn && !sameDiscard) {
            fly(Leg(Anchor(Spot.TABLE), Anchor(Spot.DISCARD),
                value = s.discardTop?.value, faceUp = freshDraw, faceEnd = true,
                page = tablePage, flip = !freshDraw))
        }
        // Everything from this state is recorded last, so the next call compares against it.
        prevHadDrawn = s.drawn != null
        prevDrawnValue = s.drawn?.value
        prevDiscardId = s.discardTop?.id
        prevDiscard = s.discardTop
        prevIds = ids
    }
}
