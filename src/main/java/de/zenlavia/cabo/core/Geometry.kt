package de.zenlavia.cabo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Screen positions of the static things on the board, stored relative to
 * origin so resolve() can express every flight in the same local space.
 */
class Geometry {
    val slots = mutableStateMapOf<Ref, Rect>()
    var table by mutableStateOf<Rect?>(null)
    var discard by mutableStateOf<Rect?>(null)
    var height = 0f
    var origin = Offset.Zero

    /** Shifts a reported rect so that origin becomes (0, 0). */
    private fun local(r: Rect) = r.translate(-origin.x, -origin.y)

    /**
     * Rects must be reported after origin is set, since local() uses its current value.
     */
    fun put(ref: Ref, r: Rect) { slots[ref] = local(r) }
    fun markTable(r: Rect) { table = local(r) }
    fun markDiscard(r: Rect) { discard = local(r) }

    /**
     * The destination is resolved first because BELOW and ABOVE anchors take their size from the
     * other end; a BELOW or ABOVE destination has no other rect and yields null.
     */
    fun resolve(leg: Leg): Pair<Rect, Rect>? {
        val to = rect(leg.to, null) ?: return null
        val from = rect(leg.from, to) ?: return null
        return from to to
    }

    private fun rect(a: Anchor, other: Rect?) = when (a.spot) {
        Spot.TABLE -> table
        Spot.DISCARD -> discard
        Spot.SLOT -> a.ref?.let { slots[it] }
        // Places a same-sized rect just under the bottom edge, at y = height; with height 800 and
        // a 100-tall slot it spans 800 to 900.
        Spot.BELOW -> other?.let { Rect(it.left, height, it.right, height + it.height) }
        // Places a same-sized rect just above the top, ending at y = 0 in local space.
        Spot.ABOVE -> other?.let { Rect(it.left, -it.height, it.right, 0f) }
    }
}
