package chat;

import com.cyridor.driver.app.DriverApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import json.JsonObject2;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads and downloads chat voice clips on the chat file server, with the session's chat token.
 * Upload: POST the file (multipart "file") to chatServer/files; the reply's JSON names the stored
 * file ("metadata.id"). Download: GET the clip from the chat server, stored as dir/id+ext. Runs
 * on its own thread.
 */
public class FileUploader {
    public interface UploadListener {
        void onError(int httpResult, int apiResult, JsonObject2 error, Object userData);

        void onSuccess(JsonObject2 response, Object userData);
    }

    public interface UploadCompletionListener {
        void onComplete(String filename, Object data);

        void onError(int httpError, int apiError, String message, Object data);
    }

    private final OkHttpClient client = new OkHttpClient();
    private final DriverApp app;

    public FileUploader(DriverApp app) {
        this.app = app;
    }

    /** Uploads directory/filename to the session's chat server (chatServer/files); a failure goes to the listener. */
    public void upload(String token, String directory, String filename, UploadListener listener, Object tag) {
        String url = app.getSessionManager().getSessionState().chatServer + "/files";
        new Thread(() -> {
            File file = new File(directory, filename);
            try (Response response = client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + token)
                    .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("audio/aac")))
                            .build())
                    .build()).execute()) {
                String body = response.body() != null ? response.body().string() : "";
                JsonObject2 json = body.trim().startsWith("{") ? new JsonObject2(body) : new JsonObject2();
                if (response.isSuccessful()) {
                    listener.onSuccess(json, tag);
                } else {
                    listener.onError(response.code(), json.optInt("retcode", 0), json, tag);
                }
            } catch (IOException | RuntimeException e) {
                listener.onError(0, 0, null, tag);
            }
        }, "chat-upload").start();
    }

    /** Fetches the clip id from the session's chat server (chatServer/files/id). */
    public void download(String token, String directory, String extension, String id,
                         UploadCompletionListener listener, Object tag) {
        String url = app.getSessionManager().getSessionState().chatServer + "/files/" + id;
        new Thread(() -> {
            Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onError(response.code(), 0, response.message(), tag);
                    return;
                }
                File out = new File(directory, id + extension);
                try (InputStream in = response.body().byteStream(); FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
                listener.onComplete(out.getAbsolutePath(), tag);
            } catch (IOException e) {
                listener.onError(0, 0, e.getMessage(), tag);
            }
        }, "chat-download").start();
    }
}
