/*
 * Runs MainActivity against a local MockWebServer whose /track URL is written into preferences
 * under Track.KEY_TRACKER_URL before each test, so tracking POSTs arrive there in order. Clicking
 * each of the four promo buttons must start a VIEW intent for its link and send one event, and
 * creating an idea sends a create_idea event. Each event carries the idea and note counts at that
 * moment, and all of them share one 10-character UUID.
 */
package com.mimevia.tools.ideagrowr.main

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.Button
import com.mimevia.tools.ideagrowr.AppTestSupport
import com.mimevia.tools.ideagrowr.R
import com.mimevia.tools.ideagrowr.activities.MainActivity
import com.mimevia.tools.ideagrowr.util.Track
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Tools-and-tips buttons and tracking, against a MockWebServer set as the tracker's address. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val server = MockWebServer()
    private val app get() = AppTestSupport.app()

    @Before
    fun setUp() {
        // Five canned replies, one per expected request: four promo events and one create_idea.
        repeat(5) { server.enqueue(MockResponse().setBody("{\"ok\":true}")) }
        server.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(Track.KEY_TRACKER_URL, server.url("/track").toString()).commit()
    }

    @After
    fun tearDown() {
        server.shutdown()
        AppTestSupport.release()
    }

    /**
     * Takes the next n requests in arrival order, waiting up to 10 seconds for each; a request
     * that never comes gives null and the !! fails the test. Each must be a POST to /track whose
     * body is one JSON event.
     */
    private fun nextEvents(n: Int): List<JSONObject> = (1..n).map {
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/track", request.path)
        JSONObject(request.body.readUtf8())
    }

    @Test
    fun promoButtonsOpenTheirLinksAndEveryEventReachesTheTracker() {
        val robot = MainTestKit.idea("Garden robot", 1_000)
        MainTestKit.note(robot, "Buy a motor", 2_000)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val links = linkedMapOf(
            R.id.bToTinyUX to "https://maker.example/?from=ig",
            R.id.bToCodum to "https://partner.example/?utm_source=partner&utm_medium=exampleapp",
            R.id.bToTelegram to "https://t.me/examplechannel",
            R.id.bToSlack to "https://join.slack.com/t/exampleworkspace/shared_invite/INVITE_CODE_PLACEHOLDER")
        // One button after the other, as a user presses them: each POST is in before the next press.
        val promos = links.map { (button, url) ->
            activity.findViewById<Button>(button).performClick()
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
            nextEvents(1).single()
        }
        assertEquals(setOf("promo_tinyux", "promo_codum", "promo_telegram", "promo_slack"), promos.map { it.getString("event") }.toSet())
        // Counts at each promo click: the one idea and the one note made above.
        promos.forEach { assertEquals(1, it.getInt("nr_ideas")); assertEquals(1, it.getInt("nr_notes")) }

        activity.findViewById<Button>(R.id.bCreateNewIdea).performClick()
        MainTestKit.typeIdea(shadowOf(activity).nextStartedActivity, "Solar kite", "Flies on sunlight")
        val created = nextEvents(1).single()
        assertEquals("create_idea", created.getString("event"))
        // The event counts the new idea, 2 ideas, while the note count stays at 1.
        assertEquals(2, created.getInt("nr_ideas"))
        assertEquals(1, created.getInt("nr_notes"))
        // All five events carry the same UUID, so the identifier stays fixed across events.
        assertEquals(1, (promos + created).map { it.getString("UUID") }.toSet().size)
        assertEquals(10, created.getString("UUID").length)
    }
}
