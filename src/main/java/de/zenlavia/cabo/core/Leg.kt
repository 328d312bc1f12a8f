package de.zenlavia.cabo.core

/**
 * One card's flight: its own duration, its own call to flip. A twin flies
 * alongside it in the other direction.
 */
data class Leg(
    val from: Anchor,
    val to: Anchor,
    val value: Int? = null,
    val faceUp: Boolean = false,
    val faceEnd: Boolean = false,
    val page: Int? = null,
    val holdMs: Long = 0,
    val spotlight: Ref? = null,
    val flip: Boolean = false,
    val twin: Leg? = null,
)
