package driver2

import android.location.LocationManager
import android.provider.Settings
import android.os.Looper
import java.time.Duration
import android.widget.TextView
import app.screens.MainMenuFragment
import app.screens.PermissionsFragment
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D4 main menu: once signed in with the permissions granted, MainActivity shows the main menu; its
 * session card names the driver the server knows, and a lost GPS provider raises the warning row.
 */
@RunWith(RobolectricTestRunner::class)
class MainMenuWarningsTest : SignedInDriverTest() {
    @Test
    fun theMenuShowsTheDriverAndTheLostGpsWarning() {
        shadowOf(app).grantPermissions(*PermissionsFragment.REQUIRED_PERMISSIONS)
        // The device id shown under the menu is made from ANDROID_ID, which every device has.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        app.zoneButtonManager.setSeen(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val name = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_session_text_view_name) }
        val warning = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_warning_text_view_message) }
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); name()?.text?.startsWith("driver1") == true && warning() != null }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("ROOT") is MainMenuFragment)
        assertEquals("driver1 ", name()?.text.toString())
        assertEquals(activity.getString(R.string.warning_reason_lost_gps), warning()?.text.toString())
    }
}
