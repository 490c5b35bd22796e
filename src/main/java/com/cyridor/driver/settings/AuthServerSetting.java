/*
 * Holds the protocol, domain and on/off flag for the auth server. copy builds a separate instance
 * with the same three values, and the two-argument constructor always turns the flag on.
 */
package com.cyridor.driver.settings;

public class AuthServerSetting {
	public String protocol = "https";
	public String domain = "admin.dispatch.example";
    public boolean use_auth_server = true;

	public AuthServerSetting() {

	}
	
	public AuthServerSetting copy() {
		AuthServerSetting out = new AuthServerSetting();
		out.protocol = this.protocol;
		out.domain = this.domain;
        out.use_auth_server = this.use_auth_server;
		return out;
	}

	public AuthServerSetting(String protocol, String domain) {
		super();
		this.protocol = protocol;
		this.domain = domain;
        this.use_auth_server = true;
	}
	

}
