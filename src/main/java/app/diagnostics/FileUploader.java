/*
 * Uploads a file as plain text through a network client built with defaults on each call. The
 * upload is also exposed as a two-argument function, so it can be passed wherever a
 * file-and-callback uploader is expected, and results reach the caller only through the callback.
 */
package app.diagnostics;

import app.http.NetworkClientFactory;
import app.http2.ApiClient;
import app.http2.ApiConfig;
import app.http2.PaymentAction;
import kotlin.jvm.functions.Function2;

import java.io.File;

import kotlin.Unit;

public final class FileUploader implements Function2<File, ApiClient.UploadCallback, Unit> {
    public final NetworkClientFactory api;

    public FileUploader(NetworkClientFactory api) {
        this.api = api;
    }

    public void upload(File file, ApiClient.UploadCallback callback) {
        // The name sent to the server gets a fixed prefix, so "crash.log" becomes
        // "Android-crash.log".
        String fileName = "Android-" + file.getName();
        // A new client is created for every upload, and the part name "FILE" and type "text/plain"
        // are sent whatever the file holds.
        NetworkClientFactory.Defaults.createNetworkClientWithDefaults(this.api, ApiConfig.Api, PaymentAction.Payment, null, null, 0L, 0L, 0L, null, 252, null)
                .upload("resources/mobile/user-data-uploads", "FILE", file, "text/plain", fileName, callback);
    }

    @Override
    public Unit invoke(File line, ApiClient.UploadCallback another) {
        // Delegates to upload(), and any outcome arrives through the callback rather than the
        // return value.
        this.upload(line, another);
        return Unit.INSTANCE;
    }
}
