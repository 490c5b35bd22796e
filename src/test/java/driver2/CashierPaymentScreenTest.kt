package driver2

import android.content.Intent
import com.cyridor.driver.app.DriverApp
import com.cyridor.driver.payment.CashierPaymentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * D24 error path: the cashier screen needs the job's payment session and the client's payment;
 * opened without them (no job id, or a job with no session) it closes at once.
 */
@RunWith(RobolectricTestRunner::class)
class CashierPaymentScreenTest {
    @Test
    fun withoutAPaymentSessionTheCashierScreenCloses() {
        val app = RuntimeEnvironment.getApplication() as DriverApp
        val noJob = Robolectric.buildActivity(CashierPaymentActivity::class.java, Intent(app, CashierPaymentActivity::class.java)).create().get()
        assertTrue(noJob.isFinishing)

        val noSession = Robolectric.buildActivity(CashierPaymentActivity::class.java,
            Intent(app, CashierPaymentActivity::class.java).putExtra("job_id", 42L).putExtra("client_id", 1L)).create().get()
        assertTrue(noSession.isFinishing)
    }
}
