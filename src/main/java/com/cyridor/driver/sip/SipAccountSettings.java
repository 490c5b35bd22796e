/*
 * Holds SIP account fields as public strings, the port included.
 */
package com.cyridor.driver.sip;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SipAccountSettings {
	public String domain;
	public String port = "5060";
	public String proxy;
	public String user;
	/**
	 * Jackson ignores the password both when writing and when reading JSON, so a parsed instance
	 * keeps the empty default.
	 */
	@JsonIgnore
	public String password = "";
	public String display_caller_id;
	public String options_period;
	public String register_expires;
	public SipAccountSettings() {
	}
}
