/*
 * Enumerates four cues: LAND, TURN, CABO and ROUND_END.
 */
package de.zenlavia.cabo.core

enum class Cue { LAND, TURN, CABO, ROUND_END }
