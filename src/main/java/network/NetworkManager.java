package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import net.ApiContext;
import net.NetworkStatusChecker;

import java.util.ArrayList;

/**
 * The app's ApiContext: every dispatch request's leftover status comes here. Listeners get the
 * status flags; a lost session (2), a refused permission (4) or an unreachable server (32768)
 * also shows the message the ErrorMessageProvider gives.
 */
public class NetworkManager implements ApiContext, NetworkStatusChecker {

    public interface ErrorMessageProvider {
        enum ErrorType {
            nologin, nopermission, networkerror
        }

        String getMessage(ErrorType errorType);
    }

    private final Context context;
    private final ErrorMessageProvider messages;
    private final ArrayList<StatusListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public NetworkManager(Context context, ErrorMessageProvider messages) {
        this.context = context;
        this.messages = messages;
    }

    public synchronized void addStatusListener(StatusListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onError(int statusCode) {
        notifyStatus(statusCode);
        ErrorMessageProvider.ErrorType type = null;
        if ((statusCode & 2) != 0) {
            type = ErrorMessageProvider.ErrorType.nologin;
        } else if ((statusCode & 4) != 0) {
            type = ErrorMessageProvider.ErrorType.nopermission;
        } else if ((statusCode & 32768) != 0) {
            type = ErrorMessageProvider.ErrorType.networkerror;
        }
        if (type != null) {
            final String text = messages.getMessage(type);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onSuccess(int statusCode) {
        notifyStatus(statusCode);
    }

    /** An HTTP result of a request made outside RequestClient (uploads): 401 and 403 map to flags 2 and 4. */
    public void handleResultCode(int httpCode) {
        if (httpCode == 401) {
            onError(2);
        } else if (httpCode == 403) {
            onError(4);
        } else if (httpCode == 0 || httpCode >= 500) {
            onError(32768);
        }
    }

    private void notifyStatus(int status) {
        StatusListener[] snapshot;
        synchronized (this) {
            snapshot = listeners.toArray(new StatusListener[0]);
        }
        for (StatusListener l : snapshot) {
            l.onNetworkStatus(status);
        }
    }
}
