package qrc

import activation.ActivationRepository
import org.robolectric.RuntimeEnvironment
import com.torlatro.android.entities.QrcSettings
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import log.location.Location2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.qrc.QrcServiceStandIn
import telvavo.ActivationFailure
import telvavo.TelvaVoModule
import telvavo.TelvaVoModule.ActivationState

@RunWith(RobolectricTestRunner::class)
class QrcActivationTest {
    private val service = QrcServiceStandIn(onboarded = emptySet(), onboardingPolls = 2)
    private val repository = ActivationRepository.create(RuntimeEnvironment.getApplication(), "qrc-activation-test")

    @After
    fun close() = service.close()

    private fun module(user: com.torlatro.android.entities.UserInfo? = merchant(), location: Location2? = Location2(40.7, -74.0)) =
        TelvaVoModule(QrcPaymentType.PayPal, user, repository, service.client(), object : LocationInfo {
            override val location = location
        })

    @Test
    fun activatingOnboardsTheMerchantAndPollsUntilDone() {
        val states = runBlocking { module().activate().toList() }

        assertSame(ActivationState.ActivatingState, states.first())
        assertEquals(3, states.count { it === ActivationState.ActivatingState })
        assertTrue((states.last() as ActivationState.ActivatedState).isActivated)
        assertTrue(service.isOnboarded("PAYPAL"))
    }

    @Test
    fun activationNeedsALocationAndASignedInMerchant() {
        val noLocation = runBlocking { module(location = null).activate().toList() }
        assertSame(ActivationFailure.NoLocation, (noLocation.last() as ActivationState.FailedState).failure)

        assertEquals(listOf(ActivationState.UnknownState), runBlocking { module(user = null).activate().toList() })
        assertFalse(service.isOnboarded("PAYPAL"))
    }

    @Test
    fun theAccountSettingsTellWhetherQrPaymentsAreActivated() {
        fun check(user: com.torlatro.android.entities.UserInfo) = runBlocking { module(user).checkActivation().toList() }.last()

        assertSame(ActivationState.FeatureDisabledState, check(merchant(features = emptySet())))
        assertSame(ActivationState.NotActivatedState, check(merchant(payPal = QrcSettings(true, false))))
        assertTrue((check(merchant(payPal = QrcSettings(true, true))) as ActivationState.ActivatedState).isActivated)

        // The merchant switches QR payments off; the account still has them activated.
        assertFalse((module().resolveState(false) as ActivationState.ActivatedState).isActivated)
        assertFalse((check(merchant(payPal = QrcSettings(true, true))) as ActivationState.ActivatedState).isActivated)
    }
}
