/*
 * Wraps an InputStream and calls spyFn before each of the three read variants hands off to the
 * source, even when that read then returns -1 at end of stream. available, skip, close, mark,
 * reset and markSupported pass straight through without calling spyFn. mark and reset keep the
 * @Synchronized that InputStream declares.
 */
package app.util

import java.io.InputStream

class SpyInputStream(private val source: InputStream, private val spyFn: () -> Unit) : InputStream() {

    override fun available(): Int {
        return source.available()
    }

    override fun close() {
        source.close()
    }

    @Synchronized
    override fun mark(readlimit: Int) {
        source.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return source.markSupported()
    }

    override fun read(): Int {
        spyFn()
        return source.read()
    }

    @Synchronized
    override fun reset() {
        source.reset()
    }

    override fun skip(n: Long): Long {
        return source.skip(n)
    }

    override fun read(b: ByteArray): Int {
        spyFn()
        return source.read(b)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        spyFn()
        return source.read(b, off, len)
    }

}
