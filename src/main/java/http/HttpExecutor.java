package http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests on a background thread over HttpURLConnection, keeping the cookies servers
 * set (the dispatch server's session cookie from login goes with every later request). onResponse
 * runs on that thread with the reply and result 0, or null and 32768 when the server could not be
 * reached; onComplete follows on the main thread.
 */
public class HttpExecutor {

    public interface HttpResultHandler {
        int onResponse(HttpResponse response, int result);

        void onComplete();
    }

    private static HttpExecutor instance;

    private final CookieManager cookies = new CookieManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpExecutor getInstance() {
        if (instance == null) {
            instance = new HttpExecutor();
        }
        return instance;
    }

    public void execute(final HttpUriRequest request, final HttpResultHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = perform(request);
                } catch (IOException e) {
                    response = null;
                }
                handler.onResponse(response, response == null ? 32768 : 0);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete();
                    }
                });
            }
        });
    }

    private HttpResponse perform(HttpUriRequest request) throws IOException {
        URI uri = request.getURI();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(request.getMethod());
        for (Header header : request.getAllHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        for (Map.Entry<String, List<String>> cookie : cookies.get(uri, connection.getRequestProperties()).entrySet()) {
            for (String value : cookie.getValue()) {
                connection.addRequestProperty(cookie.getKey(), value);
            }
        }
        if (request instanceof HttpEntityEnclosingRequest && ((HttpEntityEnclosingRequest) request).getEntity() != null) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            connection.setDoOutput(true);
            if (entity.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                entity.writeTo(out);
            }
        }
        int code = connection.getResponseCode();
        cookies.put(uri, connection.getHeaderFields());
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
            response.setEntity(new ByteArrayEntity(body.toByteArray()));
            return response;
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }
}
