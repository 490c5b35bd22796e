package json

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoundationJsonTest {

    @Test
    fun writesAndReadsBackNestedValues() {
        val json = JsonObject2()
            .put("id", 7)
            .putLong("ts", 1_700_000_000_000L)
            .putString("name", "Ann \"A\"")
            .putBoolean("ok", true)
            .put("leg", JsonObject2().putDouble("dist", 2.5))
            .put("ids", JsonArray2(listOf(1, 2, 3)))

        val text = json.toString()
        assertEquals("{\"id\":7,\"ts\":1700000000000,\"name\":\"Ann \\\"A\\\"\",\"ok\":true,\"leg\":{\"dist\":2.5},\"ids\":[1,2,3]}", text)

        val back = JsonObject2(text)
        assertEquals(7, back.getInt("id"))
        assertEquals(1_700_000_000_000L, back.getLong("ts"))
        assertEquals("Ann \"A\"", back.getString("name"))
        assertTrue(back.getBoolean("ok"))
        assertEquals(2.5, back.getObject("leg").getDouble("dist"), 0.0)
        assertEquals(3, back.getArray("ids").getInt(2))
    }

    @Test
    fun getOnMissingKeyOrWrongTypeThrowsWhileOptFallsBack() {
        val json = JsonObject2("{\"a\":\"x\",\"n\":null,\"num\":\"12\"}")
        for (read in listOf<() -> Any?>({ json.getString("missing") }, { json.getInt("a") }, { json.getObject("a") },
            { json.getString("n") }, { JsonArray2().get(0) })) {
            try {
                read()
                fail("expected JsonException")
            } catch (expected: JsonException) {
            }
        }
        assertEquals(12, json.getInt("num"))
        assertEquals(5, json.optInt("missing", 5))
        assertEquals("d", json.optString("n", "d"))
        assertNull(json.optObject("a"))
        assertTrue(json.isNull("n") && json.isNull("missing"))
        assertFalse(json.isNull("a"))
        assertTrue(json.has("n"))
    }

    @Test
    fun malformedTextThrows() {
        for (text in listOf("{\"a\":", "[1,2]", "")) {
            try {
                JsonObject2(text)
                fail("expected JsonException for $text")
            } catch (expected: JsonException) {
            }
        }
    }

    @Test
    fun nullValuesAreWrittenAndPutOptSkipsThem() {
        val json = JsonObject2().put("gps", null).putOpt("skip", null)
        assertEquals("{\"gps\":null}", json.toString())
    }
}
