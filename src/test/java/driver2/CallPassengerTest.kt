package driver2

import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.cyridor.dispatch.activity.CurrentJobActivity
import com.cyridor.dispatch.activity.SipCallActivity
import com.cyridor.dispatch.sip.SipCall
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.PassengerChoiceListActivity
import json.JsonObject2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn
import voip.SipCallStarter

/**
 * D11 call a passenger: the job view's list of the job's passengers; a chosen passenger is called
 * through the driver's SIP phone (the driver data's `phone` account, the SIP password setting),
 * or dialled when the session has no SIP phone.
 */
@RunWith(RobolectricTestRunner::class)
class CallPassengerTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.driverData.put("phone", JsonObject2("""{"active":1,"sip_account":{"domain":"sip.localhost","user":"1001"}}"""))
        val context = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.pref_main_key_sip_password), "sip-secret").commit()
        shadowOf(context).grantPermissions(*SipCallStarter.PERMISSIONS)
    }

    /** Opens the passenger list of a queued job with two passengers from the main menu's job view. */
    private fun openPassengerList(): PassengerChoiceListActivity {
        server.addVehicle(12, "12", "Car 12")
        app.driverManager.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { app.driverManager.driverState == 1 }
        synchronized(server) {
            server.getJob(server.addJob("Airport", "Station")).put("extras", JsonObject2(
                """{"clients":[{"name":"Ann","phone":"+358401112222"},{"name":"Bob","phone":"+358403334444"}]}"""))
        }
        app.driverManager.scheduleUpdate()
        await { app.driverManager.shiftState.entries.isNotEmpty() }

        openMainMenu(app).tapMenuItem(R.string.Job_view)
        // Robolectric's tab host starts no tab activities: the first tab's activity is started as the tab would.
        val current = Robolectric.buildActivity(CurrentJobActivity::class.java).setup().get()
        val all = current.findViewById<View>(R.id.detail_view_all_btn)
        await { all.visibility == View.VISIBLE }
        all.performClick()
        val list = Robolectric.buildActivity(PassengerChoiceListActivity::class.java, shadowOf(current).nextStartedActivity).setup().get()
        await { list.findViewById<TextView>(R.id.nameText) != null }
        assertEquals("Ann", list.findViewById<TextView>(R.id.nameText).text.toString())
        return list
    }

    @Test
    fun aPassengerChosenFromTheJobViewIsCalledThroughSip() {
        await { app.sipBackend.isAvailable }
        val list = openPassengerList()
        list.findViewById<View>(R.id.card).performClick()
        await { list.isFinishing }

        val screen = shadowOf(list).nextStartedActivity
        assertEquals(SipCallActivity::class.java.name, screen.component!!.className)
        val call = app.sipBackend.calls.single()
        assertEquals(SipCall.CallState.CALLING, call.state)
        val calls = Robolectric.buildActivity(SipCallActivity::class.java, screen).setup().get()
        await { calls.findViewById<TextView>(R.id.item_sip_call_text_view_peer_info) != null }
        assertEquals("Ann", calls.findViewById<TextView>(R.id.item_sip_call_text_view_peer_info).text.toString())
        // an active call shows its status, not the error box
        assertEquals("Calling", calls.findViewById<TextView>(R.id.item_sip_call_text_view_call_status).text.toString())
        assertEquals(true, calls.findViewById<View>(R.id.item_sip_call_text_view_call_status).isShown)
        assertEquals(false, calls.findViewById<View>(R.id.item_sip_call_button_dismiss_error).isShown)
        calls.findViewById<View>(R.id.item_sip_call_button_end_call).performClick()
        await { app.sipBackend.calls.isEmpty() && calls.findViewById<View>(R.id.item_sip_call_text_view_peer_info) == null }

        // a second call from the same list, ended with End call; an incoming call that the phone has given no state
        // yet is not active: its row shows Dismiss, which clears it
        val again = Robolectric.buildActivity(PassengerChoiceListActivity::class.java, list.intent).setup().get()
        await { again.findViewById<View>(R.id.card) != null }
        again.findViewById<View>(R.id.card).performClick()
        await { calls.findViewById<View>(R.id.item_sip_call_button_end_call) != null }
        calls.findViewById<View>(R.id.item_sip_call_button_end_call).performClick()
        await { app.sipBackend.calls.isEmpty() && calls.findViewById<View>(R.id.item_sip_call_text_view_peer_info) == null }
        app.sendBroadcast(Intent("com.cyridor.driver.INCOMING_CALL").setPackage(app.packageName).putExtra("call", 99))
        await { app.sipBackend.calls.isNotEmpty() }
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.className == SipCallActivity::class.java.name }
        val incoming = Robolectric.buildActivity(SipCallActivity::class.java, opened).setup().get()
        await { incoming.findViewById<View>(R.id.item_sip_call_button_dismiss_error)?.isShown == true }
        incoming.findViewById<View>(R.id.item_sip_call_button_dismiss_error).performClick()
        await { app.sipBackend.calls.isEmpty() }
        assertEquals(0, app.sipBackend.calls.size)
    }

    @Test
    fun withoutASipPhoneThePassengerIsDialled() {
        app.sessionManager.applySipConfig(null)
        val list = openPassengerList()
        list.findViewById<View>(R.id.card).performClick()
        await { list.isFinishing }

        val dial = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+358401112222", dial.dataString)
    }
}

/** D11: a company's call action (extras `obnedex`, event `call_client`) takes the call over from SIP and the dialler. */
@RunWith(RobolectricTestRunner::class)
class CallActionTest : SignedInDriverTest() {
    override fun prepare(server: DispatchServerStandIn) {
        server.companyExtras.put("obnedex", JsonObject2("""{"events":[{"event_name":"call_client",
            "action":{"type":"intent","domains":["android-driver"],"data":"{\"action\":\"com.example.CALL\"}"}}]}"""))
    }

    @Test
    fun theCompanysCallActionGetsTheJob() {
        val id = synchronized(server) {
            server.addJob("Airport", "Station").also {
                server.getJob(it).put("extras", JsonObject2("""{"clients":[{"name":"Ann","phone":"+358401112222"}]}"""))
            }
        }
        app.driverManager.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null && app.hasCallClientAction() }

        val intent = Intent(app, PassengerChoiceListActivity::class.java).putExtra("job_id", id)
        val list = Robolectric.buildActivity(PassengerChoiceListActivity::class.java, intent).setup().get()
        list.findViewById<View>(R.id.card).performClick()
        await { list.isFinishing }

        val action = shadowOf(app).nextStartedActivity
        assertEquals("com.example.CALL", action.action)
        assertEquals("""{"job_id":$id}""", action.getStringExtra("data"))
    }
}
