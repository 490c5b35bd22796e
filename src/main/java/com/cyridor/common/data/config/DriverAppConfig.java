/*
 * Holds a driver app's configuration as nested public objects: menus with custom buttons, feature
 * settings and sound effects, plus the automatic flag. The constructor fills features.toggles with
 * an enabled FeatureToggle for each AppFeature in DEFAULT_FEATURES. Those seven features start
 * enabled, while QUICK_CASHIER, REQUIRE_SHIFT and STRICT_STATES get no entry until one is added.
 * Every other nested settings object is created by its field initialiser with the defaults shown.
 */
package com.cyridor.common.data.config;

import com.cyridor.common.data.config.menu.MenuButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverAppConfig
	{
	public Menus menus = new Menus();
	public Features features = new Features();
	public Sound sound = new Sound();
	/** The driver's app sets job states by itself: its auto-state countdowns cannot be aborted. */
	public boolean automatic = false;
	
	/**
	 * Plain getter that returns the automatic field as it stands.
	 */
	public boolean isAutomatic()
		{
		return automatic;
		}
	
	public DriverAppConfig()
		{
		for (AppFeature feature : DEFAULT_FEATURES)
			this.features.toggles.put(feature, new FeatureToggle());
		}
	
	public enum AppFeature
		{
		AUCTIONS,
		STREET_PICK,
		GO_AWAY,
		PERMITS,
		SHIFT_HISTORY,
		ZONES,
		SHOW_PRICE_ESTIMATES,
		QUICK_CASHIER,
		REQUIRE_SHIFT,
		STRICT_STATES
		}
	
	/**
	 * Read by every constructor call, so changing this list's contents changes which toggles later
	 * instances get. Arrays.asList makes the list fixed-size: set works, but add and remove throw.
	 */
	public static List<AppFeature> DEFAULT_FEATURES = Arrays.asList(
			AppFeature.AUCTIONS,
			AppFeature.STREET_PICK,
			AppFeature.GO_AWAY,
			AppFeature.PERMITS,
			AppFeature.SHIFT_HISTORY,
			AppFeature.ZONES,
			AppFeature.SHOW_PRICE_ESTIMATES);
	
	public static class Menus
		{
		public Menu main_menu = new Menu();
		public Menu quanetro = new Menu();
		}
	
	public static class Menu
		{
		public List<MenuButton> custom_buttons = new ArrayList<MenuButton>();
		}
	
	public static class Features
		{
		/**
		 * A feature missing from this map has no toggle object, so a lookup with get returns null
		 * for it.
		 */
		public Map<AppFeature, FeatureToggle> toggles = new HashMap<AppFeature, FeatureToggle>();
		public ZoneSummaryFeature zone_summary = new ZoneSummaryFeature();
		public AuctionsFeature auctions = new AuctionsFeature();
		public ExternalMeterFeature external_meter = new ExternalMeterFeature();
		public ProximityStateFeature proximity_states = new ProximityStateFeature();
		public CustomerAccountFeature customer_account = new CustomerAccountFeature();
		}
	
	public static class FeatureToggle
		{
		public boolean enabled = true;
		}
	
	public static class ZoneSummaryFeature
		{
		public boolean show_nearby = false;
		public int nearby_distance = 1500;
		public boolean sort_nearby = false;
		public boolean hide_children = false;
		public boolean show_debug = false;
		}
	
	public enum AuctionSortMethod
		{
		DISTANCE, EXPIRES
		}
	
	public enum DistanceDisplayMode
		{
		DISTANCE, DRIVING_TIME
		}
	
	public static class AuctionsFeature
		{
		public AuctionSortMethod sort_method = AuctionSortMethod.EXPIRES;
		public DistanceDisplayMode pickup_distance_mode = DistanceDisplayMode.DISTANCE;
		public int post_close_linger_time = 60;
		public boolean close_responded = false;
		}
	
	public static class ExternalMeterFeature
		{
		public boolean ping_on_hire = false;
		}
	
	public static class CustomerAccountFeature
		{
		public boolean show_passenger_name = true;
		public boolean show_passenger_phone = true;
		public boolean show_account_number = true;
		}
	
	public enum ProximityAction
		{
		ARRIVE, PICKUP, CLEARING, DROPOFF, CANCEL
		}
	
	public static class ProximityStateFeature
		{
		public Map<ProximityAction, ProximityStateOptions> actions = new HashMap<ProximityAction, ProximityStateOptions>();
		}
	
	public static class ProximityStateOptions
		{
		/**
		 * Defaults to -1. The actions map that holds these options starts empty, so no action has
		 * options until one is put.
		 */
		public int max_distance = -1;
		}
	
	public static class Sound
		{
		public HashMap<SoundTrigger, SoundEffectSettings> sound_effects = new HashMap<>();
		}
	
	public enum SoundEffect
		{
		ALERT_1,
		ALERT_2,
		ALERT_3,
		CANCELED_1,
		NOTICE_1,
		POP_1,
		}
	
	public enum SoundTrigger
		{
		AUCTION_NEW,
		CHAT_NEW_MESSAGE,
		RUN_NEW,
		RUN_CANCELED,
		RUN_NEXT_STOP_CHANGED,
		RUN_NEXT_STOP_CHANGED_LOOP,
		RUN_PASSENGER_COUNT_CHANGED,
		RUN_STOP_ADDED,
		RUN_STOP_REMOVED,
		RUN_OFFER_NEW,
		RUN_OFFER_TICK
		}
	
	/**
	 * sound_effects keeps one of these per trigger. loops defaults to 1 and volume to 1.0.
	 */
	public static class SoundEffectSettings
		{
		public SoundEffect sound;
		public int loops = 1;
		public float volume = 1f;
		}
	
	}
