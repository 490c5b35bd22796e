package driver2

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.cyridor.dispatch.activity.MessagePopupActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.ChatActivity
import com.cyridor.driver.app.activity.ChatChoiceActivity
import json.JsonObject2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * D10 chat with dispatch: a typed message is sent from the message choice screen, which closes;
 * a blank one is not sent and the screen stays with a notice. A question from dispatch, fetched
 * when the session's ping names it, pops up and is answered; the chat tab lists it, and a voice
 * clip recorded from there is uploaded to the chat server and sent.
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

    @Test
    fun aQuestionFromDispatchIsAnsweredAndAVoiceClipSent() {
        val id = server.queueMail(JsonObject2("""{"text":"Can you take the airport job?","sender_id":900,"sender_name":"Dispatch","type":1,"reply_type":1}"""))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6)) // the session pings
        var started: Intent? = null
        await {
            started = started ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == MessagePopupActivity::class.java.name }
            started != null
        }
        val popup = Robolectric.buildActivity(MessagePopupActivity::class.java, started).setup().get()
        assertEquals("Can you take the airport job?", popup.findViewById<TextView>(R.id.act_msgpop_text_tv).text.toString())
        popup.tap(app.getString(R.string.Yes))
        await { server.getMessages().isNotEmpty() }
        assertEquals(id, server.getMessages()[0].optLong("reply_to"))
        assertEquals("1", server.getMessages()[0].optString("reply"))
        assertTrue(popup.isFinishing)

        openMainMenu(app).tapMenuItem(R.string.Job_view)
        val chat = Robolectric.buildActivity(ChatActivity::class.java).setup().get() // the job view's chat tab
        assertEquals("Can you take the airport job?", chat.findViewById<TextView>(R.id.textview_message).text.toString())
        chat.tap(app.getString(R.string.Send))
        val choices = Robolectric.buildActivity(ChatChoiceActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        choices.tap(app.getString(R.string.Voice))
        val clip = byteArrayOf(1, 2, 3, 4)
        File(app.filesDir, "tctemprec.aac").writeBytes(clip) // what the microphone recorded
        choices.tap(app.getString(R.string.Send))
        await { server.getMessages().size == 2 }
        val sent = server.getMessages()[1].optString("voice_id")
        assertArrayEquals(clip, synchronized(server) { server.voiceClips[sent] })
    }
}
