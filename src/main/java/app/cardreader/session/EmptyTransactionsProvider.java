/*
 * Singleton source of reader callbacks that never holds any.
 */
package app.cardreader.session;

import app.thread.Dispatcher;

import card.reader.ReaderCallback;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class EmptyTransactionsProvider {

    public static final EmptyTransactionsProvider INSTANCE = new EmptyTransactionsProvider();
    /**
     * Ignores the dispatcher argument and returns an empty list on every call.
     */
    public final List<ReaderCallback> getTransactions(Dispatcher mainThread) {
        return CollectionsKt.emptyList();
    }

    private EmptyTransactionsProvider() {
    }
}
