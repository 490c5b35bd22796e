/*
 * Holds a passenger app's branding configuration as public mutable fields. The app record carries
 * an id, the owning company_id, a timestamp and an AppConfig, which pairs a string-keyed map of
 * image assets with BrandingSettings. The constructor and field initialisers create app_config,
 * assets, settings, both provider lists, formats and ui, so none of these is null on a fresh
 * instance. map_center and id start null. MapSource picks the map provider, and Asset names two
 * logo constants that each carry a class and a scale flag.
 */
package com.cyridor.common.data.brand.passenger;

import com.cyridor.common.data.brand.asset.ImageAsset;
import com.cyridor.common.data.settings.FormatSettings;
import com.cyridor.common.data.settings.UiSettings;

import java.util.ArrayList;
import java.util.HashMap;

import geo.GeoPoint;

public class PassengerApp
	{
	public boolean enabled = true;
	public String id;
	public int company_id;
	public int timestamp;
	public AppConfig app_config;
	
	public PassengerApp()
		{
		app_config = new AppConfig();
		}
	
	public static class AppConfig
		{
		public HashMap<String, ImageAsset> assets = new HashMap<>();
		public BrandingSettings settings = new BrandingSettings();
		
		}
	
	/**
	 * Feature switches and defaults for the app. Booleans without an initialiser start false, so
	 * only message_to_driver_enabled, allow_pickup_panning, show_quotes_including_vat and
	 * private_hire_service are on by default.
	 */
	public static class BrandingSettings
		{
		public boolean require_open_session;
		public boolean hail_enabled;
		public boolean rate_driver_enabled;
		public boolean set_destination_enabled;
		public boolean requires_when;
		public boolean select_passenger_count;
		public boolean editable_address_field;
		public boolean account_booking_forced;
		public boolean account_booking_filter_by_companyid;
		public int provideridx;
		public GeoPoint map_center;
		/**
		 * provideridx is a plain int that defaults to 0 and is kept apart from the providers and
		 * external_providers id lists.
		 */
		public ArrayList<Integer> providers = new ArrayList<>();
		public ArrayList<Integer> external_providers = new ArrayList<>();
		public boolean require_destination;
		public boolean asap_disabled;
		public boolean require_phone_verification;
		public boolean hide_price_before_booking;
		public boolean disable_facebook_login;
		public boolean message_to_driver_enabled = true;
		public boolean select_bags = false;
		public boolean select_wheelchair = false;
		public boolean custom_user_space;
		public boolean disable_track_my_ride = false;
		public boolean allow_dropoff_panning = false;
		public boolean allow_pickup_panning = true;
		public boolean autocomplete_poi = false;
		public boolean social_sharing_enabled;
		public boolean driver_pictures_enabled;
		public boolean show_quotes_including_vat = true;
		public boolean use_custom_receipt = false;
		public boolean use_vehicle_class = false;
		public boolean forced_login = false;
		public boolean delivery_service = false;
		public boolean collect_service = false;
		public boolean private_hire_service = true;
		public boolean flex_bus_service = false;
		public boolean disable_account_creation = false;
		
		public MapSource map_source = MapSource.GOOGLE;
		
		/**
		 * The custom text and URL fields default to empty strings rather than null.
		 */
		public String custom_registration_url = "";
		public String custom_forgot_password_url = "";
		public String custom_shopping_description = "";
		public String custom_collect_description = "";
		
		public FormatSettings formats = new FormatSettings();
		
		public UiSettings ui = new UiSettings();
		}
	
	public enum MapSource
		{
		GOOGLE, PELIAS
		}
	
	public enum Asset
		{
		drawer_logo(ImageAsset.class, true), toolbar_logo(ImageAsset.class, true);
		
		private Asset(Class<?> type, boolean scale)
			{
			this.type = type;
			this.scale = true;
			}
		
		public final Class<?> type;
		public final boolean scale;
		
		}
	}
