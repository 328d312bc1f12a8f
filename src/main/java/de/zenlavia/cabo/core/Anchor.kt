package de.zenlavia.cabo.core

/** Verankerung eines Ziels: Spot und optional eine Karte. */
data class Anchor(val spot: Spot, val ref: Ref? = null)
