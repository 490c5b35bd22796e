package app.logging

import app.config.TokenRedactor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationLoggerTest {

    private class Recorder : Logger2.Sink {
        val lines = mutableListOf<String>()
        override fun log(level: Logger2.Level, tag: String, message: String, throwable: Throwable?) {
            lines += "$level $tag $message"
        }
    }

    @Test
    fun childrenInheritEnabledFlagAndSinkUntilTheySetTheirOwn() {
        val recorder = Recorder()
        val parent = Logger2.create("Reader").apply { setSink(recorder) }
        val child = parent.get("Scan")

        child.d("found")
        parent.setEnabled(false)
        child.info("hidden")
        child.setEnabled(true)
        child.warning("own flag")
        child.error(null, null)

        assertEquals(listOf("DEBUG Reader:Scan found", "WARN Reader:Scan own flag"), recorder.lines)
    }

    @Test
    fun aLoggerWithoutParentOrFlagStaysSilent() {
        val recorder = Recorder()
        val orphan = TaggedLogger("Orphan", null) { tag, parent -> TaggedLogger(tag, parent) { t, _ -> Logger2.create(t) } }
        orphan.setSink(recorder)
        orphan.error("dropped", IllegalStateException())
        assertEquals(emptyList<String>(), recorder.lines)
    }

    @Test
    fun tokensAreMaskedToTheirEnds() {
        assertEquals("ab..ef", TokenRedactor.mask("abcdef"))
        assertEquals("null", TokenRedactor.mask(" "))
        assertEquals("null", TokenRedactor.mask(null))
    }
}
