/*
 * Integer indices for the four lobby rows, QUICK 0 through RULES 3.
 */
package de.zenlavia.cabo.tv

object LobbyRow {
    const val QUICK = 0
    const val SOLO = 1
    const val CODE = 2
    const val RULES = 3
}
