/*
 * Callback told when a call's status changes to the given boolean state.
 */
package app.callbacks;

import com.cyridor.dispatch.sip.SipCall;

@FunctionalInterface
public interface ConnectionListener {
	void onStatusChanged(final SipCall call, final boolean state);	
}
