package http;

import net.ApiContext;
import net.ResponseCallback;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import json.JsonObject2;

/**
 * Base of the dispatch server's RPC clients. get sends the parameters as a query string, post as a
 * JSON body, both to getUrl() + "/" + path. A 200 reply whose JSON has no "retcode" goes to
 * ResponseCallback.onResponse; anything else to onError with a status made of the reply's retcode
 * (high 16 bits) and the flags in ResultCodes. The status onError leaves is told to the ApiContext.
 */
public class RequestClient {

    protected final ApiContext context;

    protected RequestClient(ApiContext context) {
        this.context = context;
    }

    protected String getUrl() {
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return null;
    }

    public void get(String path, JsonObject2 params, ResponseCallback callback, Object tag) {
        StringBuilder url = new StringBuilder(getUrl()).append('/').append(path);
        try {
            char sep = '?';
            for (Iterator<String> keys = params.keys(); keys.hasNext(); sep = '&') {
                String key = keys.next();
                url.append(sep).append(key).append('=').append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        send(new HttpGet(url.toString()), path, callback, tag);
    }

    public void post(String path, JsonObject2 params, ResponseCallback callback, Object tag) {
        HttpPost request = new HttpPost(getUrl() + "/" + path);
        request.setHeader("Content-Type", "application/json");
        request.setEntity(new StringEntity(params.toString(), "UTF-8"));
        send(request, path, callback, tag);
    }

    protected void send(HttpUriRequest request, final String requestName, final ResponseCallback callback, final Object tag) {
        HttpExecutor.getInstance().execute(request, new HttpExecutor.HttpResultHandler() {
            int status;
            JsonObject2 response;

            @Override
            public int onResponse(HttpResponse httpResponse, int result) {
                if (result != 0) {
                    return status = result;
                }
                int code = httpResponse.getStatusLine().getStatusCode();
                try {
                    response = new JsonObject2(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
                    status = response.optInt("retcode", 0);
                } catch (Exception e) {
                    status = 16384;
                }
                if (code == 401) {
                    status |= 2;
                } else if (code == 403) {
                    status |= 4;
                } else if (code != 200) {
                    status |= 1;
                }
                return status;
            }

            @Override
            public void onComplete() {
                if (status == 0) {
                    if (callback != null) {
                        callback.onResponse(requestName, tag, response);
                    }
                    if (context != null) {
                        context.onSuccess(0);
                    }
                    return;
                }
                int left = callback != null ? callback.onError(requestName, tag, status) : status;
                if (left != 0 && context != null) {
                    context.onError(left);
                }
            }
        });
    }
}
