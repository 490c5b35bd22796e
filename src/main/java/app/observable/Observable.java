/*
 * Lets observers subscribe and unsubscribe for events of type T, optionally with a Dispatcher.
 */
package app.observable;

import app.thread.Dispatcher;

public interface Observable<T> {

    void addObserver(Observer<T> observer);

    void removeObserver(Observer<T> observer);

    void addObserverWithContext(Observer<T> observer, Dispatcher dispatcher);

}
