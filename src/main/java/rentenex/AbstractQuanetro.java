/*
 * Provides a generic base for a fare meter that holds one trip of type T, builds it from the
 * configuration and payment options whenever a different trip id is started, and turns the command
 * states a subclass reports into on-screen buttons. Subclasses supply command handling, tariff
 * storage, trip creation and the command list. The base keeps the trip until another id is started
 * or clearTrip runs, and passes finished, command, status and started events to the single
 * listener given at construction. A trip's id is its start time, and 0 stands for no trip.
 */
package rentenex;

import app.quanetro.CoreMeterAdapter;
import app.quanetro.MeterView;

import com.cyridor.common.data.config.menu.QuanetroButton;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;

import java.util.List;

import buttons.ButtonControl;

public abstract class AbstractQuanetro<T extends MeterView> {
	public enum QuanetroCommand {START, STOP, PAUSE, WAIT, CLEAR}
	public enum QuanetroType { NONE, IN_APP, CENTRODYNE_S600, CENTRODYNE_S700, PULSAR_2030, MITAX_400, AM32, GARDARIA_F }
	public enum CommandResultCode {OK, NOT_TRACKING, TARIFF_NOT_SET, COMMAND_DISABLED, UNKNOWN_COMMAND}

	/**
	 * Pairs a command with its outcome code. As a non-static inner class, each instance is tied to
	 * an enclosing meter.
	 */
	public class CommandResult {
		public final QuanetroCommand command;
		public final CommandResultCode result;

		public CommandResult(QuanetroCommand command, CommandResultCode result){
			this.command = command;
			this.result = result;
		}
	}

	/**
	 * Holds whether a command is currently offered. It starts enabled until a subclass turns it
	 * off.
	 */
	public class CommandState {
		final QuanetroCommand command;
		boolean enabled = true;

		public CommandState(QuanetroCommand command){
			this.command = command;
		}

		public QuanetroCommand getCommand(){ return command; }

		public boolean isEnabled(){ return enabled; }
		public void setEnabled(boolean value){ enabled = value; }
	}

	/**
	 * The default branch returns null so that addButtons can skip commands that have no button.
	 */
	private QuanetroButton.QuanetroControl toButtonControl(QuanetroCommand command){
		switch(command){
			case START:
				return QuanetroButton.QuanetroControl.start;
			case STOP:
				return QuanetroButton.QuanetroControl.stop;
			case PAUSE:
				return QuanetroButton.QuanetroControl.pause;
			case WAIT:
				return QuanetroButton.QuanetroControl.wait;
			case CLEAR:
				return QuanetroButton.QuanetroControl.clear;
			default:
				return null;
		}
	}

	public interface QuanetroListener {
		void onFinished();
		void onCommand(QuanetroCommand command);
		void onStatus();
		void onStarted();
	}

	private final QuanetroType type;
	private final QuanetroConfiguration configuration;
	private final PaymentOptions paymentOptions;
	private final QuanetroListener listener;
	private T trip;

	protected AbstractQuanetro(QuanetroType type, QuanetroConfiguration configuration, PaymentOptions paymentOptions, QuanetroListener listener){
		this.type = type;
		this.configuration = configuration;
		this.paymentOptions = paymentOptions;
		this.listener = listener;
	}

	/**
	 * startMetering's counterpart for the UI. With startStop set, it builds a compact pair of
	 * buttons: clear, then either start (when START is enabled) or a pause-labelled button that
	 * sends STOP. Otherwise it adds one button per enabled, mapped command in getCommands order.
	 * startStop is unboxed, so null throws NullPointerException.
	 */
	public void addButtons(Boolean startStop, List<ButtonControl> buttons){
		if(!this.isEnabled()) return;

		if(startStop){
			boolean enableStart = false;
			for(CommandState state: this.getCommands()){
				if(!state.isEnabled()) continue;
				switch(state.getCommand()){
					case START:
						enableStart = true;
						break;
				}
			}
			buttons.add(new ButtonControl(QuanetroButton.QuanetroControl.clear) {
				@Override
				public void onClick() {
					// STOP is sent first because a subclass may enable CLEAR only in stop mode, as
					// InAppQuanetro does.
					sendCommand(QuanetroCommand.STOP);
					sendCommand(QuanetroCommand.CLEAR);
				}
			});

			if(enableStart){
				buttons.add(new ButtonControl(QuanetroButton.QuanetroControl.start) {
					@Override
					public void onClick() {
						sendCommand(QuanetroCommand.START);
					}
				});
			} else {
				buttons.add(new ButtonControl(QuanetroButton.QuanetroControl.pause) {
					@Override
					public void onClick() {
						sendCommand(QuanetroCommand.STOP);
					}
				});
			}
		} else {
			// The loop variable is final so the anonymous button can capture it and send that
			// exact command on click.
			for(final CommandState state: getCommands()){
				QuanetroButton.QuanetroControl control = toButtonControl(state.command);
				if(control == null) continue;
				if(!state.isEnabled()) continue;
				buttons.add(new ButtonControl(control) {
					@Override
					public void onClick() {
						sendCommand(state.command);
					}
				});
			}
		}
	}

	public abstract void onReset();
	public abstract void release();
	public abstract AbstractQuanetro<T>.CommandResult sendCommand(QuanetroCommand command);
	public abstract List<CommandState> getCommands();
	public abstract T createTrip(long id, CoreMeterAdapter.MeterConfig config);
	public abstract boolean isEnabled();

	public abstract TariffFormula getTariff();
	public abstract StandardWaitFormula getWaitTariff();
	public abstract void setTariff(int tariff_id, String name, String code, TariffFormula tariff, StandardWaitFormula waitTariff, long graceTime);

	/**
	 * Returns 0 when there is no trip, which startTrip and hasTrip treat as no current trip.
	 */
	public long getTripId(){
		return trip != null ? trip.getStartTime() : 0;
	}

	public T getTrip(){
		return trip;
	}

	public QuanetroType getType(){
		return type;
	}

	public boolean isTripActive(){
		return trip != null && trip.isAttached();
	}

	/**
	 * A trip whose start time is 0 counts as no trip here, even though the reference is set.
	 */
	public boolean hasTrip(){
		return trip != null && getTripId() != 0;
	}

	/**
	 * Returns true only when a new trip was built. Example: with no trip, startTrip(42) builds
	 * trip 42 and returns true. Calling it again with 42 returns false and keeps the same trip.
	 * startTrip(7) then clears trip 42 first and builds trip 7.
	 */
	public boolean startTrip(long tripId){
		long currentTripId = getTripId();
		if(currentTripId != tripId){
			if(currentTripId != 0) clearTrip();
			CoreMeterAdapter.MeterConfig config = new CoreMeterAdapter.MeterConfig();
			config.roundingStep = configuration.tariff_options.amount_unit;
			config.currency = this.paymentOptions.currency;
			config.priceFormat = this.configuration.mode;
			trip = createTrip(tripId, config);
			return true;
		}
		return false;
	}

	public void clearTrip(){
		trip = null;
	}

	/**
	 * These helpers call the listener directly on whatever thread invokes them, including timer
	 * threads in subclasses.
	 */
	protected void notifyFinished(){
		this.listener.onFinished();
	}

	protected void notifyCommand(QuanetroCommand command){
		this.listener.onCommand(command);
	}

	protected void notifyStatus(){ this.listener.onStatus(); }

	protected void notifyStarted(){ this.listener.onStarted(); }
}
