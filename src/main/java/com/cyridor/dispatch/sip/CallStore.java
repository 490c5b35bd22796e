package com.cyridor.dispatch.sip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import phone.CallDescriptor;

/**
 * Where a SIP backend keeps its calls.
 */
public class CallStore {
    /** Calls by their descriptor, in the order they came. */
    public static class CallRegistry {
        private final ArrayList<SipCall> calls = new ArrayList<>();
        /** State codes that came for a call before the call itself. */
        private final HashMap<CallDescriptor, Integer> stateCodes = new HashMap<>();

        public synchronized void add(SipCall call) {
            remove(call.getId());
            calls.add(call);
        }

        public synchronized SipCall find(CallDescriptor id) {
            for (SipCall call : calls) {
                if (call.getId().equals(id)) {
                    return call;
                }
            }
            return null;
        }

        public synchronized void remove(CallDescriptor id) {
            calls.removeIf(call -> call.getId().equals(id));
        }

        public synchronized void setStateCode(CallDescriptor id, int state) {
            stateCodes.put(id, state);
        }

        /** The state code that came before the call was added, or null. */
        public synchronized Integer findSipId(CallDescriptor id) {
            return stateCodes.remove(id);
        }

        public synchronized List<SipCall> getAll() {
            return new ArrayList<>(calls);
        }
    }
}
