/*
 * Checks that the three custom Gson deserializers, registered on one GsonBuilder, turn server JSON
 * into MatchJson, MessageJson and CompetitionJson. Each test parses a literal string and asserts
 * on the mapped fields. Nested content objects are kept as raw JSON text. Snake_case keys are
 * mapped onto renamed properties. A null read_by_me_at stays null, while a null dispatched_at
 * becomes 0. A missing key makes the parse throw.
 */
package com.draralin.api.json.message

import com.draralin.api.json.competition.api.CompetitionJson
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.message.api.MessageJson
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class JsonDeserializersTest {

    // registered as ApiServiceFactory registers them
    private val gson: Gson = GsonBuilder().apply {
        // Each adapter is bound to its exact class, so only fromJson calls that name MatchJson,
        // CompetitionJson or MessageJson go through them.
        registerTypeAdapter(MatchJson::class.java, MatchJsonDeserializer())
        registerTypeAdapter(CompetitionJson::class.java, CompetitionJsonDeserializer())
        registerTypeAdapter(MessageJson::class.java, MessageJsonDeserializer())
    }.create()

    /**
     * The content value is a nested object, and dispatched_at and read_by_me_at are null; these
     * are the cases the first test asserts on. The line breaks inside the raw string are ordinary
     * JSON whitespace.
     */
    private val match = """{"id":"m1","type":"audio","language":"en","content":{"url":"http://h/a.m4a","length":7},
        "status":"dispatched","from":"u1","created_at":1000,"dispatched_at":null,"will_expire_at":5000,
        "competition_quota":3,"competition_count":1,"accept_quota":1,"read_by_me_at":null}"""

    @Test
    fun matchKeepsContentAsTextAndMapsNullTimes() {
        val json = gson.fromJson(match, MatchJson::class.java)
        assertEquals("m1", json.id)
        assertEquals("u1", json.from)
        assertEquals("""{"url":"http://h/a.m4a","length":7}""", json.content)
        // The two null time fields come out differently: dispatched_at becomes 0L, while
        // read_by_me_at stays null.
        assertEquals(0L, json.dispatchedAt)
        assertNull(json.readByMeAt)
        assertEquals(5000L, json.willExpireAt)
        assertEquals(3, json.competitionQuota)
        // Reparses the same text with read_by_me_at set to 4000, to show that a present read time
        // maps through as a Long.
        val read = gson.fromJson(match.replace("\"read_by_me_at\":null", "\"read_by_me_at\":4000"), MatchJson::class.java)
        assertEquals(4000L, read.readByMeAt)
    }

    @Test
    fun messageAndCompetitionRenameTheirKeys() {
        val message = gson.fromJson("""{"id":"x1","from":"u2","room":"r1","content":{"text":"hi"},
            "created_at":7,"read_by_me_at":8}""", MessageJson::class.java)
        assertEquals("x1", message.messageId)
        assertEquals("u2", message.senderId)
        assertEquals("r1", message.roomId)
        assertEquals("""{"text":"hi"}""", message.content)
        assertEquals(8L, message.readByMeAt)

        val competition = gson.fromJson("""{"id":"c1","match_id":"m1","content":{"url":"u"},"from":"u3",
            "created_at":9,"read_by_me_at":null}""", CompetitionJson::class.java)
        assertEquals("m1", competition.matchId)
        assertEquals("u3", competition.from)
        assertNull(competition.readByMeAt)
    }

    @Test
    fun aMissingKeyFailsTheParse() {
        try {
            // The JSON has no 'from' key. Any RuntimeException thrown by the parse counts as a
            // pass, and reaching fail() means the message was accepted.
            gson.fromJson("""{"id":"x1","room":"r1","content":{},"created_at":7,"read_by_me_at":null}""", MessageJson::class.java)
            fail("a message without 'from' was accepted")
        } catch (expected: RuntimeException) {
        }
    }
}
