/*
 * Single-method callback receiving each phone registration status change.
 */
package app.callbacks;

import com.cyridor.dispatch.sip.SipPhoneManager.RegistrationStatus;

@FunctionalInterface
public interface EventListener {
	void onEvent(final RegistrationStatus event);
}
