/*
 * Connects the phone manager to the PjSip module. It starts the service, listens for call and
 * registration broadcasts, creates and deletes one SIP account, and places or ends calls.
 * isServiceActive must run first, because it creates the module and registers the event listener
 * that the other methods rely on. The account id is set when the module reports a created account
 * and cleared when deletion completes, and hasAccount reports on it. Incoming intents are read for
 * their data, state, code and error extras and passed to the base class handlers.
 */
package app.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import app.callbacks.ConnectionListener;
import app.callbacks.EventListener;
import app.callbacks.SipDisconnectCallback;

import com.carusto.ReactNativePjSip.PjSipModule;
import com.carusto.ReactNativePjSip.PjSipService;
import com.carusto.ReactNativePjSip.dto.AccountConfigurationDTO;
import com.carusto.ReactNativePjSip.dto.CallSettingsDTO;
import com.carusto.ReactNativePjSip.dto.SipMessageDTO;
import com.carusto.ReactNativePjSip.utils.FilteredCallback;
import com.carusto.ReactNativePjSip.utils.MappedCallback;
import com.carusto.ReactNativePjSip.utils.MessageTypes;
import com.cyridor.dispatch.sip.AbstractSipPhoneManager;
import com.cyridor.dispatch.sip.SipCall;
import com.cyridor.dispatch.sip.SipPhoneManager;

import java.io.Serializable;

public final class SipAccountManager extends AbstractSipPhoneManager {
    /**
     * Set by isServiceActive, which must run before any method that calls into the module.
     */
    private PjSipModule sipModule;
    /**
     * Id of the registered account, or null while none exists.
     */
    CallId accountId;
    public SipAccountManager(Context context, EventListener listener) {
        super(context, listener);
    }

    private static CallId readCallId(Intent callIdIntent) {
        // A missing data extra gives id -1.
        return new CallId(callIdIntent.getIntExtra("data", -1));
    }
    private static int readCallState(Intent stateIntent) {
        return stateIntent.getIntExtra("state", -1);
    }
    private static Exception readCallError(Intent stateIntent) {
        Parcelable parcelable = stateIntent.getParcelableExtra("error");
        // The error extra is cast to Exception, and a missing extra passes through as null.
        return (Exception) parcelable;
    }

    private void onAccountDeleted(SipDisconnectCallback disconnectCallback, Intent intent) {
        // Cleared before the callback runs, so hasAccount is already false inside it.
        accountId = null;
        disconnectCallback.onDisconnected();
    }
    private void onCallReceived(Intent intent) {
        onCallEstablished2(readCallId(intent));
    }
    private void onCallTerminated(Intent intent) {
        onCallEnd(readCallId(intent));
    }
    private void onCallChanged(Intent intent) {
        onCallStateChange(readCallId(intent), readCallState(intent), readCallError(intent));
    }
    private void onRegistrationChanged(Intent intent) {
        setStatus(readRegistrationResult(intent));
    }
    private void onCallMade(ConnectionListener connectionListener, Intent intent) {
        PjSipCall sipCall;
        Serializable type = intent.getSerializableExtra("type");
        // An exception-type reply reports failure with a null call; any other reply builds a call
        // from the returned id.
        if(type == MessageTypes.EXCEPTION) {
            sipCall = null;
        } else {
            sipCall = new PjSipCall(readCallId(intent), nextCallId(), sipModule);
        }
        connectionListener.onStatusChanged(sipCall, sipCall != null);
    }

    private void onAccountCreated(Intent intent) {
        int id = intent.getIntExtra("data", -1);
        // A reply without an id leaves any earlier account id unchanged.
        if(id != -1) {
            accountId = new CallId(id);
        }
    }

    private SipPhoneManager.RegistrationStatus readRegistrationResult(Intent intent) {
        int resultCode = intent.getIntExtra("code", 0);
        // Codes 200 to 299 count as success, for example 200; a missing code reads as 0 and counts
        // as failure.
        if(resultCode >= 200 && resultCode < 300) {
            return SipPhoneManager.RegistrationStatus.REGISTRATION_DONE;
        } else {
            return SipPhoneManager.RegistrationStatus.REGISTRATION_FAILED;
        }
    }

    @Override
    public boolean hasAccount() {
        return accountId != null;
    }

    @Override
    protected void endCall(SipCall activeCall) {
        onCallEnd(activeCall.getId());
    }

    @Override
    public PjSipCall findCallFromIntent(Intent intent) {
        // Returns null when the intent has no call extra; otherwise it builds a new PjSipCall on
        // each lookup.
        int callIdValue = intent.getIntExtra("call", -1);
        if(callIdValue == -1) {
            return null;
        }
        return new PjSipCall(new CallId(callIdValue), nextCallId(), sipModule);
    }

    @Override
    protected void runAfterAccountReady(SipDisconnectCallback callback) {
        CallId account = accountId;
        // With an account, disconnection is reported only after the module confirms deletion;
        // without one it is reported at once.
        if(account != null) {
            sipModule.deleteAccount(account.getValue(), intent -> onAccountDeleted(callback, intent));
        } else {
            callback.onDisconnected();
        }
    }

    @Override
    protected void clearAccount() {
        sipModule.close();
    }

    @Override
    protected boolean isServiceActive() {
        Context context = getContext();
        sipModule = new PjSipModule(context);
        sipModule.registerEventListener(new MappedCallback(new MappedCallback.Mapping[] {
            MappedCallback.map("com.carusto.call.received", this::onCallReceived),
            MappedCallback.map("com.carusto.call.terminated", this::onCallTerminated),
            MappedCallback.map("com.carusto.call.changed", this::onCallChanged),
            MappedCallback.map("com.carusto.registration.changed", this::onRegistrationChanged)
        }));
        Intent serviceIntent = new Intent(context, PjSipService.class);
        // True when startService returns a component name, and false when it returns null.
        return context.startService(serviceIntent) != null;
    }
    @Override
    protected void checkCallAllowed(String phoneNumber, ConnectionListener connectionListener) {
        // Audio-only call: one audio stream and no video.
        CallSettingsDTO callSettingsDTO = new CallSettingsDTO();
        callSettingsDTO.setFlag(0);
        callSettingsDTO.setRequestKeyframeMethod(0);
        callSettingsDTO.setAudioCount(1);
        callSettingsDTO.setVideoCount(0);
        SipMessageDTO sipMessageDTO = new SipMessageDTO();
        // Keeps only digits and plus signs, so +1 (555) 010-0199 becomes +15550100199 and the
        // target becomes sip:+15550100199.
        String destination = phoneNumber.replaceAll("[^\\d+]", "");
        final String format = "sip:%s";
        // accountId must already be set, because its value is read here.
        sipModule.makeCall(
            accountId.getValue(),
            String.format(format, destination),
                callSettingsDTO,
                sipMessageDTO,
                intent -> onCallMade(connectionListener, intent)
        );
    }

    @Override
    protected void registerAccountNow(String user, String domain, int port, String password, String publicAddress, int period, String name) {
        AccountConfigurationDTO account = new AccountConfigurationDTO();
        account.username = user;
        account.domain = domain;
        account.password = password;
        account.proxy = publicAddress;
        account.port = port;
        // Registers over UDP, uses the given period as the registration timeout and registers as
        // soon as the account is added.
        account.transport = "UDP";
        account.regTimeout = period;
        account.name = name;
        account.regOnAdd = true;
        // Only the account-created broadcast reaches onAccountCreated, which stores the new id.
        sipModule.createAccount(
                account,
                new FilteredCallback("com.carusto.account.created", this::onAccountCreated));
    }

}
