/*
 * Unit tests for ChatMessage and Conversation that need no server and no screen. Messages are
 * built by parsing JSON the way the server sends it. The assertions cover the order of a
 * conversation's messages, duplicates and replaced copies, and the key a message is filed under,
 * from either side of a direct chat.
 */
package ru.melvelix.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the conversations rest on: where a message belongs, and how the feed takes the server's pages and live copies. */
class ChatRulesTest {
    /**
     * Builds a message from server-shaped JSON.
     */
    private fun msg(json: String) = ChatMessage.parse(Json.parseToJsonElement(json).jsonObject)

    @Test
    fun aPageBackAndALiveCopyKeepTheFeedInIdOrderWithoutTwins() {
        val c = Conversation("room:general")
        // The order of arrival is 5, 3 and 7, then 3 again and 5 with new text, yet the feed ends
        // sorted 3, 5, 7 with one copy of each. The later "б!" replaces "б".
        c.upsert(msg("""{"id":5,"room":"general","sender_id":2,"text":"б"}"""))
        c.upsert(msg("""{"id":3,"room":"general","sender_id":2,"text":"а"}"""))
        c.upsert(msg("""{"id":7,"room":"general","sender_id":1,"text":"жду","client_id":"c1"}"""))
        c.upsert(msg("""{"id":3,"room":"general","sender_id":2,"text":"а"}"""))
        c.upsert(msg("""{"id":5,"room":"general","sender_id":2,"text":"б!"}"""))
        assertEquals(listOf(3L to "а", 5L to "б!", 7L to "жду"), c.messages.map { it.id to it.text })
    }

    @Test
    fun aDirectMessageBelongsToThePeerFromEitherSide() {
        // The user here is 1. A message from 2 without a room files under dm:2, and the user's own
        // message with dm_with 2 files there too. A message with a room files under that room.
        assertEquals("dm:2", msg("""{"id":1,"sender_id":2,"text":"x"}""").convKey(1))
        assertEquals("dm:2", msg("""{"id":2,"dm_with":2,"sender_id":1,"text":"y"}""").convKey(1))
        assertEquals("room:finds", msg("""{"id":3,"room":"finds","sender_id":1,"text":"z"}""").convKey(1))
    }
}
