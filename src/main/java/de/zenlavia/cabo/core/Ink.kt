/*
 * Holds the fixed palette in one object; each value is a Compose Color built from a packed ARGB
 * long, created once on first use.
 */
package de.zenlavia.cabo.core

import androidx.compose.ui.graphics.Color

object Ink {
    val felt = Color(0xFF101827)
    val panel = Color(0xB3111C24)
    val panelEdge = Color(0x42D7AD66)
    val gold = Color(0xFFD7AD66)
    val goldLight = Color(0xFFF0D59A)
    val text = Color(0xFFF1E8D9)
    val dim = Color(0xFFA9ADA6)
    val bad = Color(0xFFC9665A)
    val good = Color(0xFF82C6A1)
    val backdrop = Color(0xB3040810)
    val spy = Color(0xFFBD8EE2)
}
