package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

/**
 * Signs the merchant in with username and password; the answer (rpcEventLogin) carries the access token.
 */
public class rpcActionLogin extends rpcAction {
    private final static String COMMAND = "login";

    public rpcActionLogin(String username, String password) {
        super(COMMAND, "auth");
        addKV("username", username);
        addKV("password", password);
    }

    /**
     * There is no token yet: the login asks for one.
     */
    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventLogin.class;
    }
}
