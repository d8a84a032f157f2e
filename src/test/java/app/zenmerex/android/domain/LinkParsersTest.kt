/*
 * Checks ClubLink.parse, ClubLink.typed and the SharedWorkoutLink helpers against one backend base
 * URL. A link is accepted whatever its scheme, port or host letter case, but a different host is
 * rejected. The first path segment decides what the link becomes.
 */
package app.zenmerex.android.domain

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Club links and shared-workout links, accepted only on the active backend's host. */
class LinkParsersTest {

    /**
     * The other hosts in these tests differ from this one only in their first label.
     */
    private val backend = "https://api.rowing.example"

    @Test
    fun clubLinksParseByTheirFirstSegment() {
        val id = UUID.randomUUID()
        // An upper-case host and a trailing slash are still accepted.
        assertEquals(ClubLink.Club("ROW-AB12"), ClubLink.parse("https://API.rowing.example/c/ROW-AB12/", backend))
        // The http scheme and the explicit port do not stop the match.
        assertEquals(ClubLink.Invite("tok"), ClubLink.parse("http://api.rowing.example:8080/join/tok", backend))
        assertEquals(ClubLink.Workout(id), ClubLink.parse("https://api.rowing.example/cw/$id", backend))
        // A cw link needs a UUID as its second segment.
        assertNull(ClubLink.parse("https://api.rowing.example/cw/not-a-uuid", backend))
        // An extra path segment after the code rejects the link.
        assertNull(ClubLink.parse("https://api.rowing.example/c/ROW-AB12/x", backend))
        assertNull(ClubLink.parse("https://elsewhere.example/c/ROW-AB12", backend))
    }

    @Test
    fun typedTextIsALinkOrABareJoinCode() {
        // Surrounding spaces are trimmed and the code is upper-cased.
        assertEquals(ClubLink.Club("ROW-AB12"), ClubLink.typed(" row-ab12 ", backend))
        // A bare code gains the ROW- prefix.
        assertEquals(ClubLink.Club("ROW-AB12"), ClubLink.typed("ab12", backend))
        // Typed text without a scheme is still read as a link.
        assertEquals(ClubLink.Invite("tok"), ClubLink.typed("api.rowing.example/join/tok", backend))
        assertNull(ClubLink.typed("AB1", backend))
        // A space inside the code rejects it.
        assertNull(ClubLink.typed("ROW-AB 12", backend))
    }

    @Test
    fun sharedWorkoutCodesComeOnlyFromTheActiveRealm() {
        // A w link yields its code, with the trailing slash ignored.
        assertEquals("abc", SharedWorkoutLink.code("https://api.rowing.example/w/abc/", backend))
        assertNull(SharedWorkoutLink.code("https://api.rowing.example/x/abc", backend))
        assertNull(SharedWorkoutLink.code("https://staging.rowing.example/w/abc", backend))

        val live = SharedWorkoutLink.Realm("Live", backend)
        val staging = SharedWorkoutLink.Realm("Staging", "https://staging.rowing.example")
        val realms = listOf(live, staging)
        // elsewhere names the other realm whose host matches the link, so the caller can tell
        // which realm the workout belongs to.
        assertEquals(staging, SharedWorkoutLink.elsewhere("https://staging.rowing.example/w/abc", live, realms))
        // A link on the active realm is not elsewhere.
        assertNull(SharedWorkoutLink.elsewhere("https://api.rowing.example/w/abc", live, realms))
        // Only workout links count, so a club path on another realm gives null.
        assertNull(SharedWorkoutLink.elsewhere("https://staging.rowing.example/c/ROW-AB12", live, realms))
    }
}
