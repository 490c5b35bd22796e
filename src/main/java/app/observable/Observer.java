/*
 * Callback that receives events of type T from an Observable.
 */
package app.observable;

public interface Observer<T> {
    void onEvent(T event);
}
