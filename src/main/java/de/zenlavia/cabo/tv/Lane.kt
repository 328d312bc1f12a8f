/*
 * Groups a list of targets into a lane; vertical and isHead default to false.
 */
package de.zenlavia.cabo.tv

data class Lane(val items: List<Target>, val vertical: Boolean = false, val isHead: Boolean = false)
