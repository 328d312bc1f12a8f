/*
 * Checks how Geometry.resolve turns a Leg's start and end anchors into rects local to origin, or
 * null when one of them is unknown.
 */
package de.zenlavia.cabo.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import de.zenlavia.cabo.core.Spot.*
import org.junit.Assert.*
import org.junit.Test

class GeometryTest {
  @Test fun resolvesLocalRectsOrNull() {
    val g = Geometry().apply { origin = Offset(10f, 20f); height = 800f }
    val a = Anchor(SLOT, Ref(0, 1)); val s = Rect(100f, 200f, 150f, 300f)
    // This window rect minus origin (10, 20) gives s.
    g.put(Ref(0, 1), Rect(110f, 220f, 160f, 320f))
    // Null until the table is marked.
    assertNull(g.resolve(Leg(Anchor(TABLE), a)))
    g.markTable(Rect(10f, 20f, 60f, 120f)); g.markDiscard(Rect(30f, 20f, 80f, 120f))
    assertEquals(Rect(0f, 0f, 50f, 100f) to s, g.resolve(Leg(Anchor(TABLE), a)))
    assertEquals(s to Rect(20f, 0f, 70f, 100f), g.resolve(Leg(a, Anchor(DISCARD))))
    // BELOW starts at y = height with the slot's width and height; ABOVE ends at y = 0.
    assertEquals(Rect(100f, 800f, 150f, 900f) to s, g.resolve(Leg(Anchor(BELOW), a)))
    assertEquals(Rect(100f, -100f, 150f, 0f) to s, g.resolve(Leg(Anchor(ABOVE), a)))
    // BELOW only works as a start.
    assertNull(g.resolve(Leg(a, Anchor(BELOW))))
  }
}
