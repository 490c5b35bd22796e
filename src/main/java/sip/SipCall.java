/*
 * Wraps an Android SipAudioCall as an AbstractSipCall. It turns raw session state codes into
 * CallState values and forwards answer and end requests to the audio call, printing any
 * SipException instead of throwing it.
 */
package sip;

import android.content.Context;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;

import com.cyridor.dispatch.sip.AbstractSipCall;
import com.cyridor.dispatch.sip.SipCall.CallState;

public final class SipCall extends AbstractSipCall
{

	final SipAudioCall audioCall;

	public SipCall(SipAudioCall audioCall,SipCallInfo callInfo,int id)
	{
		super(callInfo,id);
		this.audioCall = audioCall;
	}

	// maps the SIP session state to the call state
	@Override
	public void onCallState(int state)
	{
		// Codes 3 and 4 become RINGING, 5 and 6 become CALLING, and 7 and 8 become IN_CALL. Every
		// other code becomes NULL.
		switch (state)
		{
		case 3:
		case 4:
			setState(CallState.RINGING);
			break;
		case 5:

		case 6:

			setState(CallState.CALLING);
			break;
		case 7:
		case 8:
			setState(CallState.IN_CALL);
			break;
		default:
			setState(CallState.NULL);
		}

	}

	@Override
	public void endCall(Context context)
	{
		try
		{
			audioCall.endCall();
		}
		catch (SipException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public String getRemotePeerName()
	{
		SipProfile peerProfile = audioCall.getPeerProfile();
		// Gives null when the call has no peer profile.
		return peerProfile != null ? peerProfile.getDisplayName() : null;
	}

	@Override
	public void answerCall(Context context)
	{
		try
		{
			// SipAudioCall.answerCall takes its timeout in seconds, so the call is answered with a
			// 20 second limit.
			audioCall.answerCall(20);
		}
		catch (SipException e)
		{
			e.printStackTrace();
		}

	}
}
