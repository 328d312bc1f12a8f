/*
 * Enumerates four overlay values as plain enum constants, NONE among them.
 */
package de.zenlavia.cabo.tv

enum class Overlay {
    NONE,
    RULES,
    LOG,
    RESULT,
}
