package rentenex;

import app.meter2.MeterStatusListener;
import com.cyridor.driver.app.DriverApp;
import android.content.Context;
import android.content.SharedPreferences;

import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.MeterStatus;
import app.meter.MeterStatusMessage;
import app.meter.TripInfo;
import app.quanetro.CoreMeterAdapter;
import app.quanetro.StateBackedMeter;

import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.common.data.tariff.formula.StandardWaitFormula;
import com.cyridor.common.data.tariff.formula.TariffFormula;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.dispatch.x.R;
import com.cyridor.taximeterconnection.quanetro.AM32;
import com.cyridor.taximeterconnection.quanetro.GardariaF;
import com.cyridor.taximeterconnection.quanetro.QuaneTro;

import java.util.Collections;
import java.util.List;

import printer.bluetooth.ConnectionState;

/**
 * The meter of a job when an external taximeter runs it: the fare and the trip are the device's,
 * so the app's meter commands are not offered; what a meter state means for the job (a street job
 * started, or nothing) is the event mapper's.
 */
public class MeterSession extends AbstractQuanetro<StateBackedMeter> {
    /** What a meter state leads to. */
    public enum MeterEvent {
        NOP, STREET_PICK, GO_AWAY;

        /** The company's start action; USER_OPTION takes the driver's setting (a start action's name). */
        public static MeterEvent fromStartAction(QuanetroConfiguration.QuanetroStartAction action, SharedPreferences preferences, Context context) {
            if (action == QuanetroConfiguration.QuanetroStartAction.USER_OPTION) {
                String chosen = preferences.getString(context.getString(R.string.pref_main_key_quanetro_start_event), "STREET_PICK");
                try {
                    action = QuanetroConfiguration.QuanetroStartAction.valueOf(chosen);
                } catch (IllegalArgumentException e) {
                    action = QuanetroConfiguration.QuanetroStartAction.STREET_PICK;
                }
            }
            switch (action) {
                case STREET_PICK:
                    return STREET_PICK;
                case GO_AWAY:
                    return GO_AWAY;
                default:
                    return NOP;
            }
        }
    }

    public interface EventMapper {
        MeterEvent toEvent(MeterStatus.MeterState state);
    }

    private final EventMapper mapper;
    private final QuaneTro device;
    private final QuaneTro.QuaneTroListener statusListener;

    public MeterSession(EventMapper mapper, QuaneTro device, QuanetroConfiguration configuration, PaymentOptions paymentOptions,
                        Context context, QuanetroListener listener) {
        super(device instanceof AM32 ? QuanetroType.AM32 : device instanceof GardariaF ? QuanetroType.GARDARIA_F : QuanetroType.CENTRODYNE_S600, configuration, paymentOptions, listener);
        this.mapper = mapper;
        this.device = device;
        final MeterStatusListener hireListener = new MeterStatusListener(mapper, (DriverApp) context);
        // The trip's fare is the device's, read before the status listener acts on the message. A meter off duty
        // (no open shift) holds only closed shifts: those it stores are emptied to the shift API.
        this.statusListener = message -> {
            if (getTrip() != null) {
                getTrip().setState(fareState(device.getTripStats()));
            }
            if (message instanceof MeterStatusMessage && ((MeterStatusMessage) message).getStatus().getStatus() == MeterStatus.MeterState.OFF_DUTY) {
                for (CommandBatch batch : device.getSupportedCommands()) {
                    if (batch.getType() == Command.CommandType.EMPTY_SHIFTS) device.handleCommand(new Command(Command.CommandType.EMPTY_SHIFTS));
                }
            }
            hireListener.onMessage(message);
        };
        if (device != null) {
            device.addListener(statusListener);
        }
    }

    @Override
    public void onReset() {
    }

    @Override
    public void release() {
        if (device != null) {
            device.removeListener(statusListener);
        }
    }

    @Override
    public CommandResult sendCommand(QuanetroCommand command) {
        return new CommandResult(command, CommandResultCode.COMMAND_DISABLED);
    }

    @Override
    public List<CommandState> getCommands() {
        return Collections.emptyList();
    }

    @Override
    public StateBackedMeter createTrip(long id, CoreMeterAdapter.MeterConfig config) {
        StateBackedMeter trip = new StateBackedMeter(id, config);
        if (device != null) {
            trip.setState(fareState(device.getTripStats()));
        }
        return trip;
    }

    /** The device's trip as meter counters: its fare (thousandths), running while hired. */
    private CoreMeterState fareState(TripInfo info) {
        CoreMeterState state = new CoreMeterState();
        state.mode = device.getStatus().getStatus() == MeterStatus.MeterState.HIRED ? CoreMeterState.Mode.run : CoreMeterState.Mode.stop;
        state.total_counter.fare = info.getFare();
        return state;
    }

    @Override
    public boolean isEnabled() {
        return device != null && device.getState() == ConnectionState.STATE_CONNECTED;
    }

    @Override
    public TariffFormula getTariff() {
        return null;
    }

    @Override
    public StandardWaitFormula getWaitTariff() {
        return null;
    }

    @Override
    public void setTariff(int tariff_id, String name, String code, TariffFormula tariff, StandardWaitFormula waitTariff, long graceTime) {
    }
}
