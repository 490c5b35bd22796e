package driver2

import app.template.TemplateEngine
import bus.BusLineDetails
import cache.TimedCache
import com.cyridor.common.data.payment.receipt.TransactionLegal
import com.cyridor.driver.payment.PaymentChoices
import json.JsonObject2
import model.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import queue.TaskQueue
import schedule.BusBookings
import util.FareQuoteHelper

@RunWith(RobolectricTestRunner::class)
class Driver2RulesTest {

    private class Sent(type: Int, val log: MutableList<String>, val name: String, val sendable: Boolean = true) : TaskQueue.Task(type, 1) {
        override fun execute(): Boolean {
            log.add(name)
            return sendable
        }
    }

    @Test
    fun jobRequestsGoOutOneAtATimeAndRetryAtTheHead() {
        val log = mutableListOf<String>()
        val queue = TaskQueue()
        val first = Sent(1, log, "status")
        val second = Sent(4, log, "persist")
        queue.enqueue(first)
        queue.enqueue(second)
        assertEquals(listOf("status"), log)
        assertEquals(TaskQueue.ACTIVE, queue.currentState)

        // a failure keeps the task at the head; processing again re-sends it
        queue.updateState(first, TaskQueue.RETRYING)
        assertEquals(1, queue.retryCount)
        queue.process()
        assertEquals(listOf("status", "status"), log)

        // its answer completes it and the next request goes out, with a fresh retry count
        first.markAs(TaskQueue.COMPLETED)
        assertEquals(listOf("status", "status", "persist"), log)
        assertEquals(0, queue.retryCount)
        second.markAs(TaskQueue.COMPLETED)
        assertTrue(queue.tasks.isEmpty())
        assertEquals(TaskQueue.COMPLETED, queue.lastState)
    }

    @Test
    fun aTaskThatCannotBeSentWaitsPending() {
        val log = mutableListOf<String>()
        val queue = TaskQueue()
        val task = Sent(1, log, "assign", sendable = false)
        queue.enqueue(task)
        assertEquals(TaskQueue.PENDING, task.state)
        queue.process()
        assertEquals(listOf("assign", "assign"), log)
    }

    @Test
    fun fareComponentSplitsVatAndDiscountFromTheGrossCost() {
        val vat = TransactionLegal.Tax().apply { id = "vat"; rate = 24_000 } // 24 %
        // 12.40 gross at 24 % VAT: 10.00 net, 2.40 VAT; a 10 % discount comes off the net
        val comp = PaymentChoices.buildFareComponent(12_400, 10.0, listOf(vat))
        assertEquals(10_000, comp.sub)
        assertEquals(1_000, comp.dis)
        assertEquals(2_160, comp.vat)
        assertEquals(11_160, comp.tot)
        assertEquals(24_000, comp.vat_rate)
        assertEquals(listOf("vat"), comp.tax)

        val untaxed = PaymentChoices.buildFareComponent(5_000, 0.0, emptyList())
        assertEquals(5_000, untaxed.sub)
        assertEquals(0, untaxed.vat)
        assertEquals(5_000, untaxed.tot)
    }

    @Test
    fun bookingExtrasNameTheQuoteAndEachClientsPaymentInstructions() {
        val job = Job(JsonObject2("""{"id":7,"details":{"price":15.5},"extras":{
            "fare":{"type":1,"price":22.0},
            "clients":[{"client_id":1,"name":"A","pay_info":{"client_id":1,"instructions":[{"type":32}]}},{"client_id":2,"name":"B"}]}}"""))
        assertEquals(22.0f, FareQuoteHelper.getFlatPrice(job), 0f)
        assertEquals(2, FareQuoteHelper.getClients(job).size)
        assertEquals(1, FareQuoteHelper.getClientPaymentInfo(job, 1).instructions.size)
        assertNull(FareQuoteHelper.getClientPaymentInfo(job, 3))
        assertFalse(job.isMetered)

        val street = Job(JsonObject2("""{"id":8,"details":{"price":15.5}}"""))
        assertEquals(15.5f, FareQuoteHelper.getFlatPrice(street), 0f)
        assertTrue(street.isMetered)
    }

    @Test
    fun receiptTemplateFillsKeysAndLeavesUnknownOnesEmpty() {
        val out = TemplateEngine.create().compile("Total {{ total }} {{currency}}!{{missing}}").render { key ->
            when (key) {
                "total" -> "12.50"
                "currency" -> "EUR"
                else -> throw IllegalStateException(key)
            }
        }
        assertEquals("Total 12.50 EUR!", out)
    }

    @Test
    fun serverLookupsAreRetriedAtMostThreeTimes() {
        val cache = TimedCache<Int, String>()
        cache.registerAttempt(5)
        assertTrue(cache.isPending(5))
        cache.registerAttempt(5)
        cache.registerAttempt(5)
        assertTrue(cache.isExhausted(5))
        cache.put(5, "line")
        assertEquals("line", cache.get(5))
        assertFalse(cache.isPending(5))
        assertFalse(cache.isExhausted(5))
    }

    @Test
    fun busRunStopsCountTheirBookingsAndTakeTheLinesNames() {
        val bookings = BusBookings(3)
        bookings.parse(JsonObject2("""{"ts":1000,"location":{"line_id":9,"stop_id":1},
            "bookings":[{"id":11,"count":2,"place":{"name":"Main St","number":"4"}},{"id":12,"count":1}],
            "stops":[{"seq":0,"time":60000,"in":[11,12]},{"seq":1,"time":120000,"out":[11]}]}"""))
        assertEquals(9, bookings.pickup.lineId)
        assertEquals(3, bookings.runs[0].inCount)
        assertEquals(2, bookings.runs[1].outCount)
        assertEquals("Main St", bookings.bookingsById[11L]!!.place.name)

        bookings.applyLineDetails(BusLineDetails(JsonObject2("""{"id":9,"name":"9X",
            "stops":[{"index":0,"number":"A1","name":"Depot"},{"index":1,"number":"A2","name":"Square"}]}""")))
        assertEquals("Square", bookings.runs[1].content.secondary)
        assertEquals("A1", bookings.runs[0].jobInfo.stopCode)
    }
}
