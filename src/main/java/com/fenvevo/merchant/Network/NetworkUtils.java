/*
 * Fetches a URL over HTTP with OkHttp, building a new client on every call and adding an HTTP
 * proxy when the app is in proxy mode. downloadFile(String) wraps the URL in a GET request and
 * hands it to downloadFile(Request), which returns the open response only on success and otherwise
 * closes it and throws. DownloadTask runs that download on a background thread and reads the whole
 * body into a string. It then reports on the UI thread through its Callback: onSuccess with the
 * text, onError when nothing was read, or onCancelled.
 */
package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

public class NetworkUtils {

    private NetworkUtils() {
    }

    public static Response downloadFile(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return downloadFile(request);
    }


    public static Response downloadFile(Request request) throws IOException {
        String.format("Downloading data from %s", request.url().url());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (CoreState.isProxyMode()) {
            int proxyPort = Utils.asInt(StringUtils.getAltString("", "8888"));
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", proxyPort));

            builder.proxy(proxy);
        }
        // execute() blocks the calling thread until the response headers arrive, and the caller
        // then owns the returned response and must close it.
        Response response = builder.build().newCall(request).execute();
        // isSuccessful() is true only for 2xx codes, so a 404, for example, closes the response
        // and ends up as an IOException.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        return response;
    }

    /**
     * AsyncTask that downloads a URL and passes its content as a string to a Callback.
     */
    public static class DownloadTask extends AsyncTask<String, Void, String> {


        Callback mCallback;
        public DownloadTask(final Callback callback) {
            mCallback = callback;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this on the UI thread instead of onPostExecute once the task has
            // been cancelled.
            mCallback.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String json = null;
            try {
                final Response response = NetworkUtils.downloadFile(params[0]);
                if (response == null) {
                    return null;
                } else {
                    // string() reads the entire body into memory and closes it.
                    return response.body().string();
                }
            } catch (IOException e) {
                // After logging, control falls through to return null, which onPostExecute reports
                // as onError.
                Log.e("Error during download: ", e);
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            if (json == null) {
                mCallback.onError();
                return;
            }
            mCallback.onSuccess(json);
        }


        public interface Callback {
            public void onCancelled();
            public void onError();

            public void onSuccess(String jsonString);
        }
    }

}
