/*
 * Implements the abstract SIP phone manager on Android's SipManager. It builds a SipProfile from
 * account settings, opens and registers it after a short delay, places outgoing calls and takes
 * incoming ones, and reports registration and call events through setStatus and the base class
 * call hooks. sipManager is null when the device lacks SIP or VoIP support, and the status is then
 * API_UNAVAILABLE. sipProfile is shared state: registerAccountNow sets it, registerProfile and
 * checkCallAllowed read it, and runAfterAccountReady closes and clears it before running its
 * callback.
 */
package sip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Handler;
import android.util.Log;

import app.callbacks.ConnectionListener;
import app.callbacks.EventListener;
import app.callbacks.SipDisconnectCallback;

import com.cyridor.dispatch.sip.AbstractSipPhoneManager;
import com.cyridor.dispatch.sip.SipPhoneManager.RegistrationStatus;

import java.text.ParseException;

import pub.devrel.easypermissions.EasyPermissions;

public final class SipPhoneManager extends AbstractSipPhoneManager
{

	/**
	 * The current account profile. It is null until registerAccountNow builds one, and null again
	 * after runAfterAccountReady closes it.
	 */
	SipProfile sipProfile;
	private static final String[] REQUIRED_PERMISSIONS = new String[]
	{ Manifest.permission.USE_SIP };
	/**
	 * A Handler made with no looper argument posts to the looper of the thread that built this
	 * manager, and the delayed registration runs there.
	 */
	private final Handler handler = new Handler();
	private final SipManager sipManager;
	/**
	 * The three registration callbacks map to REGISTERING, REGISTRATION_DONE and
	 * REGISTRATION_FAILED. The expiry time and error code are not used beyond logging.
	 */
	private final SipRegistrationListener registrationListener = new SipRegistrationListener()
	{
		@Override
		public void onRegistering(String localProfileUri)
		{
			Log.d("registrationListener", "onRegistering localProfileUri: " + localProfileUri);
			setStatus(RegistrationStatus.REGISTERING);
		}

		@Override
		public void onRegistrationDone(String localProfileUri, long expiryTime)
		{
			Log.d("registrationListener", "onRegistrationDone localProfileUri: " + localProfileUri);
			setStatus(RegistrationStatus.REGISTRATION_DONE);
		}

		@Override
		public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage)
		{
			Log.d("registrationListener", "onRegistrationFailed localProfileUri: " + localProfileUri);
			Log.d("registrationListener", "onRegistrationFailed errorMessage: " + errorMessage);
			setStatus(RegistrationStatus.REGISTRATION_FAILED);
		}
	};

	/**
	 * Each callback wraps the call in a new SipCallInfo before reporting it to the base class,
	 * then runs the default listener method.
	 */
	private final SipAudioCall.Listener callListener = new SipAudioCall.Listener()
	{

		@Override
		public void onCallBusy(SipAudioCall call)
		{
			onCallEnd(new SipCallInfo(call));
			super.onCallBusy(call);
		}

		@Override
		public void onCallEnded(SipAudioCall call)
		{
			onCallEnd(new SipCallInfo(call));
			super.onCallEnded(call);
		}

		@Override
		public void onCallEstablished(SipAudioCall call)
		{
			// Once the session is up, audio is started and any mute is cleared before the state is
			// reported.
			call.startAudio();
			if (call.isMuted())
			{
				call.toggleMute();
			}
			onCallStateChange(new SipCallInfo(call), call.getState(), null);

			super.onCallEstablished(call);
		}

		@Override
		public void onChanged(SipAudioCall call)
		{
			onCallStateChange(new SipCallInfo(call), call.getState(), null);
			super.onChanged(call);
		}

		@Override
		public void onError(SipAudioCall call, int errorCode, String errorMessage)
		{
			onError2(new SipCallInfo(call), new IllegalStateException(errorMessage));
			super.onError(call, errorCode, errorMessage);
		}
	};

	public SipPhoneManager(Context context, EventListener messageListener)
	{
		super(context, messageListener);

		// Each failed check returns early with sipManager set to null, which isAvailable and
		// isServiceActive then report as false.
		if (!SipManager.isApiSupported(context))
		{
			Log.d("SipPhoneManager", "SIP api not supported");
			setStatus(RegistrationStatus.API_UNAVAILABLE);
			sipManager = null;
			return;
		}

		if (!SipManager.isVoipSupported(context))
		{
			Log.d("SipPhoneManager", "VoIP not supported");
			setStatus(RegistrationStatus.API_UNAVAILABLE);
			sipManager = null;
			return;
		}
		sipManager = SipManager.newInstance(context);
	}

	private void registerProfile()
	{
		try
		{
			// When the manager is started, the profile is opened with the base class's pending
			// intent so incoming calls reach it. Otherwise the profile is opened with no
			// incoming-call intent.
			if (isStarted())
			{
				sipManager.open(sipProfile, createIncomingCallPendingIntent(), null);
			}
			else
			{
				sipManager.open(sipProfile);
			}

			// The registration listener is attached only after open succeeds. A SipException from
			// either step gives CONNECTION_ERROR.
			sipManager.setRegistrationListener(sipProfile.getUriString(), registrationListener);
		}
		catch (SipException e)
		{
			e.printStackTrace();
			setStatus(RegistrationStatus.CONNECTION_ERROR);
		}
	}

	@Override
	public boolean hasAccount()
	{
		return sipProfile != null;
	}

	@Override
	protected void endCall(com.cyridor.dispatch.sip.SipCall call)
	{
		// Delegates to the base class by call id and does not touch the audio call itself.
		onCallEnd(call.getId());
	}

	@Override
	public boolean isAvailable()
	{
		return super.isAvailable() && sipManager != null;
	}

	@Override
	public SipCall findCallFromIntent(Intent intent)
	{

		SipAudioCall audioCall = null;
		try
		{
			// Any exception here, including one from takeAudioCall rejecting the intent, makes the
			// method return null instead of a call.
			audioCall = sipManager.takeAudioCall(intent, callListener);
			return new SipCall(audioCall, new SipCallInfo(audioCall), nextCallId());
		}
		catch (Exception e)
		{

			return null;
		}

	}

	@Override
	protected void runAfterAccountReady(SipDisconnectCallback callback)
	{
		try
		{
			// The profile is closed only if one exists. The callback runs in every case, even when
			// close throws.
			if (sipProfile != null)
			{
				String localProfileUri = sipProfile.getUriString();
				sipManager.close(localProfileUri);
				this.sipProfile = null;
			}
		}
		catch (SipException e)
		{
			e.printStackTrace();
		}
		callback.run();
	}

	@Override
	protected boolean isServiceActive()
	{
		return sipManager != null;
	}

	@Override
	protected void checkCallAllowed(String phone, ConnectionListener connectionListener)
	{
		SipProfile sipProfile = this.sipProfile;
		String toSipUri = "sip:" + phone + "@" + sipProfile.getSipDomain();
		// makeAudioCall takes this timeout in seconds.
		int timeOut = 30;
		SipAudioCall call = null;
		SipCall sipCall = null;

		try
		{
			call = sipManager.makeAudioCall(
					sipProfile.getUriString(),
					toSipUri,
					callListener,
					timeOut
			);

			sipCall = new SipCall(call, new SipCallInfo(call), nextCallId());
		}
		catch (Exception e)
		{
			// On failure, any half-made call is closed and sipCall stays null, so the listener
			// receives null with false.
			if (call != null) call.close();
		}

		connectionListener.onStatusChanged(sipCall, sipCall != null);
	}

	@Override
	protected void registerAccountNow(String username, String domain, int port, String password, String outboundProxy, int expires, String printableName)
	{
		final Context context = getContext();
		// Without the USE_SIP permission, no profile is built and the status is left unchanged.
		if (EasyPermissions.hasPermissions(context, REQUIRED_PERMISSIONS))
		{

			try
			{
				SipProfile.Builder builder = new SipProfile.Builder(username, domain);
				builder.setPassword(password);
				builder.setSendKeepAlive(true);
				builder.setAutoRegistration(true);
				builder.setPort(port);
				builder.setDisplayName(printableName);

				// The outbound proxy is set only when it is non-null and non-empty.
				if (outboundProxy != null && !outboundProxy.isEmpty()) builder.setOutboundProxy(outboundProxy);

				sipProfile = builder.build();
				final SipPhoneManager manager = this;
				// Registration is posted to run 500 ms later on the handler. A ParseException from
				// the builder instead sets INVALID_CONNECTION_SETTINGS and leaves sipProfile as it
				// was.
				handler.postDelayed(() -> manager.registerProfile(), 500);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
				setStatus(RegistrationStatus.INVALID_CONNECTION_SETTINGS);
			}
		}
	}

	@Override
	protected void clearAccount()
	{

	}
}
