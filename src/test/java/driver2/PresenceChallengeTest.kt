package driver2

import android.os.Looper
import android.widget.Button
import com.cyridor.dispatch.activity.PresencePopupActivity
import com.cyridor.dispatch.x.R
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * D20 presence challenge: the app signs in through its session manager against the stand-in; a
 * ping reply carrying a presence check opens PresencePopupActivity, whose "yes" confirms it.
 */
@RunWith(RobolectricTestRunner::class)
class PresenceChallengeTest : SignedInDriverTest() {
    @Test
    fun pingPresenceCheckOpensThePopupAndYesConfirmsIt() {
        synchronized(server) {
            server.presence = JsonObject2().put("id", 77).put("deadline", System.currentTimeMillis() + 60000)
        }
        // the session's periodic refresh pings the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        val shadowApp = shadowOf(app)
        var started: android.content.Intent? = null
        await {
            var next = shadowApp.nextStartedActivity
            while (next != null && started == null) {
                if (next.component?.className == PresencePopupActivity::class.java.name) started = next
                next = shadowApp.nextStartedActivity
            }
            started != null
        }
        assertNotNull("the presence popup opens", started)
        assertEquals(77L, started!!.getLongExtra("challenge_id", 0))

        val popup = Robolectric.buildActivity(PresencePopupActivity::class.java, started).setup().get()
        popup.findViewById<Button>(R.id.presence_popup_yes_button).performClick()
        await { synchronized(server) { server.presenceConfirmations.isNotEmpty() } }
        synchronized(server) {
            assertEquals(1, server.presenceConfirmations.size)
            assertEquals(77L, server.presenceConfirmations[0].optLong("id"))
            assertEquals(1, server.presenceConfirmations[0].optInt("on_site"))
        }
        assertTrue(popup.isFinishing)
    }
}
