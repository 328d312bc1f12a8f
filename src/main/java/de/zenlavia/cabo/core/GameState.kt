/*
 * Turns one JSON room snapshot into an immutable per-player GameState and derives a few flags from
 * it. The companion's from reads every field with opt-style lookups, so a missing key becomes 0,
 * an empty string, an empty list or null instead of throwing. The exceptions are cabo and winner,
 * which default to -1, and target, which defaults to 100.
 */
package de.zenlavia.cabo.core

import org.json.JSONArray
import org.json.JSONObject

/** Per-player view of the room. */
data class GameState(
    val room: String, val you: Int, val names: List<String>, val online: List<Boolean>,
    val phase: String, val turn: Int,
    val hands: List<List<Card>>, val deckCount: Int, val discardTop: Card?,
    val drawn: Card?, val drawnFrom: String, val cabo: Int, val pending: Ref?,
    val round: Int, val totals: List<Int>, val roundPts: List<Int>, val winner: Int,
    val ready: List<Boolean>,
    val looked: List<Int>, val lookedSlots: List<Int>, val spiedSlot: Int?,
    val lookingAt: Ref?, val memorized: List<Boolean>,
    val waiting: Boolean, val log: List<String>, val target: Int,
) {
    /**
     * Only meaningful for seats 0 and 1: you=0 gives 1 and you=1 gives 0.
     */
    val opponent get() = 1 - you
    val myTurn get() = turn == you
    val over get() = phase == "roundEnd" || phase == "matchEnd"

    companion object {
        /**
         * A null array gives length 0, so the range is empty and the !! inside map is never
         * reached.
         */
        private fun ints(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getInt(it) }
        private fun bools(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getBoolean(it) }
        private fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

        fun from(o: JSONObject): GameState {
            val hj = o.optJSONArray("hands")
            // Each entry of hands must itself be an array, because getJSONArray throws on anything
            // else.
            val hands = (0 until (hj?.length() ?: 0)).map { h ->
                val a = hj!!.getJSONArray(h)
                (0 until a.length()).map { i -> Card.from(a.getJSONObject(i)) }
            }
            // A present object that lacks owner or slot yields 0 for that field.
            fun refOrNull(k: String) = o.optJSONObject(k)?.let { Ref(it.optInt("owner"), it.optInt("slot")) }
            // spiedSlot stays null when the key is absent or JSON null, where optInt would give 0,
            // a real slot index.
            return GameState(
                room = o.optString("room"), you = o.optInt("you"),
                names = strs(o.optJSONArray("names")), online = bools(o.optJSONArray("online")),
                phase = o.optString("phase"), turn = o.optInt("turn"),
                hands = hands, deckCount = o.optInt("deckCount"),
                discardTop = o.optJSONObject("discardTop")?.let(Card::from),
                drawn = o.optJSONObject("drawn")?.let(Card::from),
                drawnFrom = o.optString("drawnFrom"), cabo = o.optInt("cabo", -1),
                pending = refOrNull("pending"), round = o.optInt("round"),
                totals = ints(o.optJSONArray("totals")), roundPts = ints(o.optJSONArray("roundPts")),
                winner = o.optInt("winner", -1), ready = bools(o.optJSONArray("ready")),
                looked = ints(o.optJSONArray("looked")), lookedSlots = ints(o.optJSONArray("lookedSlots")),
                spiedSlot = if (o.has("spiedSlot") && !o.isNull("spiedSlot")) o.getInt("spiedSlot") else null,
                lookingAt = refOrNull("lookingAt"), memorized = bools(o.optJSONArray("memorized")),
                waiting = o.optBoolean("waiting"),
                log = strs(o.optJSONArray("log")), target = o.optInt("target", 100),
            )
        }
    }
}
