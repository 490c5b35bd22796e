/*
 * Collects one HTTP maps reply and reports it to a callback. onResponse records the status code,
 * reads the body as UTF-8 and parses it into a service response, and sets an error code when there
 * is no reply or reading or parsing fails. onComplete then calls onResult only for status 200 with
 * error code 0, and calls onError otherwise. onComplete reads the fields that onResponse sets, so
 * onResponse must run first, or onComplete sees status 0 and reports an error.
 */
package app.maps2;

import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

import http.HttpExecutor.HttpResultHandler;
import maps.MapsCallback;

public class MapsResponseHandler  implements HttpResultHandler {
    int statusCode=0;
    int errorCode=0;
    String body;
    MapsServiceResponse response;
    MapsCallback callback;

    public MapsResponseHandler(MapsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        if(statusCode==200&&errorCode==0){
            callback.onResult(response);
        }else{
            callback.onError(errorCode, statusCode, body);
        }
    }

    @Override
    public int onResponse(HttpResponse httpResponse, int resultCode) {
        if(resultCode==0&& httpResponse!=null){
            StatusLine status=httpResponse.getStatusLine();
            if(status!=null) {
                statusCode = status.getStatusCode();
            }
            // Reset first, so a failed entity read reports a null body to onError.
            body=null;
            try{
                ByteArrayOutputStream sw = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(sw);
                body = sw.toString("UTF-8");
                sw.close();

                // If parsing throws, body keeps the raw text, which onError passes on.
                response=CommonJSONMapper.get().readValue(body,MapsServiceResponse.class);
                errorCode=0;

            }catch (IOException ioe){
                errorCode=32768;
            }
        }else{
            errorCode=32768;
        }
        return errorCode;
    }
}
