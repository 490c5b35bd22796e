package sdk

import android.Manifest
import android.os.Parcel
import app.http2.PaymentAction
import com.torlatro.sdk.core.permission.PermissionModule
import com.torlatro.sdk.core.permission.Prerequisite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBluetoothAdapter
import requirements.RequirementsFragment
import requirements.RequirementsManager

/**
 * The requirements screen's rules: prerequisites survive the fragment's arguments and come back
 * in priority order; a permission answered once is sent to the app's settings next time; a phone
 * without Bluetooth has Bluetooth unmet.
 */
@RunWith(RobolectricTestRunner::class)
class SdkRequirementsTest {

    @Test
    fun prerequisitesSurviveArgumentsAndSortByPriority() {
        val fragment = RequirementsFragment.Builder()
            .addPrerequisite(Prerequisite.SystemFeature.Bluetooth)
            .addPrerequisite(Prerequisite.Permission.Location)
            .addPrerequisite(Prerequisite.Authentication.Elevated(PaymentAction.Refund))
            .addPrerequisite(Prerequisite.SystemFeature.Network)
            .build()
        val parcel = Parcel.obtain()
        parcel.writeBundle(fragment.requireArguments())
        parcel.setDataPosition(0)
        val bundle = parcel.readBundle(javaClass.classLoader)!!
        parcel.recycle()

        val restored = bundle.getParcelableArray(RequirementsFragment.EXTRA_REQUIREMENTS)!!
            .map { it as Prerequisite }.sortedBy { it.priority }
        assertSame(Prerequisite.SystemFeature.Network, restored[0])
        assertEquals(Prerequisite.Authentication.Elevated(PaymentAction.Refund), restored[1])
        assertSame(Prerequisite.Permission.Location, restored[2])
        assertSame(Prerequisite.SystemFeature.Bluetooth, restored[3])
    }

    @Test
    fun permissionCountsAsAnsweredOnlyWhenEveryPartWasAnswered() {
        val manager = RequirementsManager.create(RuntimeEnvironment.getApplication())
        assertFalse(manager.isGranted(Prerequisite.Permission.Location))
        manager.saveResults(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to false))
        assertFalse(manager.isGranted(Prerequisite.Permission.Location))
        manager.saveResults(mapOf(Manifest.permission.ACCESS_COARSE_LOCATION to false))
        assertTrue(manager.isGranted(Prerequisite.Permission.Location))
    }

    @Test
    fun bluetoothIsUnmetOnAPhoneWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val checker = PermissionModule(RuntimeEnvironment.getApplication(), null, null, null, null)
        val unmet = runBlocking { checker.checkApprovedPermissions(listOf(Prerequisite.SystemFeature.Bluetooth)) }
        assertEquals(listOf(Prerequisite.SystemFeature.Bluetooth), unmet)
    }
}
