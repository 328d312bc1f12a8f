package de.zenlavia.cabo.core

import org.json.JSONObject

data class Card(val id: Int, val value: Int?, val power: String?) {

    companion object {
        // Fehlender oder null-Wert wird zu null, leere Kraft ebenfalls.
        fun from(o: JSONObject): Card = Card(
            id = o.optInt("id"),
            value = if (o.has("val") && !o.isNull("val")) o.getInt("val") else null,
            power = o.optString("power").takeIf { it.isNotEmpty() })
    }
}
