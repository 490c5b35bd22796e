package driver2

import android.os.Looper
import android.widget.Button
import com.cyridor.dispatch.activity.PresencePopupActivity
import com.cyridor.dispatch.x.R
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * ping reply carrying a presence check opens PresencePopupActivity, whose "yes" confirms it; past
 * its deadline Yes and No are gone and only Close is left.
 */
@RunWith(RobolectricTestRunner::class)
class PresenceChallengeTest : SignedInDriverTest() {
    /** The presence popup the session opens on its next ping (every 5 minutes). */
    private fun popupOnNextPing(): android.content.Intent {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        var started: android.content.Intent? = null
        await {
            started = started ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == PresencePopupActivity::class.java.name }
            started != null
        }
        assertNotNull("the presence popup opens", started)
        return started!!
    }

    @Test
    fun pingPresenceCheckOpensThePopupAndYesConfirmsIt() {
        synchronized(server) {
            server.presence = JsonObject2().put("id", 77).put("deadline", System.currentTimeMillis() + 60000)
        }
        val started = popupOnNextPing()
        assertEquals(77L, started.getLongExtra("challenge_id", 0))

        val popup = Robolectric.buildActivity(PresencePopupActivity::class.java, started).setup().get()
        popup.tap(app.getString(R.string.Yes))
        await { synchronized(server) { server.presenceConfirmations.isNotEmpty() } }
        synchronized(server) {
            assertEquals(1, server.presenceConfirmations.size)
            assertEquals(77L, server.presenceConfirmations[0].optLong("id"))
            assertEquals(1, server.presenceConfirmations[0].optInt("on_site"))
        }
        assertTrue(popup.isFinishing)

        // a challenge left open past its deadline can no longer be confirmed: only Close stays
        val deadline = System.currentTimeMillis() + 2000
        synchronized(server) { server.presence = JsonObject2().put("id", 78).put("deadline", deadline) }
        val late = Robolectric.buildActivity(PresencePopupActivity::class.java, popupOnNextPing()).setup().get()
        Thread.sleep(maxOf(0, deadline - System.currentTimeMillis() + 100))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(late.findViewById<Button>(R.id.presence_popup_yes_button).isShown)
        assertFalse(late.findViewById<Button>(R.id.presence_popup_no_button).isShown)
        late.tap(app.getString(R.string.Close))
        assertTrue(late.isFinishing)
        assertEquals(1, synchronized(server) { server.presenceConfirmations.size })
    }
}
