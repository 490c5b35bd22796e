package app.thread

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FoundationDispatcherTest {

    @Test
    fun postedWorkRunsInOrderOnTheDispatcherThread() {
        val dispatcher = Dispatcher.create("test-worker")
        val threads = mutableListOf<String>()
        val order = mutableListOf<Int>()
        val done = CountDownLatch(1)
        dispatcher.post { threads += Thread.currentThread().name; order += 1 }
        dispatcher.post {
            // dispatch on its own thread runs at once, before the next posted task
            dispatcher.dispatch { order += 2 }
            order += 3
        }
        dispatcher.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(threads.single(), threads.single().endsWith("-test-worker"))
        assertEquals(listOf(1, 2, 3), order)
    }

    @Test
    fun cancelDropsTheScheduledTaskOfThatTagOnly() {
        val dispatcher = Dispatcher.create("test-timer")
        val ran = mutableListOf<String>()
        val done = CountDownLatch(1)
        dispatcher.schedule("timeout", 200, TimeUnit.MILLISECONDS) { ran += "timeout" }
        dispatcher.schedule("other", 300, TimeUnit.MILLISECONDS) { ran += "other"; done.countDown() }
        dispatcher.cancel("timeout")
        SystemClock.sleep(400) // Robolectric's clock: advancing it lets the delayed tasks fall due
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("other"), ran)
    }

    @Test
    fun uncaughtExceptionsReachEachAddedHandlerOnce() {
        val handler = CompositeExceptionHandler { Thread.UncaughtExceptionHandler { _, _ -> } }
        val seen = mutableListOf<Throwable>()
        val record = Thread.UncaughtExceptionHandler { _, e -> seen += e }
        handler.addHandler(record)
        handler.addHandler(record)
        val thread = NamedThreadFactory(handler).newThread("boom", false) { throw IllegalStateException("x") }
        thread.start()
        thread.join(5000)
        assertEquals(1, seen.size)
    }
}
