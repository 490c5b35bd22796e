package com.cyridor.driver.settings;

/**
 * The dispatch servers the app talks to, kept by ServerSettingsStore (prefs "server_settings" or
 * server_settings.json): the auth server that looks up a company's node, or, with use_auth_server
 * off, the service server used directly.
 */
public class ServerSettings {
	public AuthServerSetting auth_server = new AuthServerSetting();
	public ServiceServerSetting service_server = new ServiceServerSetting();
	public boolean use_cache_lookup = true;
	public boolean debug = false;
	/** The meter-shift API's address (e.g. "http://localhost:8060"); null: the meter's own environment. */
	public String meter_shift_server;

	public ServerSettings() {
	}

	public ServerSettings(String protocol, String domain) {
		this.auth_server = new AuthServerSetting(protocol, domain);
	}

	public ServerSettings copy() {
		ServerSettings out = new ServerSettings();
		out.auth_server = auth_server.copy();
		out.service_server = service_server.copy();
		out.use_cache_lookup = use_cache_lookup;
		out.debug = debug;
		out.meter_shift_server = meter_shift_server;
		return out;
	}
}
