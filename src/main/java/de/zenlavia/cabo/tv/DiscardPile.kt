/*
 * Shows one discard-pile card by priority: a card just taken from the discard, a card a pending
 * move sends there, else the pile's top card, or an empty slot if none. Its bounds go to geometry
 * as the table target when taken from the discard, otherwise as the discard target.
 */
package de.zenlavia.cabo.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp

import de.zenlavia.cabo.core.Card
import de.zenlavia.cabo.core.CardFace
import de.zenlavia.cabo.core.EmptySlot
import de.zenlavia.cabo.core.GameState
import de.zenlavia.cabo.core.Geometry
import de.zenlavia.cabo.core.Moves
import de.zenlavia.cabo.core.Spot

/** The discard pile: the card taken from it, the card pending discard, or its top card. */
@Composable
internal fun DiscardPile(
    moves: Moves,
    fromDiscard: Boolean,
    drawn: Card?,
    s: GameState,
    art: Map<String, ImageBitmap>,
    cardH: Dp,
    focus: Target?,
    geo: Geometry,
) {
    // True when any leg of the current moves ends on the discard spot.
    val inDiscard = moves.legs.any { it.to.spot == Spot.DISCARD }
    val card = when {
        fromDiscard -> drawn
        // If pendingDiscard is null here, the empty slot shows even when the pile has a top card.
        inDiscard -> moves.pendingDiscard
        else -> s.discardTop
    }
    if (card != null) {
        // Selected when focus is Target.Pile(false); the draw pile uses Target.Pile(true).
        CardFace(
            art, card.value, true, cardH, selected = focus == Target.Pile(false), highlighted = fromDiscard,
            modifier = Modifier.onGloballyPositioned { if (fromDiscard) geo.markTable(it.boundsInRoot()) else geo.markDiscard(it.boundsInRoot()) },
        )
    } else EmptySlot(cardH)
}
