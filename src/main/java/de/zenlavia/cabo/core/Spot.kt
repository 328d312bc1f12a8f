/*
 * Lists five fixed spot values: table, discard, slot, below and above.
 */
package de.zenlavia.cabo.core

enum class Spot { TABLE, DISCARD, SLOT, BELOW, ABOVE }
