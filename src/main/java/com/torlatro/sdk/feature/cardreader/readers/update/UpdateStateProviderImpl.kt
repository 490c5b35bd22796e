/*
 * Derives per-reader update items from the ReaderController's reader list. Each ReaderState
 * arrives on the dispatcher through onEvent. reduceState rebuilds the list from the previous items
 * and the new connection states. Each item's next kind therefore depends on both its last kind and
 * the reader's current Timing. Pending items are computed but dropped from the output, and an
 * empty result is published as Empty.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.FailedItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.PendingItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.ProgressItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.ReadyItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateStateProvider.ProviderState
import app.connection.ConnectionState
import app.connection.Timing
import kotlin.math.ceil
import app.observable.MutableValue
import app.observable.Observer
import app.cardreader.session.ReaderController
import app.cardreader.session.ReaderController.ReaderState
import app.thread.Dispatcher

internal class UpdateStateProviderImpl(readerController: ReaderController, dispatcher: Dispatcher) :
    UpdateStateProvider, Observer<ReaderState> {

    override val state: MutableValue<ProviderState> = MutableValue.create(ProviderState.Empty)

    init {
        readerController.state.addObserverWithContext(this, dispatcher)
    }

    // Observer<ReaderState> implementation
    override fun onEvent(event: ReaderState) {
        state.update { reduceState(it, event) }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // private api

    private fun buildState(items: List<UpdateItem>, readers: List<ConnectionState>): ProviderState {
        // Output order follows the readers list. Readers no longer listed lose their item, and new
        // ids start as PendingItem.
        val newItems = readers.asSequence().map { data ->
            val item = items.find { it.name == data.id } ?: PendingItem(data.id)

            updateItem(item, data)
        }.filter { it !is PendingItem }.toList()

        // Returning Empty instead of an empty Items means every published Items holds at least one
        // item.
        return if (newItems.isEmpty()) ProviderState.Empty else ProviderState.Items(newItems)
    }

    /**
     * Interval ratios are rounded up, so 42.1 becomes 43. Paused or Running sends the item back to
     * pending, which hides it.
     */
    private fun mapProgress(item: ProgressItem, stateOnline: Timing) = when (stateOnline) {
        is Timing.Interval -> ProgressItem(item.name, ceil(stateOnline.ratio).toInt())
        is Timing.Paused -> PendingItem(item.name)
        is Timing.Running -> PendingItem(item.name)
        is Timing.Delay -> ReadyItem(item.name)
        is Timing.Sample -> ProgressItem(item.name, 0)
    }

    /**
     * Paused and Running keep the item pending, so the reader stays out of the output until a
     * Delay, Interval or Sample arrives.
     */
    private fun mapPending(item: PendingItem, stateOnline: Timing) = when (stateOnline) {
        is Timing.Interval -> ProgressItem(item.name, ceil(stateOnline.ratio).toInt())
        is Timing.Paused -> item
        is Timing.Running -> item
        is Timing.Delay -> ReadyItem(item.name)
        is Timing.Sample -> ProgressItem(item.name, 0)
    }

    /**
     * Running after a ready state is the only path to FailedItem; Paused goes back to pending.
     */
    private fun mapReady(item: ReadyItem, stateOnline: Timing) = when (stateOnline) {
        is Timing.Interval -> ProgressItem(item.name, ceil(stateOnline.ratio).toInt())
        is Timing.Paused -> PendingItem(item.name)
        is Timing.Running -> FailedItem(item.name)
        is Timing.Delay -> item
        is Timing.Sample -> ProgressItem(item.name, 0)
    }

    /**
     * A failure lasts for one event: the next event makes it pending, and buildState then drops
     * it.
     */
    private fun mapFailed(item: FailedItem, @Suppress("UNUSED_PARAMETER") stateOnline: Timing) =
        PendingItem(item.name)

    private fun updateItem(item: UpdateItem, data: ConnectionState): UpdateItem {
        // Any reader that is not Connected becomes pending, so it disappears from the output.
        if (data !is ConnectionState.Connected) {
            return PendingItem(item.name)
        }

        return when (item) {
            is PendingItem -> mapPending(item, data.link)
            is ProgressItem -> mapProgress(item, data.link)
            is ReadyItem -> mapReady(item, data.link)
            is FailedItem -> mapFailed(item, data.link)
        }
    }

    internal fun reduceState(state: ProviderState, event: ReaderState): ProviderState {
        // Without readers the whole list resets to Empty, so earlier progress is lost.
        if (event !is ReaderState.HasReaders) {
            return ProviderState.Empty
        }

        return when (state) {
            is ProviderState.Empty -> buildState(emptyList(), event.readers)
            is ProviderState.Items -> buildState(state.items, event.readers)
        }
    }
}
