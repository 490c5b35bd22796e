package http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests on a background thread with one shared client, so the session cookie the
 * dispatch server sets at login goes with every later request. onResponse runs on that thread with
 * result 0 (or 32768 when the server could not be reached); onComplete follows on the main thread.
 */
public class HttpExecutor {

    public interface HttpResultHandler {
        int onResponse(HttpResponse response, int result);

        void onComplete();
    }

    private static HttpExecutor instance;

    private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore()).build();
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
                HttpResponse response = null;
                try {
                    response = client.execute(request);
                    handler.onResponse(response, 0);
                } catch (Exception e) {
                    handler.onResponse(null, 32768);
                } finally {
                    if (response != null) {
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete();
                    }
                });
            }
        });
    }
}
