package http;

import net.ApiContext;
import net.ResponseCallback;

import org.apache.http.client.methods.HttpGet;

/**
 * A RequestClient for a fixed base URL: request(endpoint, query) gets url + endpoint + "?" + query.
 */
public class UrlRequestClient extends RequestClient {

    protected final String url;

    protected UrlRequestClient(String url, ApiContext context) {
        super(context);
        this.url = url;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    public void request(String endpoint, String query, ResponseCallback callback, Object tag) {
        send(new HttpGet(url + endpoint + "?" + query), endpoint, callback, tag);
    }
}
