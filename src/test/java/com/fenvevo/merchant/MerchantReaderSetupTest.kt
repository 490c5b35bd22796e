package com.fenvevo.merchant

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import audioreader.AudioReader
import com.fenvevo.merchant.Models.ProductsModel
import com.fenvevo.merchant.Models.UserModel
import com.fenvevo.merchant.Models.VatRate
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails
import com.fenvevo.merchant.Network.rpcManager
import com.fenvevo.merchant.api.SumUpState
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment
import com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment
import com.fenvevo.merchant.ui.Fragments.PinPlusVolumeFragment
import com.fenvevo.readerlib.CardReaderManager
import com.fenvevo.readerlib.model.ConnectionMode
import com.fenvevo.readerlib.model.ReaderType
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.merchant.MerchantRpcStandIn
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class MerchantReaderSetupTest {

    private lateinit var server: MerchantRpcStandIn

    @Before
    fun setUp() {
        server = MerchantRpcStandIn()
        SumUpState.init(RuntimeEnvironment.getApplication())
        CoreState.setApiBaseUrl(server.baseUrl())
        server.addMerchant("m@example.com", "pw")
        signIn("m@example.com", "pw")
    }

    @After
    fun tearDown() {
        AudioReader.unplug()
        rpcManager.reset()
        CoreState.reset()
        server.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun PinPlusSetupActivity.step() = supportFragmentManager.findFragmentById(R.id.setup_container)

    private fun PinPlusSetupActivity.pressButton(index: Int) {
        (step()!!.requireView().findViewById<android.view.ViewGroup>(R.id.container_buttons).getChildAt(index) as Button).performClick()
    }

    private fun startWizard(): PinPlusSetupActivity {
        val intent = PinPlusSetupActivity.createIntent(RuntimeEnvironment.getApplication(), ReaderType.PINPLUS_GMX, ConnectionMode.CABLE)
        return Robolectric.buildActivity(PinPlusSetupActivity::class.java, intent).setup().get()
    }

    @Test
    fun wizardFindsTheReaderOnTheAudioJackAndFinishes() {
        AudioReader.plugIn("DATECS EMV PINPAD", "2.1", "PP-0042", 80)
        val wizard = startWizard()
        assertTrue(wizard.step() is PinPlusVolumeFragment)
        wizard.pressButton(0)
        waitFor { wizard.step() is PinPlusConnectionSuccessFragment }
        assertTrue(wizard.step() is PinPlusConnectionSuccessFragment)
        assertEquals(ReaderType.PINPLUS_GMX, CoreState.getReaderType())
        assertEquals(ConnectionMode.CABLE, CoreState.getConnectionMode())
        wizard.pressButton(0)
        assertTrue(wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
    }

    @Test
    fun wizardAsksForVolumeFirstThenShowsTheErrorStep() {
        CoreState.Instance().get(UserModel::class.java).userVisibleSupportPhoneNumber = "+49 30 1234"
        val wizard = startWizard()
        wizard.pressButton(0)
        waitFor { wizard.step() is PinPlusVolumeFragment && wizard.step()!!.isResumed }
        wizard.pressButton(0)
        waitFor { wizard.step() is PinPlusErrorFragment }
        assertTrue(wizard.step() is PinPlusErrorFragment)
        val text = wizard.step()!!.requireView().findViewById<TextView>(R.id.tv_status).text.toString()
        assertTrue(text, text.contains("+49 30 1234"))
        assertNull(CoreState.getReaderType())
    }

    @Test
    fun detectorRecognisesReaderModelsByTheirIdent() {
        val manager = CardReaderManager.getInstance()
        val context = RuntimeEnvironment.getApplication()
        AudioReader.plugIn("DATECS SCR READER", "1.0", "CS-7", -1)
        val chipSig = manager.detectAudioReader(context)
        assertEquals(ReaderType.CHIPSIG, chipSig.readerType)
        assertEquals("CS-7", chipSig.deviceInfo.serialNumber)
        assertEquals(-1, chipSig.deviceInfo.batteryLevel)
        AudioReader.plugIn("DATECS MSR READER", "1.0", "MS-1", 50)
        assertNull(manager.detectAudioReader(context))
        AudioReader.unplug()
        assertNull(manager.detectAudioReader(context))
    }

    @Test
    fun catalogueShelvesRegisterTheirProductsAndPricesShowVat() {
        val user = CoreState.Instance().get(UserModel::class.java)
        user.setVatRates(listOf(VatRate(1, "standard", BigDecimal("19"))))
        val response = JsonObject2("""{"id":"1","result":[{"id":3,"name":"Drinks","order":1,"products":[
            {"id":10,"title":"Coffee","vat_id":1,"shelf_id":3,"prices":[{"id":5,"net":"2.00","description":"Cup"}]}]}]}""")
        val shelves = rpcEventGetShelfDetails(response).shelves
        assertEquals("Drinks", shelves.single().name)
        assertEquals(listOf(10), shelves.single().productIds)
        val coffee = ProductsModel.Instance().getEntity(10)
        assertEquals("Coffee", coffee.title)
        assertEquals("Cup, €2.38", coffee.getPriceLabel(0, false))
        user.setServerSetting_IncludingVat(false)
        assertEquals("€2.00", coffee.getPriceLabel(0, true))
    }

    @Test
    fun requestsCarryTheMerchantsLocation() {
        val platform = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(platform).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 12f; time = 1_700_000_000_000
        })
        var done = false
        rpcManager.Instance().postAction(rpcActionLog("located"), com.fenvevo.merchant.helpers.RpcEventProgressHelper.Listener<com.fenvevo.merchant.Network.rpcEvents.rpcEvent> { done = true })
        waitFor { done }
        val location = server.logs().single().getJSONObject("location")
        assertEquals(52.52, location.getDouble("lat"), 1e-6)
        assertEquals(13.405, location.getDouble("lon"), 1e-6)
        assertEquals("2023-11-14T22:13:20Z", location.getString("time_stamp"))
    }
}
