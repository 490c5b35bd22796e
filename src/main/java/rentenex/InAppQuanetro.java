/*
 * Meters fares inside the app. setTariff stores the tariff and wait formula and calls
 * startMetering, which attaches metering models to the current trip, builds a fare updater for the
 * tracking source and schedules a 500 ms refresh that reports status to the listener. sendCommand
 * validates the trip and the command's state, switches the meter mode, applies wait charging, may
 * start spoken price announcements, then notifies the listener and recomputes which commands are
 * enabled. A trip must already exist before setTariff or CLEAR, since startMetering reads it
 * through getTrip(). clearTrip stops the refresh, drops the trip and notifies status.
 */
package rentenex;

import app.jobs.SessionManager;

import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvevo.merchant.util.Utils;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.tariff.formula.StandardMeteredFormula;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.speech.Currency;
import app.speech.Fare;
import app.speech.FareSource;
import app.speech.TtsManager;

import app.quanetro.CoreMeterAdapter;
import app.quanetro.ExtendedMeter;

import app.format.NumberFormats;
import quanetro.format.MeterFormatter;

import meter.FareRate;
import meter.MinimumPriceMeterModel;

import tariff.MeteredFormulaModel;
import updates.FareUpdater;
import tracking.FareUpdaterFactory;

import units.LengthUnit;
import units.UnitSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InAppQuanetro extends AbstractQuanetro<ExtendedMeter> {
	final static Logger LOG = LoggerFactory.getLogger(InAppQuanetro.class);

	private TtsManager announcer = null;
	/**
	 * True means the next announcePrice starts a fresh trip announcement, and false means it
	 * resumes. stopAnnouncing sets it back to true.
	 */
	private boolean announcerReady = true;

	/**
	 * Gives the announcer a live price source that reads the current fare each time it asks.
	 */
	private final FareSource priceSupplier = new FareSource() {
		@Override
		public Fare getFare() {
			return currentPrice();
		}
	};

	/**
	 * release cancels this timer and sets it to null, and startMetering creates a new one if it
	 * finds null.
	 */
	Timer timer = new Timer();
	/**
	 * Null while no refresh is scheduled. startMetering checks it so a second periodic task is
	 * never added.
	 */
	RefreshTask refreshTask = null;
	/*Commands*/
	final EnumMap<QuanetroCommand,CommandState> commandStates = new EnumMap<>(QuanetroCommand.class);

	/**
	 * Its fixed order (START, PAUSE, WAIT, STOP, CLEAR) sets the button order. commandStates
	 * indexes the same objects, so enabling through either one changes both.
	 */
	final ArrayList<CommandState> commandList = new ArrayList<>();

	/* Current metering state */
	CoreMeterAdapter.TariffSettings tariffState;
	/**
	 * Null until setTariff runs. startMetering reads it without a null check.
	 */
	ExtendedMeter.WaitFormulaConfig waitState;
	FareUpdater fareUpdater;

	private final DriverApp app;
	private SessionManager settings;
	private TrackingSource source;

	public InAppQuanetro(DriverApp app, SessionManager settings, QuanetroConfiguration configuration, PaymentOptions paymentOptions, TrackingSource source, QuanetroListener listener){
		super(QuanetroType.IN_APP, configuration, paymentOptions, listener);
		commandList.add(new CommandState(QuanetroCommand.START));
		commandList.add(new CommandState(QuanetroCommand.PAUSE));
		commandList.add(new CommandState(QuanetroCommand.WAIT));
		commandList.add(new CommandState(QuanetroCommand.STOP));
		commandList.add(new CommandState(QuanetroCommand.CLEAR));
		for(CommandState cs: commandList)
			commandStates.put(cs.getCommand(), cs);

		tariffState = null;
		waitState = null;

		this.app = app;
		this.settings = settings;
		this.source = source;

		// The announcer speaks in English with the session's voice, keyed by the driver id as
		// text, and uses the payment currency with "cent" as the subunit word and a comma
		// separator.
		this.announcer = new TtsManager(
				app
				, Locale.ENGLISH
				, settings.getSessionState().voice
				, Integer.toString(app.getSessionManager().getSession().driverId)
				, new Currency(paymentOptions.currency, "cent", ",")
				, 30000L);
	}

	/**
	 * Returns null without an attached trip. Otherwise it formats the chargeable fare in English
	 * and splits on a dot or comma into whole and fractional parts. Example: "12.50" becomes
	 * Fare(12, 50), and "12" becomes Fare(12, 0).
	 */
	private Fare currentPrice(){
		ExtendedMeter trip = getTrip();
		if(trip == null) return null;
		if(!trip.isAttached()) return null;

		String[] tokens = NumberFormats.formatEnglish(trip.getChargeableFare()).split("[.,]");
		return new Fare(Integer.parseInt(tokens[0]),
				tokens.length == 1 ? 0 : Integer.parseInt(tokens[1]));
	}

	/**
	 * Does nothing without a tariff, and only a StandardMeteredFormula is metered; other formula
	 * types leave the trip unchanged. For imperial units, it converts the object that copy()
	 * returns rather than the stored formula.
	 */
	private void startMetering(){
		if(this.tariffState == null) return;

		CoreMeterState state = new CoreMeterState();
		TariffFormula f = this.tariffState.formula;
		if(f instanceof StandardMeteredFormula){
			StandardMeteredFormula metered = (StandardMeteredFormula)f;

			if(settings.getSessionState().units == UnitSystem.IMPERIAL){
				metered = toMetric(metered.copy());
			}

			MeteredFormulaModel model = new MeteredFormulaModel(metered, getTrip().getCurrency());
			MinimumPriceMeterModel meter2 = new MinimumPriceMeterModel(state, metered, true);
			FareRate rate = new FareRate(state, this.waitState.formula);
			// The wait rate's start time is first set to the grace time value. The flag stays
			// false until applyWaitCharge decides the wait charge has begun.
			rate.setStartTime(this.waitState.graceTime);
			ExtendedMeter.WaitSettings waitSettings = new ExtendedMeter.WaitSettings();
			waitSettings.flag = false;
			waitSettings.rate = rate;

			this.getTrip().attachWait(meter2, model, this.tariffState, this.waitState, waitSettings);

			this.fareUpdater = FareUpdaterFactory.create(this.source, meter2, rate);

			// New metering begins in stop mode, so updateCommandStates leaves START, PAUSE, WAIT
			// and CLEAR enabled and STOP disabled.
			this.setMode(CoreMeterState.Mode.stop);
			// The refresh is scheduled only once per task and only if the factory returned an
			// updater. It runs immediately and then every 500 ms.
			if(this.refreshTask == null && fareUpdater != null){
				if(timer == null) timer = new Timer();
				this.refreshTask = new RefreshTask();
				timer.schedule(this.refreshTask, 0, 500);
			}

			notifyStarted();
			notifyStatus();
			updateCommandStates();
		}
	}

	/**
	 * Logs the current mode plus the run, pause, wait and stop counters, the movement counters and
	 * the initial, free and paid wait counters. It returns silently if the trip has no state.
	 */
	private void logState(){
		CoreMeterState state = getTrip().getState();
		if(state == null) return;

		LOG.info("Quanetro, Current mode: {}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}\n" +
						"{}"
				, state.mode
				, MeterFormatter.formatLine("run", state.mode_counters.get(CoreMeterState.Mode.run))
				, MeterFormatter.formatLine("pause", state.mode_counters.get(CoreMeterState.Mode.pause))
				, MeterFormatter.formatLine("wait", state.mode_counters.get(CoreMeterState.Mode.wait))
				, MeterFormatter.formatLine("stop", state.mode_counters.get(CoreMeterState.Mode.stop))

				, MeterFormatter.formatLine("moving", state.movement_counters.get(CoreMeterState.MovementType.moving))
				, MeterFormatter.formatLine("traffic", state.movement_counters.get(CoreMeterState.MovementType.traffic))

				, MeterFormatter.formatLine("init wait", state.wait_counters.get(CoreMeterState.WaitType.initial))
				, MeterFormatter.formatLine("free wait", state.wait_counters.get(CoreMeterState.WaitType.free))
				, MeterFormatter.formatLine("paid wait", state.wait_counters.get(CoreMeterState.WaitType.paid)));
	}

	/**
	 * Acts only while the flag is false. With a positive grace time, the start time becomes the
	 * later of that value and the server time, and the flag stays false, so every START or WAIT
	 * re-evaluates it. Otherwise, once the run counter has time above 0, the start time is set to
	 * now and the flag is set, so later calls do nothing.
	 */
	private void applyWaitCharge(){
		ExtendedMeter.WaitSettings wsettings = getTrip().getWaitSettings();
		if(wsettings != null && !wsettings.flag){
			long tnow = SessionManager.currentServerTime();
			ExtendedMeter.WaitFormulaConfig wfconfig = getTrip().getWaitFormula();
			if(wfconfig != null && wfconfig.graceTime > 0){
				long t = Math.max(wfconfig.graceTime, tnow);
				wsettings.rate.setStartTime(t);
			} else if(getTrip().isAttached() && getTrip().getModel().getState().mode_counters.get(CoreMeterState.Mode.run).time > 0){
				wsettings.rate.setStartTime(tnow);
				wsettings.flag = true;
			}
		}
	}

	/**
	 * Every mode change passes through here so that each one is logged.
	 */
	private void setMode(CoreMeterState.Mode mode){
		getTrip().setMode(mode);
		logState();
	}

	/* Converts the formula's distances from yards to meters */
	private StandardMeteredFormula toMetric(StandardMeteredFormula formula){
		// Changes the given formula in place and returns it. The initial distance and both
		// distances of each rate are converted and cast back to float.
		formula.mInitialDistance = (float)LengthUnit.YARD.convert(formula.mInitialDistance, LengthUnit.METER);
		for(DistanceRate r: formula.mDistanceRates){
			r.mPerDistance = (float)LengthUnit.YARD.convert(r.mPerDistance, LengthUnit.METER);
			r.mForDistance = (float)LengthUnit.YARD.convert(r.mForDistance, LengthUnit.METER);
		}
		return formula;
	}

	public void pauseAnnouncing(){
		this.announcer.announceDisabled();
	}

	public void stopAnnouncing(){
		this.announcer.shutdown();
		announcerReady = true;
	}

	/**
	 * The first call after construction or stopAnnouncing announces the trip start with the
	 * current price. Later calls resume using the live price source.
	 */
	public void announcePrice(){
		if(announcerReady){
			announcerReady = false;
			this.announcer.announceTripStart(currentPrice(), priceSupplier);
		} else {
			this.announcer.resumeTrip(priceSupplier);
		}
	}

	public CommandState findCommand(QuanetroCommand command){
		return commandStates.get(command);
	}

	public boolean isSpeaking(){
		return this.announcer.isRunning();
	}

	/**
	 * Runs only while speech is active. A null price is reported as an error, labelled "null" when
	 * there is no trip and "not initialized" when the trip is unattached, and nothing is spoken.
	 */
	public void announceTripEnd(){
		if(isSpeaking()){
			Fare price = currentPrice();
			if(price == null){
				util.ErrorLog.report(
					new Exception(String.format("TTS failed to report trip end price. Quanetro state: %s", (getTrip() == null ? "null" : "not initialized")))
				);
				return;
			}
			this.announcer.announceTripEnd(price);
		}
	}

	/**
	 * Clears the trip before cancelling the timer. After this, startMetering must create a new
	 * timer before refreshing again.
	 */
	@Override
	public void release() {
		clearTrip();
		timer.cancel();
		timer = null;
	}

	@Override
	public List<CommandState> getCommands() {
		return commandList;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public TariffFormula getTariff() {
		return this.tariffState == null ? null : this.tariffState.formula;
	}

	@Override
	public StandardWaitFormula getWaitTariff() {
		return this.waitState == null ? null : this.waitState.formula;
	}

	@Override
	public void setTariff(int id, String name, String code, TariffFormula tariff, StandardWaitFormula waitTariff, long graceTime) {
		this.tariffState = new CoreMeterAdapter.TariffSettings();
		this.tariffState.formula = tariff;
		this.tariffState.id = id;
		this.tariffState.name = name;
		this.tariffState.code = code;

		this.waitState = new ExtendedMeter.WaitFormulaConfig();
		this.waitState.formula = waitTariff;
		this.waitState.graceTime = graceTime;

		startMetering();
	}

	/**
	 * With an active trip, every command except CLEAR is enabled; in stop mode, STOP is turned off
	 * and CLEAR on. Without one, all are disabled. notifyFinished fires after every recompute, not
	 * only at trip end.
	 */
	void updateCommandStates(){
		if(this.isTripActive()){
			for(CommandState state: commandList){
				state.setEnabled(true);
			}
			commandStates.get(QuanetroCommand.CLEAR).setEnabled(false);

			CoreMeterState.Mode mode = getTrip().getMode();
			switch(mode){
				case stop:
					commandStates.get(QuanetroCommand.STOP).setEnabled(false);
					commandStates.get(QuanetroCommand.CLEAR).setEnabled(true);
					break;
			}
		} else {
			for(CommandState state: commandList)
				state.setEnabled(false);
		}

		notifyFinished();
	}

	@Override
	public CommandResult sendCommand(QuanetroCommand command){
		if(!hasTrip()) return new CommandResult(command, CommandResultCode.NOT_TRACKING);
		CommandState state = findCommand(command);
		if(state == null) return new CommandResult(command, CommandResultCode.UNKNOWN_COMMAND);
		if(!getTrip().isAttached()) return new CommandResult(command, CommandResultCode.TARIFF_NOT_SET);
		if(!state.isEnabled()) return new CommandResult(command, CommandResultCode.COMMAND_DISABLED);

		switch(state.getCommand()){
			case START: {
				setMode(CoreMeterState.Mode.run);
				applyWaitCharge();
				// The announcer preference is read from the default shared preferences and
				// defaults to off.
				boolean announce = PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Utils.getString(R.string.pref_main_key_fare_announcer), false);
				if(announce && !isSpeaking())
					announcePrice();
			}
			break;

			case PAUSE: {
				setMode(CoreMeterState.Mode.pause);
			}
			break;

			case WAIT:{
				setMode(CoreMeterState.Mode.wait);
				applyWaitCharge();
			}
			break;

			// Re-runs startMetering, which attaches fresh models to the same trip, replaces the
			// fare updater and returns to stop mode; an existing refresh task keeps running with
			// the new updater.
			case CLEAR:{
				startMetering();
			}
			break;

			case STOP: {
				setMode(CoreMeterState.Mode.stop);
			}
			break;

			default:{
				return new CommandResult(command, CommandResultCode.UNKNOWN_COMMAND);
			}
		}

		// Listeners are told of the change before the command states are recomputed, and
		// updateCommandStates then fires notifyFinished.
		notifyCommand(command);
		notifyStatus();

		updateCommandStates();
		return new CommandResult(command, CommandResultCode.OK);
	}

	@Override
	public void onReset() {
	}

	@Override
	public void clearTrip() {
		TimerTask task = this.refreshTask;
		if(task != null){
			task.cancel();
			this.refreshTask = null;
			this.fareUpdater = null;
		}
		super.clearTrip();

		if( isSpeaking() && getTrip() != null)
			this.announcer.announceTripEnd(currentPrice());

		notifyStatus();

		DriverApp.getInstance().getSipCallManager().onTripCleared();
	}

	@Override
	public ExtendedMeter createTrip(long id, CoreMeterAdapter.MeterConfig config) {
		return new ExtendedMeter(id, config);
	}

	/**
	 * fareUpdater is read once into a local, so clearing it from another thread between the check
	 * and the call has no effect. Anything thrown is caught because an exception escaping run
	 * would end the Timer's thread and all of its tasks.
	 */
	class RefreshTask extends TimerTask {
		@Override
		public void run() {
			try{
				FareUpdater updater = fareUpdater;
				if(updater != null){
					updater.update();
					notifyStatus();
				}
			} catch (Throwable ex){
				// errors in a single refresh tick are ignored
			}
		}
	}

	/**
	 * Passed to FareUpdaterFactory to choose which kind of fare updater startMetering builds.
	 */
	public enum TrackingSource {
		OBD2, GPS
	}
}
