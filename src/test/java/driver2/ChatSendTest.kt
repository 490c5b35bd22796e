package driver2

import android.os.Looper
import android.widget.EditText
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.app.activity.ChatChoiceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.api.ServerRegistry
import standin.dispatch.DispatchServerStandIn

/**
 * D10 chat with dispatch: a typed message is sent from the message choice screen, which closes;
 * a blank one is not sent and the screen stays with a notice.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    private lateinit var server: DispatchServerStandIn
    private lateinit var app: DriverApp

    @Before
    fun setUp() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        ServerRegistry.setServers(arrayOf(ServerRegistry.ServerEntry("http", server.host, ":" + server.port)))
        app = RuntimeEnvironment.getApplication() as DriverApp
        app.sessionManager.submitJobStatus("acme", "driver1", "secret")
        await { app.sessionManager.hasSession() }
        assertTrue(app.sessionManager.hasSession())
    }

    @After
    fun tearDown() = server.stop()

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTypedMessageIsSentAndABlankOneIsNot() {
        val blank = Robolectric.buildActivity(ChatChoiceActivity::class.java).setup().get()
        blank.findViewById<EditText>(R.id.edittext_message).setText("   ")
        blank.findViewById<android.view.View>(R.id.message_choice_button_send_text).performClick()
        assertFalse(blank.isFinishing)
        assertEquals(blank.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast())

        val activity = Robolectric.buildActivity(ChatChoiceActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edittext_message).setText("Running 5 min late")
        activity.findViewById<android.view.View>(R.id.message_choice_button_send_text).performClick()
        assertTrue(activity.isFinishing)
        await { server.getMessages().isNotEmpty() }
        assertEquals(1, server.getMessages().size)
        assertEquals("Running 5 min late", server.getMessages()[0].optString("text"))
    }
}
