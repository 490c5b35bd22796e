package android.net.sip;

import java.text.ParseException;

/**
 * Stand-in for android.net.sip (absent from the Android 35 runtime): a SIP account's address and
 * settings.
 */
public class SipProfile {
    private String userName;
    private String domain;
    private String password;
    private String displayName;
    private String outboundProxy;
    private int port = 5060;

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String domain) throws ParseException {
            if (userName == null || domain == null || domain.isEmpty()) {
                throw new ParseException("user name and domain are required", 0);
            }
            profile.userName = userName;
            profile.domain = domain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        public Builder setOutboundProxy(String outboundProxy) {
            profile.outboundProxy = outboundProxy;
            return this;
        }

        public Builder setSendKeepAlive(boolean flag) {
            return this;
        }

        public Builder setAutoRegistration(boolean flag) {
            return this;
        }

        public SipProfile build() {
            return profile;
        }
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port != 5060 ? ":" + port : "");
    }

    public String getSipDomain() {
        return domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
