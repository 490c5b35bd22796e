package kb;

public interface ResultCallback<T> {
    void onResult(T result);
}
