/*
 * Empties shift buckets by downloading each bucket's shift record, uploading it through ShiftApi
 * and then clearing the bucket, and reports every step as a Flow of EmptyShiftProgress. The two
 * public entry points build a list of ShiftSlot pairs from the API, either from the bucket list or
 * from the emptied indices, and pass it to emptyBuckets, which runs emptyShiftBucket for each slot
 * in order. Each slot's EmptyShiftProgress.Item is one mutable object shared by the overall list
 * and the per-bucket flow, so changes made during one bucket show up in every later snapshot of
 * the list.
 */
package gardaria.quanetro

import app.datatypes.Amount
import app.logging.LoggerFactory2
import app.settings.EmptyShiftProgress
import app.settings.ItemData
import gardaria.messages.EmptiedShifts
import gardaria.messages.ShiftBucketList
import gardaria.messages.ShiftRecord
import events.PrinterException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GardariaEmptyShiftBehaviour(
    private val delegate: ShiftApi,
    private val scope: CoroutineScope
) {
    /**
     * The flow is cold, so nothing runs until it is collected; buckets are processed one after
     * another, and each per-bucket update is re-emitted with a fresh copy of the list and that
     * update as currentItem.
     */
    private suspend fun emptyBuckets(shiftData: List<ShiftSlot>): Flow<EmptyShiftProgress> {
        return flow {
            // If no shift to be emptied, return
            if (shiftData.isEmpty()) {
                emit(EmptyShiftProgress(isDone = true))
                return@flow
            }

            // Every item starts as Identified; a positive shift ID is kept in its ItemData, and
            // zero or a negative value gets none.
            val items =
                shiftData.map {
                    EmptyShiftProgress.Item(
                        EmptyShiftProgress.ItemState.Identified,
                        if (it.shiftID.intValue() > 0) {
                            ItemData.ofShiftId(it.shiftID.intValue())
                        } else {
                            ItemData.withoutShiftId()
                        }
                    )
                }.toMutableList()

            emit(EmptyShiftProgress(items = items.toList()))
            for (idx in shiftData.indices) {
                val bld = shiftData[idx].bucket
                val id = shiftData[idx].shiftID.intValue()
                // Passing the list's own item makes emptyShiftBucket change it in place instead of
                // creating a new one.
                emptyShiftBucket(
                    bld,
                    id,
                    items[idx]
                ).collect {
                    emit(EmptyShiftProgress(items = items.toList(), currentItem = it))
                }
            }
            // The final emission clears currentItem and marks the run done even if some buckets
            // ended in an error state.
            emit(
                EmptyShiftProgress(
                    items = items.toList(),
                    currentItem = null,
                    isDone = true
                )
            )
        }
    }

    suspend fun emptyClosedShiftsWithShiftList(): Flow<EmptyShiftProgress> {
        // The try covers only building the slot list; errors thrown while the returned flow is
        // collected are not caught here.
        try {
            val shiftData = mutableListOf<ShiftSlot>()
            val buckets = delegate.getBucketList().buckets
            for (idx in buckets.indices) {
                // Zero buckets and those the API reports as closed are skipped; the bucket byte is
                // the 1-based position, e.g. index 2 becomes bucket 3.
                if (buckets[idx].equals(0)) {
                    continue
                } else if (delegate.isShiftClosed(buckets[idx])) {
                    continue
                }
                shiftData.add(ShiftSlot((idx + 1).toByte(), buckets[idx]))
            }
            return emptyBuckets(shiftData)
        } catch (e: Exception) {
            // Any failure while listing yields a single finished emission flagged
            // failedToFetchList.
            return flow { emit(EmptyShiftProgress(isDone = true, failedToFetchList = true)) }
        }
    }

    suspend fun emptyClosedShiftsWithoutShiftList(): Flow<EmptyShiftProgress> {
        try {
            // Each emptied index is used directly as the bucket number, with a zero Amount as the
            // shift ID.
            val em = delegate.getClosedShiftIds().emptiedIndices()
            return emptyBuckets(em.map {
                ShiftSlot(it.toInt().toByte(), Amount(0))
            })
        } catch (e: Exception) {
            return flow { emit(EmptyShiftProgress(isDone = true, failedToFetchList = true)) }
        }
    }

    suspend fun emptyShiftBucket(
        bucket: Byte,
        index: Int,
        item: EmptyShiftProgress.Item?
    ): Flow<EmptyShiftProgress.Item> {
        return flow {
            // Without a caller item a new one starts in Downloading; a given item is first emitted
            // unchanged. The same object is re-emitted after each change, so collectors that keep
            // it see later changes too.
            val f =
                item ?: EmptyShiftProgress.Item(
                    EmptyShiftProgress.ItemState.Downloading,
                    if (index > 0) {
                        ItemData.ofShiftId(index)
                    } else {
                        ItemData.withoutShiftId()
                    }
                )
            emit(f)

            val sh = downloadShiftData(bucket)
            if (sh == null) {
                // A failed download marks the item paid and stops, so no upload is attempted.
                f.state = EmptyShiftProgress.ItemState.DownloadError
                f.paid = true
                emit(f)
                return@flow
            } else {
                f.data = sh
                f.state = EmptyShiftProgress.ItemState.DownloadFinished
                emit(f)
            }

            f.state = EmptyShiftProgress.ItemState.Uploading
            emit(f)
            // Only ShiftException is caught; any other exception from the upload ends the flow
            // with that error for the collector.
            try {
                delegate.uploadShiftData(sh)
            } catch (e: ShiftException) {
                f.state = EmptyShiftProgress.ItemState.UploadError
                f.exception = e
                f.paid = true
                emit(f)
                LoggerFactory2.getLogger().error(
                    "GardariaEmptyShiftBeh",
                    "Error uploading shift: Error: $e. Cause: ${e.cause}"
                )
                return@flow
            }
            f.state = EmptyShiftProgress.ItemState.UploadFinished
            emit(f)

            f.state = EmptyShiftProgress.ItemState.Clearing
            emit(f)
            // The bucket is cleared only when the item is confirmed; otherwise the item still
            // reaches ClearFinished without a clear call.
            if (f.confirmed) {
                try {
                    delegate.clearShiftData(bucket)
                } catch (e: PrinterException) {
                    // Unlike the download and upload errors, a clear error leaves paid unchanged.
                    f.state = EmptyShiftProgress.ItemState.ClearError
                    f.exception = e
                    emit(f)
                    return@flow
                }
            }
            f.state = EmptyShiftProgress.ItemState.ClearFinished
            f.paid = true
            emit(f)
        }
    }

    private suspend fun downloadShiftData(bucket: Byte): ShiftRecord? {
        // The post-decrement check allows two passes: 1 > 0 permits a second try, then 0 > 0 ends
        // the loop.
        var remainingTries = 1
        do {
            try {
                val data = delegate.downloadShiftData(bucket)
                data.verify()
                return data
            } catch (e: ShiftRecord.ValidationException) {
                LoggerFactory2.getLogger().warning("GardariaEmptyShiftBeh", "Shift data CRC check failed. Exception: $e")
                LoggerFactory2.getLogger().info("GardariaEmptyShiftBeh", "Retrying to download shift data again.")
            } catch (be: PrinterException) {
                LoggerFactory2.getLogger().error(
                    "GardariaEmptyShiftBeh",
                    "Error downloading shift data from bucket $bucket. Error: $be"
                )
                return null
            }
        } while (remainingTries-- > 0)
        return null
    }

    companion object {}

    interface ShiftApi {
        @Throws(PrinterException::class)
        suspend fun isShiftClosed(shiftId: Amount): Boolean

        @Throws(PrinterException::class)
        suspend fun getBucketList(): ShiftBucketList

        @Throws(ShiftException.ApiFailureException::class, ShiftException.ShiftTransportException::class)
        suspend fun uploadShiftData(shiftRecord: ShiftRecord?)

        @Throws(PrinterException::class)
        suspend fun downloadShiftData(demandIdx: Byte): ShiftRecord

        suspend fun clearShiftData(page: Byte)

        @Throws(PrinterException::class)
        suspend fun getClosedShiftIds(): EmptiedShifts
    }

    private class ShiftSlot(val bucket: Byte, val shiftID: Amount)
    /**
     * The private constructor limits subclasses to the two nested ones, and each passes its
     * wrapped exception on as the cause.
     */
    sealed class ShiftException private constructor(message: String, cause: Throwable?) :
        Exception(message, cause) {
        class ApiFailureException(msg: String, private val apiException: Exception) :
            ShiftException(msg, apiException)

        class ShiftTransportException(msg: String, private val error: PrinterException? = null) :
            ShiftException(msg, error)
    }
}
