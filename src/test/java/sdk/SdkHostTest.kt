package sdk

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.Parcel
import androidx.fragment.app.Fragment
import analytics.dispatch.EventTracker2
import app.sdk.info.AppInfo
import auth.AuthClientFactory
import auth.ServiceUrlsSource
import auth.UserConfigStore
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroActivity
import com.torlatro.sdk.ui.TorlatroResult
import com.torlatro.sdk.ui.TorlatroResultKt
import config.DevModeSettings
import config.InitConfig
import context.factory.Keys
import core.ZettleSdk
import lifecycle.ServiceContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import torlatro.TorlatroAuthConfig
import torlatro.TorlatroConfigBuilder
import torlatro.TorlatroLauncher
import torlatro.TorlatroOptions

/**
 * S1: the app starts the SDK with its features; an action opens the SDK screen host, which
 * ends with a result for the caller.
 */
@RunWith(RobolectricTestRunner::class)
class SdkHostTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    class ShowAction(private val feature: String) : Information {
        override fun getFeatureId() = feature
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(feature)

        companion object {
            @JvmField
            val CREATOR = object : android.os.Parcelable.Creator<ShowAction> {
                override fun createFromParcel(source: Parcel) = ShowAction(source.readString()!!)
                override fun newArray(size: Int) = arrayOfNulls<ShowAction>(size)
            }
        }
    }

    private object Feature : FeatureConf {
        override val ID = "TestFeature"
        override fun setup(lifecycle: ServiceContainer) = Unit
        override fun internalInit(
            context: Context, serviceUrls: ServiceUrlsSource, userConfig: UserConfigStore,
            authClientFactory: AuthClientFactory, locationProvider: LocationInfo, eventTracker: EventTracker2,
            appInfo: AppInfo, sandbox: Boolean, preview: Boolean, featureFlags: InitConfig, binding: Keys.Binding,
        ) = Unit
        override fun screen(action: com.torlatro.sdk.features.Action) = Fragment()
        override fun requirements(action: com.torlatro.sdk.features.Action) = emptyList<Prerequisite>()
        override fun stop() = Unit
        override fun start() = Unit
    }

    @Test
    fun startRegistersFeaturesAndAnUnknownFeatureEndsTheHostCancelled() {
        val options = TorlatroOptions().apply { enabled = true }
        val builder = TorlatroConfigBuilder.create(context, TorlatroAuthConfig().apply { clientId = "driver" }, options)
        TorlatroLauncher.start(builder.addFeature(Feature))
        assertSame(Feature, ZettleSdk.features()["TestFeature"])
        assertTrue(DevModeSettings.devModeEnabled)

        val intent = ActionUtils.show(ShowAction("NoSuchFeature"), context)
        val controller = Robolectric.buildActivity(TorlatroActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()

        val activity = controller.get()
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_CANCELED, shadow.resultCode)
        assertSame(TorlatroResult.Cancelled.CANCELLED, TorlatroResultKt.torlatroResult(shadow.resultIntent))
        DevModeSettings.devModeEnabled = false
    }
}
