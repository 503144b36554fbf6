/*
 * Tests RealmManager's lookups and the storing of rooms on the default Realm, which is opened
 * before each test and closed after it. The lookups return stored objects and create the missing
 * ones. A room saved twice with the same keys keeps one room and one record per member. A change
 * listener on live results runs only once the main looper is idled.
 */
package com.draralin.api.db

import android.app.Application
import android.os.Looper
import com.draralin.api.db.room.Member
import com.draralin.api.db.room.MemberType
import com.draralin.api.db.room.Room
import com.draralin.api.json.room.api.MemberJson
import com.draralin.api.json.room.api.RoomJson
import io.realm.Realm
import io.realm.RealmList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealmManagerTest {

    private lateinit var realm: Realm

    @Before
    fun setUp() {
        Realm.init(RuntimeEnvironment.getApplication())
        realm = Realm.getDefaultInstance()
    }

    @After
    fun tearDown() = realm.close()

    @Test
    fun lookupsReturnTheStoredModelsAndCreateOnlyTheMissingOnes() {
        val user = RealmManager.findOrCreateUser(realm, "u1")
        // A second lookup for the same id is expected to return the same instance.
        assertSame(user, RealmManager.findOrCreateUser(realm, "u1"))

        val users = RealmManager.findUsers(realm, setOf("u1", "u2"))
        assertSame(user, users["u1"])
        // The missing u2 was created, and exactly one record exists for it.
        assertEquals(1L, realm.where(UserRecord::class.java).equalTo("id", "u2").count())

        val match = RealmManager.findOrCreateMatch(realm, "m1")
        val matches = RealmManager.findMatches(realm, setOf("m1", "m2"))
        assertSame(match, matches["m1"])
        // A created match carries the requested id.
        assertEquals("m2", matches["m2"]!!.matchId)
        assertSame(matches["m2"], RealmManager.findOrCreateMatch(realm, "m2"))

        // An empty id set gives an empty map.
        assertEquals(emptyMap<String, Room>(), RealmManager.findRooms(realm, emptySet()))
    }

    @Test
    fun aRoomSavedAgainUpdatesTheStoredRoomAndMembersByPrimaryKey() {
        val me = RealmManager.findOrCreateUser(realm, "me")
        val mate = RealmManager.findOrCreateUser(realm, "mate")
        // The room is saved twice with a different role and modifiedAt; the checks below see only
        // the second save's values.
        saveRoom(me, mate, myRole = MemberType.Guest.name, modifiedAt = 1)
        saveRoom(me, mate, myRole = MemberType.Member.name, modifiedAt = 2)

        val rooms = realm.where(Room::class.java).equalTo("id", "r1").findAll()
        assertEquals(1, rooms.size)
        // Two members remain after two saves, because both saves use the same room and user ids.
        assertEquals(2L, realm.where(Member::class.java).count())
        val room = rooms.first()
        assertEquals(MemberType.Member.name, room.role)
        assertEquals(2L, room.modifiedAt)
        assertTrue(room.isOneToOne)
        // Asking from "me" returns the other member, whose user is mate.
        assertSame(mate, room.findPartnerMember("me")!!.user)
    }

    @Test
    fun aListenerOnLiveResultsRunsAfterTheCommitThatChangedThem() {
        val rooms = realm.where(Room::class.java).findAll()
        var calls = 0
        rooms.addChangeListener { _ -> calls++ }

        // Rooms r1 and r2 are created here, but the listener has not run yet.
        RealmManager.findRooms(realm, setOf("r1", "r2"))
        assertEquals(0, calls)
        // The change notification is delivered through the main looper, so it runs only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
        assertEquals(setOf("r1", "r2"), rooms.map { it.id }.toSet())
    }

    // as RoomRepositoryImpl stores the rooms it fetches
    private fun saveRoom(me: UserRecord, mate: UserRecord, myRole: String, modifiedAt: Long) {
        // Only id, type and modifiedAt are set on the JSON.
        val json = RoomJson().apply {
            id = "r1"
            type = Room.RoomType.OneToOne.name
            this.modifiedAt = modifiedAt
        }
        // The members are copied before the room that lists them, both inside one transaction.
        realm.executeTransaction { tr ->
            val members = RealmList<Member>().apply {
                add(Member("r1", MemberJson().apply { userId = "me"; role = myRole }, me))
                add(Member("r1", MemberJson().apply { userId = "mate"; role = MemberType.Member.name }, mate))
            }
            tr.copyToRealmOrUpdate(members)
            tr.copyToRealmOrUpdate(listOf(Room("me", json, null, members, RealmList())))
        }
    }
}
