/*
 * Adapts a Gardaria client to a generic meter interface. Commands arrive through handleCommand,
 * are looked up by type in a handler map, are decoded by the static CommandDecoder objects and are
 * forwarded as asynchronous client calls. Each handler returns an OK result at once, and the real
 * outcome is sent later through the event bus as a CommandMessage acknowledgement or an
 * ErrorMessage. Client pushes and command callbacks both land in the same on* methods, which keep
 * the latest meter, shift and connection status in fields. publishState combines those three
 * fields through resolveMode and emits a MeterStatusMessage only when the resolved state changes.
 */
package app.gardaria;

import android.content.Context;
import android.util.Log;

import app.dispatch.ConnectionStatus;
import app.printer.ShiftService;
import app.settings.ActiveTrip;
import app.settings.Shift;
import app.settings.EmptyShiftProgress;
import app.settings.Meter;
import app.settings.Extra;
import app.settings.Money;
import app.settings.Payment2;
import app.settings.Tariff2;
import app.settings.QuanetroInformation;
import app.settings.Trip;

import app.syririo.Callback;
import app.syririo.Listener;
import app.syririo.QuanetroApi;
import app.syririo.QuanetroDelegate;

import app.meter.Command;
import app.meter.CommandBatch;
import app.meter.CommandMessage;
import app.meter.CommandResult;
import app.meter.ErrorMessage;
import app.meter.LabeledValue;
import app.meter.MeterInfo;
import app.meter.MeterInfoMessage;
import app.meter.MeterStatus;
import app.meter.MeterStatusMessage;
import app.meter.TripInfo;
import app.meter.TripInfoMessage;

import com.cyridor.taximeterconnection.generic.ExternalDevice;
import com.cyridor.taximeterconnection.quanetro.QuaneTro;

import text.layout.TextDocument;

import kotlin.Unit;

import errors.CommandException;
import printer.bluetooth.ConnectionState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges the Gardaria client and the generic meter interface. It turns incoming Commands into
 * client calls, and turns client updates into meter messages and a single resolved MeterStatus.
 */
public class GardariaCore {
    public static String logTag = "GardariaCore";
    /**
     * Built in the constructor as a QuanetroDelegate and cast back to that type so the client can
     * be created from it.
     */
    QuanetroApi config;
    GardariaClient client;
    final QuaneTro.QuaneTroListener eventBus;
    final ExternalDevice.StateListener stateListener;
    /**
     * Starts as STATE_INITIATING and changes only through setConnectionState, which is called by
     * connect and by onMeterState; each change is reported to stateListener.
     */
    ConnectionState connectionState;
    QuanetroInformation deviceInfo;
    /**
     * Latest connection status pushed by the client. It stays null until the first push, and while
     * it is null resolveMode always returns DISABLED.
     */
    ConnectionStatus meterState;
    /**
     * Latest shift, taken from shift pushes or from the START_SHIFT and END_SHIFT callbacks; once
     * the connection is up, a null value resolves to OFF_DUTY.
     */
    Shift driverState;
    /**
     * Latest trip. REQUEST_STATUS tags its meter update with this trip's id, or with -1 when there
     * is no trip.
     */
    ActiveTrip activeTrip;
    /**
     * Latest meter, replaced on every trip or status update, and set to null when no trip is
     * active.
     */
    Meter meter;
    /**
     * Last state sent as a MeterStatusMessage. It starts null and resolveMode never returns null,
     * so the first publishState always emits.
     */
    MeterStatus.MeterState lastStatus;

    /**
     * One handler per command type: getCommand describes the advertised command and its
     * parameters, and execute decodes a received command and starts the matching client call.
     */
    interface CommandHandler {
        CommandBatch getCommand();
        CommandResult execute(Command command) throws CommandException;
    }

    /**
     * Filled by the instance initializer below. That initializer runs after this field is assigned
     * because it comes later in the class, and the static decoders it reads already exist once the
     * class is loaded.
     */
    HashMap<Command.CommandType, CommandHandler> handlers = new HashMap<>();

    {
        handlers.put(Command.CommandType.REQUEST_TRIP_INFO, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.REQUEST_TRIP_INFO);

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // On success the trip goes through onTripInfo, which updates the meter and
                // republishes the state, before the ack is sent.
                client.fetchActiveTrip(new Callback<ActiveTrip>() {
                    @Override
                    public void onSuccess(ActiveTrip ret) {
                        onTripInfo(ret);
                        sendAck(command);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        sendError("Failed to get trip info: "+ex.getMessage(), command);
                        Log.w(logTag, "Failed to get active trip: "+ex.toString());
                    }
                });

                // Returned before the callback fires, so OK here only means the request was
                // started; the outcome follows as an ack or an error message.
                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.REQUEST_STATUS, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.REQUEST_STATUS);

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // The meter that comes back is tagged with the id of the currently held trip, or
                // with -1 when no trip is held.
                client.fetchStatus(true, true, new Callback<Meter>() {
                    @Override
                    public void onSuccess(Meter ret) {
                        onMeterUpdate(ret, activeTrip != null ? activeTrip.getId() : -1);
                        sendAck(command);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        sendError("Failed to get meter: "+ex.getMessage(), command);
                        Log.w(logTag, "Failed to get active trip: "+ex.toString());
                    }
                });

                return okResult(command.getType());
            }
        });


        handlers.put(Command.CommandType.GO_HIRED, new CommandHandler() {
            final List<CommandBatch.BatchEntry> parameters = new ArrayList<>();
            CommandBatch batch;

            {
                // Advertises the tariff id and fixed-price flag, then the price entry re-created
                // through appendParameters, so this batch lists three entries.
                parameters.addAll(tariffParser.getParameters());
                appendParameters(parameters, tariffPriceParser.getParameters());
                batch = new CommandBatch(Command.CommandType.GO_HIRED, parameters);
            }

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                app.settings.Tariff2 tariff = tariffParser.decode(command);
                // Stays zero for tariffs that are not fixed price; the price parameter is read
                // only for fixed-price tariffs, so it may be absent otherwise.
                Money priceValue = app.settings.Money.Companion.getZero();

                if (tariff.isFixedPrice()) {
                    priceValue = tariffPriceParser.decode(command);
                }

                client.startTrip(tariff, priceValue,
                        new Callback<ActiveTrip>() {
                            @Override
                            public void onSuccess(ActiveTrip ret) {
                                onTripInfo(ret);
                                sendAck(command);
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                sendError("Failed to go hired: "+ex.getMessage(), command);
                                Log.w(logTag, "Failed to start trip: "+ex.toString());
                            }
                        });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.GO_VACANT, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.GO_VACANT, paymentTypeParser.getParameters());

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // An unknown payment string leaves decode as a CommandException, and handleCommand
                // turns it into a failed result, so endTrip is never called.
                final Payment2 paymentType = paymentTypeParser.decode(command);

                client.endTrip(
                        paymentType,
                        new Callback<app.settings.Trip>() {
                            @Override
                            public void onSuccess(Trip ret) {
                                // The returned trip is not stored; only the ack is sent.
                                sendAck(command);
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                sendError("Failed end trip: "+ex.getMessage(), command);
                                Log.w(logTag, "Failed end trip: "+ex.toString());
                            }
                        });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.START_SHIFT, new CommandHandler() {
            // Both ids are read as ints under these names and passed to startShift in this order,
            // vehicle first.
            CommandBatch.BatchEntry vehicleId = new CommandBatch.BatchEntry("gardaria:vehicle:id", false);
            CommandBatch.BatchEntry driverId = new CommandBatch.BatchEntry("gardaria:driver:id", false);
            final CommandBatch batch = new CommandBatch(Command.CommandType.START_SHIFT,
                    Arrays.asList(vehicleId, driverId));

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                int vehicleIdValue = command.getInt(vehicleId.name);
                int driverIdValue = command.getInt(driverId.name);

                client.startShift(vehicleIdValue, driverIdValue,
                        new Callback<Shift>() {
                            @Override
                            public void onSuccess(Shift ret) {
                                // The returned shift replaces driverState, which can move the
                                // resolved state away from OFF_DUTY.
                                onDriverUpdate(ret);
                                sendAck(command);
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                sendError("Failed to start shift: "+ex.getMessage(), command);
                                Log.w(logTag, "GardariaF failed to start shift: "+ex.toString());
                            }
                        });

                return okResult(command.getType());
            }
        });


        handlers.put(Command.CommandType.END_SHIFT, new CommandHandler() {
            CommandBatch.BatchEntry breakTime = new CommandBatch.BatchEntry("gardaria:break_time", false);
            final CommandBatch batch = new CommandBatch(Command.CommandType.END_SHIFT,
                    Arrays.asList(breakTime));

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                int breakTimeValue = command.getInt(breakTime.name);

                // Integer division by 60 before sending: 150 becomes 2, and anything below 60
                // becomes 0.
                client.endShift(breakTimeValue/60,
                        new Callback<Shift>() {
                            @Override
                            public void onSuccess(Shift ret) {
                                onDriverUpdate(ret);
                               sendAck(command);
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                sendError("Failed to end shift: "+ex.getMessage(), command);
                                Log.w(logTag, "GardariaF failed to end shift: "+ex.toString());
                            }
                        });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.EMPTY_SHIFTS, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.EMPTY_SHIFTS);

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // Progress reports send nothing and each one is answered with true; only the final
                // success or failure reaches the event bus.
                client.emptyShifts(new GardariaClient.EmptyShiftsCallback() {
                    @Override
                    public boolean onProgress(EmptyShiftProgress progress) {
                        return true;
                    }

                    @Override
                    public void onFailure(ShiftService.EmptyShiftsException ex) {
                        sendError("Failed to empty shifts: "+ex.getMessage(), command);
                    }

                    @Override
                    public void onSuccess() {
                        sendAck(command);
                    }
                });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.GO_TIME_OFF, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.GO_TIME_OFF);

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // Takes no parameters, and the ack carries no state change. TIMEOFF only appears
                // once a meter reporting Stopped or Idle is received.
                client.goTimeOff(new Callback<Unit>() {
                    @Override
                    public void onSuccess(Unit ret) {
                        sendAck(command);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        sendError("Failed to go time off: "+ex.getMessage(), command);
                        Log.w(logTag, "Failed to go time off: "+ex.toString());
                    }
                });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.SET_TARIFF, new CommandHandler() {
            final List<CommandBatch.BatchEntry> parameters = new ArrayList<>();
            final CommandBatch batch;

            {
                // Uses the same three-entry parameter layout as GO_HIRED, built the same way.
                parameters.addAll(tariffParser.getParameters());
                appendParameters(parameters, tariffPriceParser.getParameters());
                batch = new CommandBatch(Command.CommandType.SET_TARIFF, parameters);
            }

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                app.settings.Tariff2 tariff = tariffParser.decode(command);
                // Unlike GO_HIRED, a tariff that is not fixed price is sent with a null price
                // rather than zero.
                Money priceValue = null;

                if (tariff.isFixedPrice()) {
                    priceValue = tariffPriceParser.decode(command);
                }

                client.setTariff(tariff, priceValue,
                        new Callback<Unit>() {
                            @Override
                            public void onSuccess(Unit ret) {
                                sendAck(command);
                            }

                            @Override
                            public void onFailure(Throwable ex) {
                                sendError("Failed to go hired: "+ex.getMessage(), command);
                                Log.w(logTag, "Failed to start trip: "+ex.toString());
                            }
                        });

                return okResult(command.getType());
            }
        });

        handlers.put(Command.CommandType.PRINT, new CommandHandler() {
            final CommandBatch batch = new CommandBatch(Command.CommandType.PRINT, printTextParser.getParameters());

            @Override
            public CommandBatch getCommand() {
                return batch;
            }

            @Override
            public CommandResult execute(Command command) {
                // The whole text arrives as one string parameter and becomes one document line per
                // newline-separated part.
                TextDocument document = printTextParser.decode(command);

                client.print(document, new Callback<Unit>() {
                    @Override
                    public void onSuccess(Unit ret) {
                        sendAck(command);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        sendError("Faile to print: "+ex, command);
                    }
                });

                return okResult(command.getType());
            }
        });

    }

    /**
     * Creates the client and subscribes to its trip, shift, info and connection pushes. Each push
     * is routed to the same on* method that command callbacks use, so pushed and fetched data
     * update state in the same way. No connection is opened here; connect does that.
     */
    public GardariaCore(String instanceKey, boolean sandbox,
                       final QuaneTro.QuaneTroListener eventBus,
                       final ExternalDevice.StateListener stateListener) {
        this.connectionState = ConnectionState.STATE_INITIATING;
        this.deviceInfo = null;
        this.config = new QuanetroDelegate(instanceKey, sandbox);
        this.client = new GardariaClient((QuanetroDelegate) this.config);
        this.eventBus = eventBus;
        this.stateListener = stateListener;

        this.client.addTripListener(new Listener<ActiveTrip>() {
            @Override
            public void onUpdate(ActiveTrip response) {
                onTripInfo(response);
            }
        });

        this.client.addShiftListener(new Listener<Shift>() {
            @Override
            public void onUpdate(Shift response) {
                onDriverUpdate(response);
            }
        });

        this.client.addInfoListener(new GardariaClient.InfoListener() {
            @Override
            public void onInfo(QuanetroInformation quanetroInformation) {
                onDeviceInfo(quanetroInformation);
            }
        });

        this.client.addConnectionListener(new GardariaClient.ConnectionListener() {
            @Override
            public void onConnectionChanged(ConnectionStatus connectionChanged) {
                onMeterState(connectionChanged);
            }
        });
    }

    /**
     * Checks run in priority order. A missing connection status, or one that is not connected or
     * not started, gives DISABLED; then a missing shift gives OFF_DUTY; then a missing meter gives
     * VACANT; only after that does the meter's own status decide. For example, a connected and
     * started status with a shift but no trip yields VACANT, while a meter reporting Stopped
     * yields TIMEOFF.
     */
    static MeterStatus.MeterState resolveMode(Meter meter,
                                              Shift em,
                                              ConnectionStatus initialStatus) {
        if (initialStatus == null) {
            return MeterStatus.MeterState.DISABLED;
        }

        if (!initialStatus.isConnected() ||
                !initialStatus.isStarted()) {
            return MeterStatus.MeterState.DISABLED;
        }

        if (em == null) {
            return MeterStatus.MeterState.OFF_DUTY;
        }

        if (meter == null) {
            return MeterStatus.MeterState.VACANT;
        }

        // NoShiftStarted and SpecialFunction both map to OFF_DUTY, and Stopped and Idle both map
        // to TIMEOFF; any other status falls back to DISABLED.
        switch (meter.getStatus()) {
            case NoShiftStarted:
                return MeterStatus.MeterState.OFF_DUTY;

            case ForHire:
                return MeterStatus.MeterState.VACANT;

            case Hired:
                return MeterStatus.MeterState.HIRED;

            case Stopped:
            case Idle:
                return MeterStatus.MeterState.TIMEOFF;

            case SpecialFunction:
                return MeterStatus.MeterState.OFF_DUTY;

            default:
                return MeterStatus.MeterState.DISABLED;
        }
    }

    static CommandResult okResult(Command.CommandType type) {
        return new CommandResult(type, CommandResult.ResultCode.OK);
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown unchanged.
        // The RuntimeException return type only lets callers write throw sneakyThrow(...), so the
        // compiler treats that branch as ending.
        throw (T) thrown;
    }

    /**
     * Maps the client's connected flag onto connectionState: a drop while CONNECTED sets NONE, and
     * a connected report in any other state sets CONNECTED. The two branches need opposite values
     * of isConnected, so at most one runs per call. The state is republished either way, because
     * this status feeds resolveMode.
     */
    private void onMeterState(ConnectionStatus response) {
        this.meterState = response;
        if (connectionState == ConnectionState.STATE_CONNECTED &&
                !response.isConnected()) {
            setConnectionState(ConnectionState.STATE_NONE);
        }
        if (connectionState != ConnectionState.STATE_CONNECTED &&
                response.isConnected()) {
            setConnectionState(ConnectionState.STATE_CONNECTED);
        }

        publishState();
    }

    /**
     * Forwards the vehicle id, Quanetro id, version name and driver id as a MeterInfoMessage, with
     * the driver id converted to its decimal string.
     */
    private void onDeviceInfo(QuanetroInformation response) {
        deviceInfo = response;

        if (deviceInfo != null) {
            MeterInfo meter = new MeterInfo();
            meter.setVehicleId(response.getVehicleId());
            meter.setPlate(response.getQuanetroId());
            meter.setMeterId(response.getVersion().name());
            meter.setDriverId(Integer.toString(response.getDriverId()));
            eventBus.onMessage(new MeterInfoMessage(meter));
        }

        // A null info sends no MeterInfoMessage but still republishes the state.
        publishState();
    }

    /**
     * Sends the failure as a labelled value carrying the failed command's id, or -1 for failures
     * with no command, such as connect and disconnect.
     */
    private void sendError(String message, Command relevantCommand) {
        eventBus.onMessage(new ErrorMessage(
                LabeledValue.empty()
                        .withLabel(message)
                        .withValue(relevantCommand != null ? relevantCommand.getCommandId() : -1L)));
    }


    /**
     * The acknowledgement is the received command itself wrapped in a CommandMessage.
     */
    private void sendAck(Command relevantCommand) {
        eventBus.onMessage(new CommandMessage(relevantCommand));
    }

    /**
     * Every connection state change goes through here, so stateListener, when one was given, sees
     * each change.
     */
    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        if (stateListener != null) {
            stateListener.onStateChanged(connectionState);
        }
    }

    /**
     * Copies each entry's name into a new entry with the flag set to true, the same flag the
     * fixed-price entry is created with. For example, the price entry, created with false by its
     * decoder, appears with true in the GO_HIRED and SET_TARIFF batches. The list passed in is
     * changed and also returned.
     */
    List<CommandBatch.BatchEntry> appendParameters(List<CommandBatch.BatchEntry> into,
                                                   List<CommandBatch.BatchEntry> more) {
        for (CommandBatch.BatchEntry e : more) {
            into.add(new CommandBatch.BatchEntry(e.name, true));
        }

        return into;
    }

    /**
     * Returns early unless the client reports ready. A successful disconnect needs no action, and
     * a failure is reported as an error with no command id.
     */
    public void disconnect() {
        if (!client.isReady()) {
            return;
        }

        client.disconnect(false,
                new Callback<Unit>() {
                    @Override
                    public void onSuccess(Unit ret) {

                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        sendError("Failed to disconnect gardaria: "+ex.getMessage(), null);
                        Log.w(logTag, "GardariaF failed to disconnect");
                    }
                });
    }

    /**
     * Returns one batch per registered handler, ten in all, in HashMap iteration order rather than
     * registration order.
     */
    public List<CommandBatch> getCommands() {
        List<CommandBatch> r = new ArrayList<>();
        for (CommandHandler h : this.handlers.values()) {
            r.add(h.getCommand());
        }

        return r;
    }

    /**
     * decode reads the values named by the entries that getParameters returns, so both must use
     * the same names for an advertised batch to match what is decoded.
     */
    public interface CommandDecoder<T> {
        T decode(Command c);
        List<CommandBatch.BatchEntry> getParameters();
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }


    // Amounts are exchanged as thousandths of the money unit
    int toTariffUnits(Money value) {
        // Multiplies by 1000 and casts, so 12.345 becomes 12345. The cast drops any fraction
        // toward zero, and values beyond the int range are clamped to its limits.
        return (int) (value.getAmount().doubleValue()*1000.0);
    }

    public void connect(Context ctx, String address) {
        // Sets CONNECTING at once, then CONNECTED or FAILED from the initialize callback.
        // onMeterState can also set CONNECTED or NONE on its own as pushes arrive.
        setConnectionState(ConnectionState.STATE_CONNECTING);
        this.client.initialize(ctx, address, new Callback<Unit>() {
            @Override
            public void onSuccess(Unit ret) {
                Log.i(logTag,"GardariaF4 started");
                setConnectionState(ConnectionState.STATE_CONNECTED);
            }

            @Override
            public void onFailure(Throwable ex) {
                setConnectionState(ConnectionState.STATE_FAILED);
                sendError("Failed to connect gardaria: "+ex.getMessage(), null);
                Log.w(logTag,"GardariaF4 didnt start");
            }
        });
    }

    /**
     * A null trip clears the meter and uses trip id -1, so resolveMode no longer looks at a meter
     * status and settles at VACANT or an earlier check.
     */
    void onTripInfo(ActiveTrip response)  {
        activeTrip = response;
        if (activeTrip != null) {
            onMeterUpdate(response.getMeter(), response.getId());
        }

        if (activeTrip == null) {
            onMeterUpdate(null, -1);
            Log.w(logTag, "GardariaF4 no active trip");
        }
    }

    /**
     * Builds one TripInfoMessage for each non-null meter, with money values in thousandths via
     * toTariffUnits and string extras added, then republishes the state. A null meter sends no
     * trip info but still republishes, which can change the resolved state.
     */
    void onMeterUpdate(Meter status, int tripId) {
        meter = status;
        if (meter != null) {
            TripInfo fixedValue = new TripInfo();
            fixedValue.setTripCount(toTariffUnits(meter.getFarePrice()));
            fixedValue.setFare(toTariffUnits(meter.getExtraPrice()));
            fixedValue.setPassengers(toTariffUnits(meter.getFarePrice()) + toTariffUnits(meter.getExtraPrice()));
            TripInfoMessage infoMessage = new TripInfoMessage(fixedValue);
            // Extra names match the decoder entry names. For example, a fixed-price tariff with id
            // 4 adds gardaria:tariff:id = 4 and gardaria:tariff:is_fixed_price = true.
            fixedValue.putExtra("gardaria:tariff:id", Integer.toString(status.getTariff().getId()));
            fixedValue.putExtra("gardaria:tariff:is_fixed_price", status.getTariff().isFixedPrice() ? "true" : "false");
            fixedValue.putExtra("gardaria:message:id", Integer.toString(status.getMessageId()));
            fixedValue.setDuration(System.currentTimeMillis());
            fixedValue.putExtra("gardaria:trip:id", Integer.toString(tripId));
            eventBus.onMessage(infoMessage);
        }

        publishState();
    }

    void onDriverUpdate(Shift info) {
        // The shift is stored before republishing, so resolveMode sees the new shift.
        driverState = info;
        publishState();
    }

    void publishState() {
        // Only a change is sent; repeated updates that resolve to the same state emit nothing.
        MeterStatus.MeterState activeMeterState = resolveMode(meter, driverState, meterState);
        if (activeMeterState != lastStatus) {
            lastStatus = activeMeterState;
            MeterStatus status = new MeterStatus();
            status.setStatus(lastStatus);
            MeterStatusMessage message = new MeterStatusMessage(status);
            eventBus.onMessage(message);
        }
    }

    public CommandResult handleCommand(Command c) {
        // A CommandException raised while decoding or executing becomes a failed result carrying
        // that exception; a type with no handler gets UNKNOWN_COMMAND.
        CommandHandler handler = this.handlers.get(c.getType());

        if (handler != null) {
            try {
                return handler.execute(c);
            } catch (CommandException ex) {
                return new CommandResult(c.getType(), ex);
            }
        }

        return new CommandResult(c.getType(), CommandResult.ResultCode.UNKNOWN_COMMAND, "No such command");
    }

    /**
     * Accepts exactly four case-sensitive strings, CASH, PREPAID, CREDIT_CARD and NOT_SETTLED,
     * each mapped to its own payment object. Any other value throws INVALID_DATA through
     * sneakyThrow, because decode cannot declare the checked exception.
     */
    static CommandDecoder<Payment2> paymentTypeParser = new CommandDecoder<Payment2>() {
        final CommandBatch.BatchEntry entry = new CommandBatch.BatchEntry("gardaria:payment:type", false);
        @Override
        public Payment2 decode(Command command) {
            String paymentTypeValue = command.getString(entry.name);
            if (paymentTypeValue.equals("CASH")) {
                return new Payment2.CashPayment();

            } else if (paymentTypeValue.equals("PREPAID")) {
                return new Payment2.PrepaidBadgePayment();

            } else if (paymentTypeValue.equals("CREDIT_CARD")) {
                return app.settings.Payment2.CreditCardPayment.Factory.
                        create("0000", false,null, Money.Companion.getZero(), new ArrayList<Extra>(),"");

            } else if (paymentTypeValue.equals("NOT_SETTLED")) {
                return new app.settings.Payment2.ZeroTipPayment();
            }
            throw sneakyThrow(new CommandException(CommandResult.ResultCode.INVALID_DATA,
                    "Unhandled payment type: "+paymentTypeValue));
        }

        @Override
        public List<CommandBatch.BatchEntry> getParameters() {
            return Arrays.asList(entry);
        }
    };

    /**
     * The price is sent as an int in thousandths, the inverse of toTariffUnits: 12500 becomes
     * 12.5.
     */
    static CommandDecoder<app.settings.Money> tariffPriceParser = new CommandDecoder<app.settings.Money>() {
        final CommandBatch.BatchEntry entry = new CommandBatch.BatchEntry("gardaria:tariff:price", false);
        @Override
        public app.settings.Money decode(Command command) {
            int value = command.getInt(entry.name);
            return new app.settings.Money(
                    new BigDecimal(((double) value)/1000.0));
        }

        @Override
        public List<CommandBatch.BatchEntry> getParameters() {
            return Arrays.asList(entry);
        }
    };

    /**
     * The fixed-price flag defaults to false when absent, so a command carrying only an id yields
     * a tariff that is not fixed price, and the handlers then skip the price parameter.
     */
    static CommandDecoder<app.settings.Tariff2> tariffParser = new CommandDecoder<Tariff2>() {
        final CommandBatch.BatchEntry idEntry = new CommandBatch.BatchEntry("gardaria:tariff:id", false);
        final CommandBatch.BatchEntry fixedPriceEntry = new CommandBatch.BatchEntry("gardaria:tariff:is_fixed_price", true);

        @Override
        public Tariff2 decode(Command command) {
            int value = command.getInt(idEntry.name);
            boolean isFixedPrice = command.getBoolean(fixedPriceEntry.name, false);

            return new app.settings.Tariff2(value, isFixedPrice);
        }

        @Override
        public List<CommandBatch.BatchEntry> getParameters() {
            return Arrays.asList(idEntry, fixedPriceEntry);
        }
    };

    static CommandDecoder<TextDocument> printTextParser = new CommandDecoder<TextDocument>() {
        final CommandBatch.BatchEntry textEntry = new CommandBatch.BatchEntry("gardaria:print:text_content", false);

        @Override
        public TextDocument decode(Command command) {
            TextDocument.Options options = new TextDocument.Options();
            String text = command.getString(textEntry.getName());
            // Splitting on newline drops trailing empty parts, so blank lines at the end of the
            // text are lost, while an empty text still yields one empty line.
            String[] lines = text.split("\n");
            TextDocument.Builder b = TextDocument.Renderer.builder(options);
            for (String l : lines) {
                // Each part is added with a line break, using default document options.
                b.addTextWithBreak(l);
            }
            return b.build();
        }

        @Override
        public List<CommandBatch.BatchEntry> getParameters() {
            return Arrays.asList(textEntry);
        }
    };
}
