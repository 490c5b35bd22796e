/*
 * Ring buffer of byte chunks that several readers consume independently, each through its own
 * cursor. write stores a chunk at tail, drops slots every cursor has passed and grows the array
 * before tail can meet head. read returns the chunk at a cursor, or waits on the write lock's
 * condition until a write, close, error or cursor removal signals it.
 */
package bluetooth

import io.DataChunk
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.min

@Suppress("UNCHECKED_CAST")
class BlockingChunkBuffer(private val fromHead: Boolean = false, private val capacity: Int = 10) : StreamBuffer {
    private var head = 0
    private var tail = 0
    /**
     * closed and error are volatile because read tests them outside the lock.
     */
    @Volatile
    private var closed = false
    @Volatile
    private var error: Throwable? = null
    private val lock = ReentrantReadWriteLock()
    private val dataAvailable = lock.writeLock().newCondition()
    private var chunks = arrayOfNulls<DataChunk>(capacity)
    private val cursors = mutableListOf<BufferCursor>()

    /**
     * Counts free slots from tail forward to head, tail included: with 10 slots, head 0 and tail 9
     * this gives 10 - 9 + 0 = 1.
     */
    private val size: Int
        get() = if (tail >= head) chunks.size - tail + head else head - tail

    private fun nextIndex(position: Int): Int =
            when {
                head <= tail -> min(position + 1, tail)
                else -> (position + 1) % chunks.size
            }

    // drops the chunks that every open cursor has already passed
    private fun trimConsumed() {
        when {
            cursors.isNotEmpty() -> {
                // Finds the cursor nearest head going forward: with 10 slots and head 8, positions
                // 9 and 1 are 1 and 3 ahead, so head moves to 9.
                cursors.minByOrNull { (it.position - head + chunks.size) % chunks.size }?.let { min ->
                    when {
                        head <= min.position -> chunks.fill(null, head, min.position)
                        else -> {
                            chunks.fill(null, head)
                            chunks.fill(null, 0, min.position)
                        }
                    }
                    head = min.position
                }
            }
            else -> {
                // With no cursor left, everything is dropped and the starting capacity is
                // restored.
                chunks = arrayOfNulls(capacity)
                head = 0
                tail = 0
            }
        }
    }

    /**
     * Moves the retained slots to the front of a new array: head 5 and tail 4 of 10 copies 5..9
     * then 0..4, and tail becomes 9.
     */
    private fun resize(newSize: Int) {
        val array = arrayOfNulls<DataChunk>(newSize)
        when {
            head <= tail -> {
                System.arraycopy(chunks, head, array, 0, tail - head + 1)
                tail -= head
            }
            else -> {
                System.arraycopy(chunks, head, array, 0, chunks.size - head)
                System.arraycopy(chunks, 0, array, chunks.size - head, head)
                tail += chunks.size - head
            }
        }
        cursors.forEach {
            it.position -= head
        }
        chunks = array
        head = 0
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        if (length == 0) {
            return
        }
        val chunk = DataChunk.of(bytes.copyOfRange(offset, offset + length))
        lock.writeLock().withLock {
            if (cursors.isEmpty()) {
                return // nobody is reading, the data is dropped
            }
            chunks[tail] = chunk
            trimConsumed()
            // One free slot means the next tail step would reach head and look empty, so the array
            // first grows by half, from 10 to 15.
            if (size == 1) {
                resize(chunks.size + chunks.size / 2)
            }
            tail = (tail + 1) % chunks.size
            dataAvailable.signalAll()
        }
    }

    override fun read(cursor: CursorHandle): DataChunk? {
        while (!closed) {
            error?.let { throw IOException("Can't reader data", it) }
            // Only the tail is noted here, since a read lock cannot be upgraded to the write lock
            // that the condition needs.
            val observedTail = lock.readLock().withLock {
                val current = cursors.firstOrNull { it === cursor } ?: return null
                val actualChunks = chunks
                val position = current.position
                actualChunks[position]?.let {
                    current.position = nextIndex(position)
                    return it
                }
                tail
            }
            lock.writeLock().withLock {
                // wait only if nothing was written since the check above
                if (observedTail == tail && !closed && error == null && cursors.any { it === cursor }) {
                    dataAvailable.await()
                }
            }
        }
        return null
    }

    override fun removeCursor(cursor: CursorHandle): Boolean =
            lock.write {
                when {
                    (cursors as MutableCollection<CursorHandle>).remove(cursor) -> {
                        trimConsumed()
                        // Wakes a reader blocked on the removed cursor so that it returns null.
                        dataAvailable.signalAll()
                        true
                    }
                    else -> false
                }
            }

    override fun close() {
        lock.write {
            closed = true
            dataAvailable.signalAll()
        }
    }

    override fun error(error: Throwable) {
        lock.write {
            this.error = error
            dataAvailable.signalAll()
        }
    }

    override fun openCursor(): CursorHandle =
            lock.write {
                // fromHead cursors also get the older retained chunks; other cursors only get
                // later writes.
                BufferCursor(if(fromHead) head else tail).also { cursors.add(it) }
            }

}
