package voip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import app.jobs.SessionManager;

import com.cyridor.dispatch.x.R;

import phone.SipPhoneService;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Checks, before a SIP call, that the microphone and SIP permissions are granted, and asks for them.
 */
public class SipCallStarter {
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_SIP};
    public static final int REQUEST_CODE = 421;

    private final Context context;
    private final SessionManager session;
    private final SipPhoneService phone;

    public SipCallStarter(Context context, SessionManager session, SipPhoneService phone) {
        this.context = context;
        this.session = session;
        this.phone = phone;
    }

    public boolean isPermissionRequired() {
        return !EasyPermissions.hasPermissions(context, PERMISSIONS);
    }

    /** Asks for the permissions when started from an activity; the driver calls again once granted. */
    public void requestPermission() {
        if (context instanceof Activity) {
            EasyPermissions.requestPermissions((Activity) context, context.getString(R.string._sip_permissions_rationale), REQUEST_CODE, PERMISSIONS);
        }
    }
}
