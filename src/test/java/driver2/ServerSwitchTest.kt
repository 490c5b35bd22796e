package driver2

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.app.ServerSettingsStore
import com.cyridor.driver.settings.ServerSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.dispatch.DispatchServerStandIn

/**
 * D3 switch server: on the sign-in screen (under the app's debug settings) a long press on the debug corner and five quick taps open
 * the debug dialog; a typed address, kept, becomes the dispatch server the next login goes to (an address without a port is
 * flagged until it has one), and the custom auth server stays.
 */
@RunWith(RobolectricTestRunner::class)
class ServerSwitchTest {
    private val other = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()

    @After
    fun stop() = other.stop()

    @Test
    fun theDebugDialogPointsTheAppAtAnotherServer() {
        val app = RuntimeEnvironment.getApplication() as DriverApp
        // A development server over plain http, kept from an earlier switch.
        val settings = ServerSettings()
        settings.service_server.protocol = "http"
        settings.auth_server.domain = "auth.local:8080" // a custom auth server, kept through the dialog
        ServerSettingsStore.saveSettings(app, settings)
        app.applyServerSettings(settings)
        val activity = startMainActivity(app).get()
        activity.findViewById<View>(R.id.fragment_front_page_button_sign_in).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val corner = activity.findViewById<View>(R.id.debugButton)!!
        corner.performLongClick()
        repeat(5) { corner.performClick() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.debugIcon)!!.visibility)

        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<CheckBox>(R.id.useAuthServerCheckBox)!!.isChecked = false
        val address = dialog.findViewById<EditText>(R.id.serviceServerAddressEditText)!!
        address.setText(other.host)
        assertNotNull(address.error)
        address.setText(other.host + ":" + other.port)
        assertNull(address.error)
        dialog.findViewById<CheckBox>(R.id.retainSettingsCheckBox)!!.isChecked = true
        dialog.findViewById<View>(R.id.confirmButton)!!.performClick()
        assertEquals(other.port, ServerSettingsStore.getSettings(app).service_server.port)
        assertEquals("auth.local:8080", ServerSettingsStore.getSettings(app).auth_server.domain)

        activity.signIn("acme", "driver1", "secret")
        val end = System.currentTimeMillis() + 30_000
        while (!app.sessionManager.hasSession() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(other.requests.contains("/DispatchApp/user/devicelogin"))
    }
}
