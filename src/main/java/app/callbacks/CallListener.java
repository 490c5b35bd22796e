/*
 * Callbacks reporting the progress, connection, failure and closing of a call.
 */
package app.callbacks;

import phone.CallDescriptor;

public interface CallListener{
	void onProgress(final CallDescriptor call, final int code);
	void onConnected(final CallDescriptor call);
	void onFailed(final CallDescriptor call, final String reason);
	void onClosed(final CallDescriptor call);
}
