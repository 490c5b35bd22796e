package driver2

import android.preference.ListPreference
import android.preference.PreferenceManager
import com.cyridor.dispatch.activity.MainPreferenceActivity
import com.cyridor.dispatch.x.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * D15 settings: the main menu's Settings button opens the settings screen, and a unit system
 * chosen there is stored under the key the session restores units from; an external meter chosen
 * there replaces the in-app meter's mode row with the meter's device row.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : SignedInDriverTest() {
    @Test
    fun settingsOpenFromTheMenuAndStoreAChoice() {
        val main = openMainMenu(app)
        main.tapMenuItem(R.string.Settings)
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainPreferenceActivity::class.java.name, started.intent.component!!.className)

        val settings = Robolectric.buildActivity(MainPreferenceActivity::class.java, started.intent).setup().get()
        @Suppress("DEPRECATION")
        val units = settings.findPreference(settings.getString(R.string.pref_main_key_units)) as ListPreference
        units.value = "IMPERIAL"
        await { units.summary == "Imperial" }
        assertEquals("IMPERIAL", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_main_key_units", null))
        assertEquals("Imperial", units.summary)

        assertEquals("GPS", settings.findPreference("inapp_mode").summary)
        (settings.findPreference(settings.getString(R.string.pref_main_key_quanetro)) as ListPreference).value = "centrodyne_s600"
        assertEquals(null, settings.findPreference("inapp_mode"))
        assertEquals("Taximeter device", settings.findPreference(settings.getString(R.string.pref_main_key_quanetro_device_address)).title)
    }
}
