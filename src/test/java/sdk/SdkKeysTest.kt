package sdk

import context.factory.KeyTag
import context.factory.Keys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * The SDK's shared bindings (Keys): bind makes a new value on each resolve, bindLazy one value,
 * arguments reach the factory by position, and a missing key fails.
 */
class SdkKeysTest {
    class Item(val name: String)

    @Test
    fun bindingsResolveByKeyAndTag() {
        Keys.INSTANCE.binding
            .bind(KeyTag(Item::class.java, "each")) { _, args -> Item(args.getArg(0, String::class.java)) }
            .bindLazy(KeyTag(Item::class.java, "once")) { _, _ -> Item("shared") }

        val first = Keys.INSTANCE.resolve(KeyTag(Item::class.java, "each")) { listOf("a") }
        val second = Keys.INSTANCE.resolve(KeyTag(Item::class.java, "each")) { listOf("b") }
        assertEquals("a", first.name)
        assertEquals("b", second.name)
        assertNotSame(first, second)
        assertSame(
            Keys.INSTANCE.resolve(KeyTag(Item::class.java, "once"), null),
            Keys.INSTANCE.resolve(KeyTag(Item::class.java, "once"), null),
        )
    }

    @Test(expected = IllegalStateException::class)
    fun missingKeyFails() {
        Keys.INSTANCE.resolve(KeyTag(Item::class.java, "missing"), null)
    }
}
