package driver2

import com.cyridor.common.data.geo.Location
import com.cyridor.common.data.job.JobFinish
import com.cyridor.common.data.job.fare.Fare
import com.cyridor.common.data.job.fare.FareComponent
import com.cyridor.common.data.job.fare.FareReceipt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** D24 rule: a finished job's receipt goes into the receipt history once. */
@RunWith(RobolectricTestRunner::class)
class JobFinishReceiptTest : SignedInDriverTest() {
    @Test
    fun aFinishedJobsReceiptIsListedOnce() {
        val id = server.addJob("Airport", "Station")
        app.driverManager.scheduleUpdate()
        await { app.dispatchManager.getJobById(id) != null }

        val fare = Fare().apply { comps.add(FareComponent().apply { this.id = "fare"; sub = 1250; tot = 1250 }) }
        app.driverManager.finishJob(JobFinish().apply { job_id = id; this.fare = fare; location = Location() },
            FareReceipt().apply { job_id = id; this.fare = fare })
        await { app.terminalManager.receipts.isNotEmpty() }
        assertEquals(listOf(id.toString()), app.terminalManager.receipts.map { it.id })
        await { server.getJob(id).optInt("status") == 64 }
        assertEquals(64, server.getJob(id).optInt("status"))
    }
}
