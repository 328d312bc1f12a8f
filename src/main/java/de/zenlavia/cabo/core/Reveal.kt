/*
 * Builds a Reveal from a JSON object. A missing cards or refs array becomes an empty list, each
 * ref keeps its owner and slot, ttl defaults to 6, and hold defaults to false.
 */
package de.zenlavia.cabo.core

import org.json.JSONObject

data class Reveal(val cards: List<Card>, val refs: List<Ref>, val ttl: Int, val hold: Boolean) {
    companion object {
        fun from(o: JSONObject): Reveal {
            val cardArray = o.optJSONArray("cards")
            val refArray = o.optJSONArray("refs")
            return Reveal(
                (0 until (cardArray?.length() ?: 0)).map { Card.from(cardArray!!.getJSONObject(it)) },
                (0 until (refArray?.length() ?: 0)).map {
                    val ref = refArray!!.getJSONObject(it)
                    // An absent owner or slot key reads as 0.
                    Ref(ref.optInt("owner"), ref.optInt("slot"))
                },
                o.optInt("ttl", 6),
                o.optBoolean("hold")
            )
        }
    }
}
