package sdk

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.reader.ui.MainFragment
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.ui.TorlatroActivity
import core.ZettleSdk
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import requirements.RequirementsFragment

/**
 * S1 from the program's start: DriverApp's start (TorlatroLauncher) registered and built the
 * card-reader feature, the SDK's process lifecycle (the manifest's initializer) starts it as an activity starts, and the SDK host opened by the app's
 * reader settings checks the requirements first (the payment account is not signed in).
 */
@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    @Test
    fun theStartBuildsTheCardReaderFeatureAndTheHostChecksRequirementsFirst() {
        assertSame(CardReaderFeature, ZettleSdk.features()["CardReaderPayments"])
        CardReaderFeature.container
        // The manifest's process-lifecycle initializer, created as the system creates it at the app's start (Robolectric creates none).
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS).providers
            .any { it.name == androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java.name })
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java)
        val intent = MainFragment.settingsIntent(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup().get()
        // The manifest's process-lifecycle initializer follows the app's activities: started, the SDK's lifecycle started its features.
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val end = System.currentTimeMillis() + 30_000
        while (activity.supportFragmentManager.fragments.none { it is RequirementsFragment } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(activity.supportFragmentManager.fragments.toString(), activity.supportFragmentManager.fragments.any { it is RequirementsFragment })
        assertFalse(activity.isFinishing)
    }
}
