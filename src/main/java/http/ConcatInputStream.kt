package http

import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Collections

class ConcatInputStream(
    private var proxy: SequenceInputStream = SequenceInputStream(Collections.emptyEnumeration<InputStream>()),
) :
    InputStream() {
    private val streams: MutableList<InputStream> = mutableListOf()

    fun append(inputStream: InputStream, length: Long) {
        streams.add(inputStream)
        // The total comes from the declared lengths, not from the bytes read, and reads never
        // lower it.
        this.length += length
        // Replaces the proxy with a new sequence over every stream appended so far, starting again
        // from the first one.
        this.proxy = SequenceInputStream(Collections.enumeration(streams))
    }

    var length: Long = 0

    /**
     * Returns an estimate of the number of bytes that can be read (or skipped over) from this input stream without blocking.
     */
    override fun available(): Int {
        return proxy.available()
    }

    /**
     * Closes this input stream and releases any system resources associated with the stream.
     */
    override fun close() {
        // Closing the sequence also closes the streams it has not reached yet.
        proxy.close()
    }

    /**
     * Marks the current position in this input stream.
     */
    override fun mark(readlimit: Int) {
        // SequenceInputStream does not support mark, so this does nothing and reset() throws
        // IOException.
        proxy.mark(readlimit)
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     */
    override fun markSupported(): Boolean {
        return proxy.markSupported()
    }

    /**
     * Reads the next byte of data from this input stream.
     */
    override fun read(): Int {
        return proxy.read()
    }

    /**
     * Repositions this stream to the position at the time the mark method was last called on this input stream.
     */
    override fun reset() {
        proxy.reset()
    }

    /**
     * Skips over and discards n bytes of data from this input stream.
     */
    override fun skip(n: Long): Long {
        return proxy.skip(n)
    }

    /**
     * Reads up to b.length bytes of data from this input stream into an array of bytes.
     */
    override fun read(b: ByteArray): Int {
        return proxy.read(b)
    }

    /**
     * Reads up to len bytes of data from this input stream into an array of bytes.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return proxy.read(b, off, len)
    }

}
