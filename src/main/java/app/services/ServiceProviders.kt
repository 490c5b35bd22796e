/*
 * Mutable placeholder plus process-wide dispatcher and logger created lazily on first access.
 */
package app.services

import app.logging.Logger2
import app.thread.Dispatcher

var placeholder: Placeholder? = null

val Dispatcher.Companion.shared: Dispatcher by lazy { Dispatcher.create() }

val Logger2.Companion.qrc: Logger2 by lazy { Logger2.create("PayPalQrc") }
