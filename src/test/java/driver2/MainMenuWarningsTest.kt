package driver2

import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * D4 main menu: once signed in with the permissions granted, MainActivity shows the main menu; its
 * session card names the driver the server knows, and a lost GPS provider raises the warning row.
 */
@RunWith(RobolectricTestRunner::class)
class MainMenuWarningsTest : SignedInDriverTest() {
    @Test
    fun theMenuShowsTheDriverAndTheLostGpsWarning() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = openMainMenu(app)
        val name = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_session_text_view_name) }
        val warning = { activity.findViewById<TextView>(R.id.fragment_main_menu_item_warning_text_view_message) }
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); name()?.text?.startsWith("driver1") == true && warning() != null }
        assertEquals("driver1 ", name()?.text.toString())
        assertEquals(activity.getString(R.string.warning_reason_lost_gps), warning()?.text.toString())
    }
}
