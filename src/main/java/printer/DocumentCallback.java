package printer;

public interface DocumentCallback {
    void onSuccess(DocumentResult result);

    void onFailure(Exception e);
}
