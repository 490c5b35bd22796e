/*
 * Contract for the source of per-reader update items, published as an observable that is either
 * Empty or a list of items; create builds the implementation that watches a ReaderController.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import app.observable.Observable
import app.cardreader.session.ReaderController
import app.thread.Dispatcher

internal interface UpdateStateProvider {
    val state: Observable<ProviderState>

    sealed class ProviderState {
        object Empty : ProviderState()
        class Items(val items: List<UpdateItem>) : ProviderState()
    }

    companion object {
        fun create(readerController: ReaderController, dispatcher: Dispatcher): UpdateStateProvider =
            UpdateStateProviderImpl(readerController, dispatcher)
    }
}
