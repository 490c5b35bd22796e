/*
 * Orders commands for a meter session and tracks session state from parsed responses. Commands are
 * queued in batches, and pollNext serves the oldest batch one command at a time, in the order
 * given, checking each against the current session mode. The inner SessionState is what
 * Response.parse updates: mode, file transfer, commands awaiting answers, service state and trip
 * events. The trip getters derive their figures from those events.
 */
package app.ralnenia;

import app.command.Command;
import app.protocol.SessionMode;
import app.protocol.FileData;
import app.protocol.FileLocation;
import app.protocol.ServiceState;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

import net.renvatec.Response;

public final class MeterCommandQueue {

    private final SessionState state = new SessionState();

    /**
     * The outer deque is FIFO across batches, added at the tail and taken from the head; within a
     * batch the next command to send sits at the tail.
     */
    private final Deque<Deque<Command>> stacks = new LinkedList<>();
    @SafeVarargs
    private static <T> Deque<T> toDeque(T... items) {
        Deque<T> result = new LinkedList<>();
        for (T item : items) {
            result.push(item);
        }
        return result;
    }

    private FileData pending = null;

    public Command pollNext() {

        if (stacks.isEmpty()) {
            return null;
        }

        Deque<Command> bestStack = stacks.peek();
        Command bestCommand;
        // Discards clear markers at the sending end of the oldest batch.
        do {
            bestCommand = bestStack.peekLast();
            if (bestCommand == Command.MetaCommand.clearCommand) {
                bestStack.removeLast();
            } else {
                break;
            }
        } while (!bestStack.isEmpty());
        // A batch that is emptied, or was empty from the start (such as one made by pushAll with
        // no commands), is popped and null is returned. The caller must poll again to reach the
        // next batch.
        if (bestStack.isEmpty()) {
            stacks.pop();
            return null;
        }

        // The mode decides the outcome. SEND removes and returns the command, ERROR drops the
        // whole rest of the batch, and any other result leaves the command in place so a later
        // poll tries it again.
        switch (bestCommand.responseFor(state.getMode())) {

            case SEND:
                bestStack.removeLast();
                bestCommand.notifySent(state);
                if (bestStack.isEmpty()) {
                    stacks.pop();
                }
                // Only non-blocking sends become the pending command, and register reads are also
                // queued in send order for pollCommand.
                if (!bestCommand.isBlocking()) {
                    state.pendingCommand = bestCommand;
                    if (bestCommand instanceof Command.RegCommand.RegReadCommand) {
                        state.commandQueue.add((Command.RegCommand.RegReadCommand) bestCommand);
                    }
                }
                return bestCommand;
            case ERROR:
                stacks.pop();
                break;
        }

        return null;
    }

    public void push(Command command) {
        // A clear drops every queued batch, including one that is partly sent, and is not queued
        // itself.
        if (command == Command.MetaCommand.clearCommand) {
            stacks.clear();
        } else {
            if (command instanceof Command.MetaCommand) {
                pushAll(((Command.MetaCommand) command).toCommands());
            } else {
                stacks.add(toDeque(command));
            }
        }
    }


    public void pushAll(Command... commands) {
        Deque<Command> stack = toDeque();
        for (Command command : commands) {
            // A clear inside a batch drops the batches queued before it but keeps the commands
            // already collected here. For example, pushAll(a, clear, b) leaves a single batch that
            // sends a, then b.
            if (command == Command.MetaCommand.clearCommand) {
                stacks.clear();
            } else {
                stack.push(command);
            }
        }
        stacks.add(stack);
    }

    public ServiceState getServiceState() {
        return state.serviceState;
    }

    /**
     * Returns the file built by the last completed file transfer, or null if none, and clears it.
     */
    public FileData pollPendingFile() {
        FileData file = pending;
        pending = null;
        return file;
    }

    public int getTripCount() {
        if (state.hiredStart == null) {
            return 0;
        }
        // Until the trip ends, the latest amount event is used as its end.
        Response.EventResponse.ServiceEvent.AmountEvent end = state.hiredEnd == null ? state.lastTrip : state.hiredEnd;
        return end.getCurrent();
    }

    public int getFare() {
        if (state.hiredStart == null) {
            return 0;
        }
        Response.EventResponse.ServiceEvent.AmountEvent end = state.hiredEnd == null ? state.lastTrip : state.hiredEnd;
        return end.getAmount();
    }

    public int getPassengers() {
        if (state.hiredStart == null) {
            return 0;
        }
        Response.EventResponse.ServiceEvent.AmountEvent end = state.hiredEnd == null ? state.lastTrip : state.hiredEnd;
        return end.getMin();
    }

    public int getTravelDistance() {
        if (state.hiredStart == null) {
            return 0;
        }
        Response.EventResponse end = state.hiredEnd == null ? state.meterHeader : state.hiredEnd;
        // Distance covered since the hire started, read from the meter header while still hired; a
        // start of 1200 and a header of 4700 give 3500.
        return end.getAnswerType().getDistance() - state.hiredStart.getAnswerType().getDistance();
    }

    public long getTravelTime() {
        if (state.hiredStart == null) {
            return 0;
        }
        Response.EventResponse end = state.hiredEnd == null ? state.meterHeader : state.hiredEnd;
        return end.getTimestamp() - state.hiredStart.getTimestamp();
    }

    public boolean hasTrip() {
        return state.hiredStart != null && state.hiredEnd != null;
    }

    public Response parseResponse(String response) {
        // Any switch back to INPUT that was put off during a file transfer takes effect before the
        // next line is parsed.
        state.resetMode();
        return Response.parse(state, response);
    }

    public Command pushAndPoll(Command command) {
        push(command);
        return pollNext();
    }

    public void resetIfFree() {
        // Clears the trip only once the meter is free; lastTrip and the meter header are kept.
        if (state.serviceState == ServiceState.FREE) {
            state.hiredStart = null;
            state.hiredEnd = null;
        }
    }

    public final class SessionState {
        private SessionMode mode = SessionMode.INPUT;

        private FileData.FileDataBuilder fileBuilder = null;

        private Command pendingCommand = null;
        private final Queue<Command.RegCommand.RegReadCommand> commandQueue =
                new LinkedList<>();

        private boolean resetPending = false;

        private void resetMode() {
            if (resetPending) {
                resetPending = false;
                mode = SessionMode.INPUT;
            }
        }

        public byte[] appendFileData(String line) {
            if (fileBuilder != null && mode == SessionMode.GOT_FILE_BOF) {
                return fileBuilder.append(line);
            }
            return null;
        }

        public SessionMode getMode() {
            return mode;
        }

        public Command.RegCommand.RegReadCommand pollCommand() {
            return commandQueue.poll();
        }

        public Command getPendingCommand() {
            return pendingCommand;
        }

        public void setMeterHeader(Response.EventResponse header) {
            meterHeader = header;
        }

        public void beginFile(String name, FileLocation location) {
            this.fileBuilder = new FileData.FileDataBuilder().name(name).location(location);
        }

        /**
         * Leaving a file transfer waits until the next parseResponse, so the rest of the current
         * line is still handled in transfer mode.
         */
        public void setMode(SessionMode mode) {
            if (mode == SessionMode.INPUT && this.mode.isFileTransfer()) {
                resetPending = true;
            } else {
                this.mode = mode;
            }
        }

        /**
         * The file is built only at end of file with an active file builder; mode returns to INPUT
         * either way.
         */
        public void finishFile(long hash) {
            if (fileBuilder != null && mode == SessionMode.GOT_FILE_EOF) {
                pending = fileBuilder.hash(hash).build();
                fileBuilder = null;

            }
            this.mode = SessionMode.INPUT;
        }

        private Response.EventResponse meterHeader = null;

        public void trackHired(Response.EventResponse.ServiceEvent.AmountEvent e) {
            // While hired, the first amount event marks the start and later ones are ignored.
            // While free, each event after a start overwrites the end. Every event becomes
            // lastTrip.
            if (serviceState == ServiceState.HIRED) {
                if (hiredStart == null) {
                    hiredStart = e;
                }
            } else if (serviceState == ServiceState.FREE) {
                if (hiredStart != null) {
                    hiredEnd = e;
                }
            }
            lastTrip = e;
        }

        public void setStatus(ServiceState state, Response.EventResponse.ServiceEvent.StateEvent e) {
            serviceState = state;
        }

        private Response.EventResponse.ServiceEvent.AmountEvent lastTrip = null;
        private ServiceState serviceState = ServiceState.FREE;
        private Response.EventResponse.ServiceEvent.AmountEvent hiredStart = null;
        private Response.EventResponse.ServiceEvent.AmountEvent hiredEnd = null;
    }
}
