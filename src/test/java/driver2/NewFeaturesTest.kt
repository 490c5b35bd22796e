package driver2

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import jobs.ZoneButtonManager
import app.screens.NewFeaturesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * D16 what's new: the pages step with Next; the last page offers Done, which marks them seen.
 */
@RunWith(RobolectricTestRunner::class)
class NewFeaturesTest {
    @Test
    fun nextStepsThroughThePagesAndDoneMarksThemSeen() {
        val app = RuntimeEnvironment.getApplication() as DriverApp
        val features = app.zoneButtonManager
        features.addFeature(ZoneButtonManager.Feature(R.string.Total, R.drawable.feature_zones, R.string.android_news_21))
        assertEquals(2, features.pages.size)
        assertFalse(features.isNewFeaturesShown)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, NewFeaturesFragment.newInstance()).addToBackStack("new").commit()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<NewFeaturesFragment>().single()
        fragment.updateNavigation()
        val root = fragment.requireView()
        val title = root.findViewById<TextView>(R.id.fragment_new_features_text_view_title)
        val action = root.findViewById<Button>(R.id.fragment_new_features_done_button)
        val skip = root.findViewById<Button>(R.id.fragment_new_features_skip_button)
        assertEquals(activity.getString(R.string.Zone_button), title.text.toString())
        assertEquals(activity.getString(R.string.Next), action.text.toString())
        assertEquals(View.VISIBLE, skip.visibility)

        action.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fragment.updateNavigation()
        assertEquals(activity.getString(R.string.Total), title.text.toString())
        assertEquals(activity.getString(R.string.Done), action.text.toString())
        assertEquals(View.GONE, skip.visibility)

        action.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(features.isNewFeaturesShown)
        assertTrue(activity.supportFragmentManager.fragments.none { it is NewFeaturesFragment })
    }
}
