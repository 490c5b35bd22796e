/*
 * Describes a SIP call to the phone layer through the SipAudioCall it wraps. The name reads local
 * user, then an arrow, then peer user. Two instances are equal whenever they wrap the same audio
 * call, so a fresh SipCallInfo made in each listener callback compares equal to earlier ones for
 * that call.
 */
package sip;

import android.net.sip.SipAudioCall;

import phone.CallDescriptor;

import java.util.Objects;

public final class SipCallInfo implements CallDescriptor
{

    private final SipAudioCall audioCall;

    public SipCallInfo(SipAudioCall audioCall)
    {

        this.audioCall = audioCall;
    }

    @Override
    public String getName()
    {
        // A missing profile on either side prints as the word null. For example, the result is "u1
        // -> null" when no peer profile is set.
        return String.format("%s -> %s", audioCall.getLocalProfile() == null ? "null" : audioCall.getLocalProfile().getUserName(),
                audioCall.getPeerProfile() != null ? audioCall.getPeerProfile().getUserName() : "null");
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SipCallInfo that = (SipCallInfo) o;
        return Objects.equals(audioCall, that.audioCall);
    }

    @Override
    public int hashCode()
    {

        return Objects.hash(audioCall);
    }
}
