package observable;

/** Told of each update an ObservableBase sends: its topic and the data that goes with it. */
public interface EventListener<T> {
    void onEvent(T topic, Object data);
}
