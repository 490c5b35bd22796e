/*
 * Wraps an integer call identifier for use as a CallDescriptor and as a map key; equality and hash
 * code depend only on that value.
 */
package app.sip;

import phone.CallDescriptor;

public final class CallId implements CallDescriptor {
    private final int value;
    public CallId(int value) {
        this.value = value;
    }
    @Override
    public String getName() {
        return Integer.toString(getValue());
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object otherObject) {
        return otherObject instanceof CallId && ((CallId) otherObject).getValue() == getValue();
    }

    @Override
    public int hashCode() {
        return getValue();
    }
}
