package driver2

import android.os.Looper
import android.telephony.SmsManager
import json.JsonObject2
import android.view.View
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import standin.dispatch.DispatchServerStandIn
import java.time.Duration

/**
 * D17 customer SMS: the company's alert rules (`textback`) text the passenger when the job reaches
 * a state they name; a notice the server holds for a customer goes out at the session's next poll.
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
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams() // the radio outlives the test
        server.companyInfo.put("textback", JsonObject2(
            """{"evs":{"1":{"ev":2,"send":0,"msg":"Assigned"},"2":{"ev":3,"send":1,"msg":"Welcome aboard, {name}"}},"pfx":["358"]}"""))
    }

    @Test
    fun onBoardTextsThePassengerTheCompanysMessage() {
        server.addVehicle(12, "12", "Car 12")
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        val id = synchronized(server) {
            server.addJob("Airport", "Station").also {
                server.getJob(it).put("passenger", JsonObject2("""{"name":"Ann","phone":"+358 40 111 2222"}"""))
            }
        }
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }
        val sms = shadowOf(SmsManager.getDefault())
        assertNull(sms.lastSentMultipartTextMessageParams)

        openMainMenu(app).tapMenuItem(R.string.Job_view)
        // Robolectric's tab host starts no tab activities: the first tab's activity is started as the tab would.
        val current = Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get()
        await { current.findViewById<TextView>(R.id.detail_from_tv).text.toString() == "Airport" }
        current.findViewById<View>(R.id.pob_button).performClick()
        await { sms.lastSentMultipartTextMessageParams != null }
        assertEquals(3, server.getJob(id).optInt("status"))
        assertEquals("+358 40 111 2222", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals("Welcome aboard, Ann", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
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
