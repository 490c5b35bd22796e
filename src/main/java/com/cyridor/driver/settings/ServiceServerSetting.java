/*
 * Holds the protocol, domain and port of a service server, defaulting to https, an empty domain
 * and port 9090; copy returns a new instance with the same values.
 */
package com.cyridor.driver.settings;

public class ServiceServerSetting {
	public String protocol = "https";
	public String domain = "";
	public int port = 9090;

	public ServiceServerSetting() {

	}
	
	public ServiceServerSetting copy() {
		ServiceServerSetting out = new ServiceServerSetting();
		out.protocol = this.protocol;
		out.domain = this.domain;
		out.port = this.port;
		return out;
	}
	public ServiceServerSetting(String protocol, String domain, int port) {
		super();
		this.protocol = protocol;
		this.domain = domain;
		this.port = port;
	}




}
