/*
 * Builds a JSON request body: the constructor writes app and device details into request, and
 * build serializes it. Because request is public, callers can add fields between construction and
 * build.
 */
package tipping;

import app.http2.RequestParams;
import app.sdk.info.AppInfo;
import app.sdk.info.ConnectionInfo;
import json.JsonObject2;

public final class RequestBuilderImpl implements RequestBuilder {

    public final JsonObject2 request = new JsonObject2();

    public RequestBuilderImpl(AppInfo appInfo, ConnectionInfo connectionInfo) {

        RequestParams.putAppInfo(request, appInfo);
        RequestParams.putDeviceInfo(request, connectionInfo);
    }

    @Override
    public String build() {

        return request.toString();
    }
}
