/*
 * Models one chat message and builds it from a JSON object sent by the server. parse reads each
 * field from its snake_case key, falls back to the constructor defaults where a lookup yields
 * null, and hands the reactions value to parseReactions.
 */
package ru.melvelix.app.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

@Serializable
data class ChatMessage(
    val id: Long,
    val room: String? = null,
    val dmWith: Int? = null,
    val senderId: Int,
    val nick: String = "",
    val kind: String = "text",
    val text: String = "",
    val payload: JsonObject? = null,
    val hidden: Boolean = false,
    val clientId: String? = null,
    val ts: Double = 0.0,
    val delivered: Boolean = false,
    val read: Boolean = false,
    val pending: Boolean = false,
    val error: String? = null,
    // key -> ids, parsed from a JSON object of int arrays (empty lists dropped)
    val reactions: Map<String, List<Int>> = emptyMap(),
) {
    companion object {
        /**
         * Returns an empty map when the element is not an object. A value that is not an array
         * becomes an empty list, and non-integer array entries are skipped; empty lists are then
         * filtered out, so {"like":[1,"x",2],"a":"b"} gives {"like":[1,2]}.
         */
        fun parseReactions(e: kotlinx.serialization.json.JsonElement?): Map<String, List<Int>> {
            val o = e as? kotlinx.serialization.json.JsonObject ?: return emptyMap()
            return o.mapValues { (_, v) ->
                when (v) {
                    is kotlinx.serialization.json.JsonArray ->
                        v.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull }
                    else -> emptyList()
                }
            }.filterValues { it.isNotEmpty() }
        }
        /**
         * pending and error are never read here, so they always stay false and null.
         */
        fun parse(o: JsonObject) = ChatMessage(
            id = o.long("id"),
            room = o.str("room"),
            dmWith = (o["dm_with"] as? JsonPrimitive)?.intOrNull,
            senderId = o.int("sender_id"),
            nick = o.str("nick") ?: "",
            kind = o.str("kind") ?: "text",
            text = o.str("text") ?: "",
            payload = o["payload"] as? JsonObject,
            hidden = o.bool("hidden") ?: false,
            clientId = o.str("client_id"),
            ts = o.dbl("ts"),
            delivered = o.bool("delivered") ?: false,
            read = o.bool("read") ?: false,
            reactions = parseReactions(o["reactions"]),
        )
    }
}
