package driver2

import android.widget.EditText
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.ChatChoiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * D10 chat with dispatch: a typed message is sent from the message choice screen, which closes;
 * a blank one is not sent and the screen stays with a notice.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest : SignedInDriverTest() {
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
