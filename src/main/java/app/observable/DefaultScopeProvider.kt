/*
 * A singleton function object that always returns Dispatcher.DEFAULT when invoked.
 */
package app.observable

import app.thread.Dispatcher

object DefaultScopeProvider : () -> Dispatcher {

    override fun invoke() = Dispatcher.DEFAULT
}
