/*
 * Per-reader update status keyed by name; the provider and the notification manager both branch
 * over these four kinds.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

internal sealed class UpdateItem(val name: String) {
    class PendingItem(name: String) : UpdateItem(name)
    class ProgressItem(name: String, val percent: Int) : UpdateItem(name)
    class ReadyItem(name: String) : UpdateItem(name)
    class FailedItem(name: String) : UpdateItem(name)
}
