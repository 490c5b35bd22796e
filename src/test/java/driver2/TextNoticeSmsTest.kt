package driver2

import android.os.Looper
import android.telephony.SmsManager
import com.cyridor.envelope.manager.TextMessageManager
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import standin.dispatch.DispatchServerStandIn
import java.time.Duration

/**
 * D17 server text notices: a notice the server holds for a customer goes out as an SMS at the
 * session's next poll.
 */
/** The phone's SMS radio (robolectric.properties): Robolectric's SmsManager cannot split a message without the telephony service. */
@Implements(SmsManager::class)
class PhoneRadio : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(153))
}

@RunWith(RobolectricTestRunner::class)
class TextNoticeSmsTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        // TextMessageManager is a process-wide singleton: this test's app replaces an earlier test's
        TextMessageManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        TextMessageManager.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aServerNoticeIsSentAsSmsAtTheNextPoll() {
        synchronized(server) {
            server.textNotices.add(JsonObject2("""{"phone_number":"+358401234567","message":{"body":"Your taxi is waiting"}}"""))
        }
        val sms = shadowOf(SmsManager.getDefault())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        await { sms.lastSentMultipartTextMessageParams != null }
        assertEquals("+358401234567", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("Your taxi is waiting", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
    }
}
