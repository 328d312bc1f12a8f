/*
 * Points at one hand slot by player and slot index; compares by value.
 */
package de.zenlavia.cabo.core

data class Ref(val owner: Int, val slot: Int)
