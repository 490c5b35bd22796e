package app.ralnenia

import app.command.Command
import app.protocol.ServiceState
import net.renvatec.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaximeterAm32ProtocolTest {

    @Test
    fun commandsParseFromTheirTextAndRejectBadArguments() {
        val read = Command.parse("REG READ U8 K")
        assertTrue(read is Command.RegCommand.RegReadCommand)
        assertEquals("REG READ U8 K", read.toString())
        assertEquals(read, Command.parse("REG  READ U8   K"))
        // a value out of range for its type, a bad time, an unknown command
        assertNull(Command.parse("REG WRITE K U8 300"))
        assertNull(Command.parse("TIME SET soon"))
        assertNull(Command.parse("HELLO"))
        assertSame(Command.TimeCommand.get, Command.parse("TIME GET"))
        // an unusable register type throws rather than parsing to null
        try {
            Command.parse("REG READ BLOB K")
            throw AssertionError("BLOB registers are not readable")
        } catch (expected: IllegalArgumentException) {
        }
        val meta = Command.parse("META REGISTER_GET K") as Command.MetaCommand
        assertEquals(listOf(read), meta.toCommands().toList())
    }

    @Test
    fun queueSendsOnInputOnlyAndReadsTheServiceStateRegister() {
        val queue = MeterCommandQueue()
        assertEquals("REG READ U8 K", queue.pushAndPoll(Command.parse("META REGISTER_GET K")).toString())
        assertNull(queue.pollNext())
        // the answer to the register read sets the service state: code 1 is HIRED
        assertTrue(queue.parseResponse("= OK 1") is Response.AnswerResponse.RegAnswer)
        assertEquals(ServiceState.HIRED, queue.serviceState)
        // an echo waits for the prompt: nothing goes out until the meter is back at INPUT
        assertNull(queue.pushAndPoll(Command.EchoCommand("ping")))
        assertSame(Response.PROMPT_RESPONSE, queue.parseResponse(">"))
        assertEquals("ECHO ping", queue.pollNext().toString())
        val echo = queue.parseResponse("= OK ping") as Response.AnswerResponse.EchoAnswer
        assertEquals(listOf("ping"), echo.values.toList())
        // a file-await notice out of turn is an error: its stack is dropped
        queue.parseResponse(">")
        queue.push(Command.NotificationCommand.awaitFile)
        assertNull(queue.pollNext())
        assertEquals("REG READ U8 K", queue.pushAndPoll(Command.parse("REG READ U8 K")).toString())
    }

    @Test
    fun hiredTripIsMeasuredFromTheFirstAmountToTheLastOneWhileFree() {
        val queue = MeterCommandQueue()
        queue.parseResponse("! 1000 1000 SERVICE STATE HIRED")
        queue.parseResponse("! 2000 1000 SERVICE AMOUNT 2 - 1 - 0 -")
        queue.parseResponse("! 61999 1250 SERVICE AMOUNT 2 - 1 - 90 -")
        assertEquals(ServiceState.HIRED, queue.serviceState)
        assertEquals(250, queue.travelDistance)
        assertEquals(90, queue.fare)
        assertFalse(queue.hasTrip())
        queue.parseResponse("! 70000 1300 SERVICE STATE FREE")
        queue.parseResponse("! 71000 1300 SERVICE AMOUNT 2 - 1 - 95 -")
        assertTrue(queue.hasTrip())
        assertEquals(300, queue.travelDistance)
        assertEquals(69000L, queue.travelTime)
        assertEquals(95, queue.fare)
        queue.resetIfFree()
        assertFalse(queue.hasTrip())
        assertEquals(0, queue.fare)
    }

    @Test
    fun malformedMeterLinesParseToNothing() {
        val queue = MeterCommandQueue()
        assertNull(queue.parseResponse(""))
        assertNull(queue.parseResponse("? what"))
        assertNull(queue.parseResponse("! soon 10 SERVICE STATE FREE"))
        assertNull(queue.parseResponse("! 1 10 SERVICE STATE PARKED"))
        assertNull(queue.parseResponse("! 1 10 SERVICE AMOUNT 1 - x - 3 -"))
        // lines that are not line openers are dropped
        assertNull(queue.parseResponse("OK 1"))
        val log = queue.parseResponse("! 1 10 LOG ADD 0 3 x1F") as Response.EventResponse.LogEvent
        assertEquals(31, log.delta)
    }
}
