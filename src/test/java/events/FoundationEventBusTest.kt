package events

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationEventBusTest {

    @Test
    fun subscribersGetTheEventsOfTheirTypeUntilTheyUnsubscribe() = runBlocking {
        val bus = EventSubscriberManager()
        val numbers = bus.subscribe(Int::class)
        val anything = bus.subscribe(Any::class)

        bus.onEvent(Event(7, managed = true))
        bus.onEvent(Event("text", managed = false))

        assertEquals(Event(7, true), numbers.events().tryReceive().getOrNull())
        assertNull(numbers.events().tryReceive().getOrNull())
        assertEquals(Event(7, true), anything.events().tryReceive().getOrNull())
        assertEquals(Event("text", false), anything.events().tryReceive().getOrNull())

        numbers.unsubscribe()
        bus.onEvent(Event(8, managed = false))
        assertTrue(numbers.events().isClosedForReceive)
    }
}
