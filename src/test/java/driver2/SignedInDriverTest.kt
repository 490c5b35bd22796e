package driver2

import android.os.Looper
import app.screens.MainMenuFragment
import com.cyridor.dispatch.x.R
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.payment.CashierPaymentActivity
import com.cyridor.driver.payment.PaymentChoices
import com.cyridor.driver.payment.card.CardInHandActivity
import com.cyridor.driver.settings.ServerSettings
import json.JsonObject2
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.dispatch.DispatchServerStandIn

/**
 * Before each test a driver signs in on the sign-in screen (D2), through the auth server's node list, to the dispatch stand-in;
 * then leaves MainActivity (the tests open it again, or start from the screen they test).
 */
abstract class SignedInDriverTest {
    protected lateinit var server: DispatchServerStandIn
    protected lateinit var app: DriverApp

    @Before
    fun signIn() {
        server = DispatchServerStandIn().addAccount("acme", "driver1", "secret").start()
        prepare(server)
        app = RuntimeEnvironment.getApplication() as DriverApp
        app.applyServerSettings(ServerSettings("http", server.host + ":" + server.port))
        val screen = startMainActivity(app)
        screen.get().signIn("acme", "driver1", "secret")
        await { screen.get().supportFragmentManager.findFragmentByTag("ROOT") is MainMenuFragment }
        assertTrue(app.sessionManager.hasSession())
        screen.pause().stop().destroy()
    }

    /** Sets what the server holds before the driver signs in (company settings, driver data). */
    protected open fun prepare(server: DispatchServerStandIn) {}

    /** Car 12 to drive, and the card (payment type 5) offered with the SDK as its processor. */
    protected fun offerCardPayments(server: DispatchServerStandIn) {
        server.addVehicle(12, "12", "Car 12")
        server.shiftStart.merge(JsonObject2("""{"payment_options":{"currency":"USD","types":{"5":{"choice":true,"extra":"{\"processor\":\"torlatro\"}"}}},"app_config":{"quanetro":{"tariff_options":{"amount_unit":1}}}}"""))
    }

    /**
     * D24 to S3 (after [offerCardPayments]): a finished job of 25.00 (JobController.completeJob) opens the cashier; the driver takes
     * the fare to the payments and chooses the card: the card-in-hand screen, which starts the SDK's payment screen.
     */
    protected fun aFinishedJobPaidByCard(): org.robolectric.android.controller.ActivityController<CardInHandActivity> {
        val jobs = app.driverManager
        jobs.startInspection(12, System.currentTimeMillis() + 8 * 3600_000L, null)
        await { jobs.driverState == 1 }
        val id = server.addJob("Main Street 1", "Central Station")
        synchronized(server) { server.getJob(id).put("payment_type", 5).getObject("details").put("price", 25.0) }
        jobs.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }
        jobs.completeJob(null, id, true)
        val cashier = Robolectric.buildActivity(CashierPaymentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        for (choice in listOf(cashier.getString(R.string.Next), cashier.getString(R.string.Add_payment), PaymentChoices.getTypeTitle(app, 5), cashier.getString(android.R.string.ok)))
            cashier.tap(choice)
        return Robolectric.buildActivity(CardInHandActivity::class.java, shadowOf(cashier).nextStartedActivityForResult.intent).setup()
    }

    @After
    fun stopServer() = server.stop()

    protected fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
