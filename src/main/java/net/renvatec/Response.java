/*
 * Turns one text line from the meter session into an immutable response object, updating the
 * shared SessionState as a side effect. parse splits the line and looks up its first token, then
 * hands the token array to the event, prompt, answer or notification parser; each nested parser
 * reads fields at fixed offsets and returns null when the line is too short or a field does not
 * parse. The mode held in SessionState before the call steers how answer lines are read, and each
 * successful parse moves that mode on (INPUT, GOT_ANSWER or a file mode). Every subclass builds
 * its toString by appending its fields to its parent's text, and equals and hashCode compare that
 * text.
 */
package net.renvatec;

import android.util.Base64;

import app.command.Command;
import app.command.Command.EchoCommand;
import app.command.Command.FileCommand;
import app.command.Command.RegCommand;
import app.protocol.EventType;
import app.protocol.Keyed;
import app.protocol.Keyed.Lookup;
import app.protocol.NotificationType;
import app.protocol.Register;
import app.protocol.RegisterType;
import app.protocol.ServiceState;
import app.protocol.ServiceType;
import app.protocol.Touch;
import app.protocol.WireToken;
import app.strings.RegisterName;
import app.strings.Strings;
import app.ralnenia.MeterCommandQueue.SessionState;

import static app.protocol.NotificationType.NOTIFICATION_FILE_AWAIT;
import static app.protocol.NotificationType.NOTIFICATION_FILE_BEGIN;
import static app.protocol.NotificationType.NOTIFICATION_FILE_END;
import static app.protocol.RegisterOp.READ;
import static app.protocol.ServiceType.AMOUNT;
import static app.protocol.ServiceType.STATE;
import static app.protocol.ServiceType.SUPPL;
import static app.protocol.ServiceType.TARIFF;
import static app.protocol.SessionMode.GOT_ANSWER;
import static app.protocol.SessionMode.GOT_FILE_AWAIT;
import static app.protocol.SessionMode.GOT_FILE_BOF;
import static app.protocol.SessionMode.GOT_FILE_EOF;
import static app.protocol.SessionMode.INPUT;
import static app.protocol.WireToken.TOKEN_META_COMPLEX;
import static net.renvatec.Answer.ANSWER_CRC32;
import static net.renvatec.Answer.ANSWER_DATA;
import static net.renvatec.Answer.ANSWER_ECHO;
import static net.renvatec.Answer.ANSWER_ERROR;
import static net.renvatec.Answer.ANSWER_REG;
import static net.renvatec.Answer.ANSWER_SUCCESS;
import static net.renvatec.Request.LOG;
import static net.renvatec.Request.REG_WRITE;
import static net.renvatec.Request.ROOFLIGHT;
import static net.renvatec.Request.SERVICE;
import static net.renvatec.Request.TOUCH;
import static net.renvatec.ResponseType.RESPONSE_ANSWER;
import static net.renvatec.ResponseType.RESPONSE_EVENT;
import static net.renvatec.ResponseType.RESPONSE_NOTIFICATION;
import static net.renvatec.ResponseType.RESPONSE_PROMPT;

/**
 * Base of all parsed responses. The private constructor means the only instances are the nested
 * subclasses and the shared PROMPT_RESPONSE.
 */
public class Response {

    /*
     * Imported fields.
     */
    private final ResponseType type;


    /*
     * Statics.
     */
    public static final Response    PROMPT_RESPONSE                             = new Response (RESPONSE_PROMPT);

    /**
     * Returns null for an empty line, for an unknown first token, and for a token whose
     * isBlocking() is false. Otherwise it returns whatever the matching sub-parser returns, which
     * may also be null.
     */
    public static Response parse (SessionState modeWrapper, String input) {

        final String[] tokens = Strings.split (input);
        final WireToken baseToken;

        // The assignment inside the condition runs only when tokens is non-empty, so tokens[0] is
        // never read from an empty array.
        if (tokens.length == 0 || (baseToken = Lookup.find (WireToken.class, tokens[0])) == null) {
            return null;
        }

        // Non-blocking wire tokens are dropped here with the same null as unknown ones, so callers
        // cannot tell the two cases apart.
        if (!baseToken.isBlocking ()) {
            return null;
        }

        switch (baseToken) {
            case TOKEN_EVENT:
                // Event fields start at offset 1, just past the base token.
                return EventResponse.parse (modeWrapper, tokens, 1);
            case TOKEN_PROMPT:
                // A prompt reads no further tokens; it sets the session to INPUT and always
                // returns the one shared instance, whatever follows on the line.
                modeWrapper.setMode (INPUT);
                return PROMPT_RESPONSE;
            case TOKEN_ANSWER:
                // parseAnswer takes the whole array and fixes its own offsets from index 1,
                // because its layout depends on the session mode.
                return AnswerResponse.parseAnswer (modeWrapper, tokens);
            case TOKEN_NOTIFICATION:
                return NotificationResponse.parseNotification (modeWrapper, tokens, 1);
        }

        // Reached for a blocking token that has no case in the switch.
        return null;
    }


    /*
     * Access.
     */
    public final ResponseType getType () {
        return type;
    }


    /*
     * Core.
     */
    @Override
    public final boolean equals (Object o) {
        // Two responses are equal when their rendered text matches, even across subclasses. Fields
        // that toString leaves out, such as an answer's payload command, play no part, so two echo
        // answers with the same values but different pending commands are equal.
        return this == o || (o instanceof Response && this.toString ().equals (o.toString ()));
    }

    @Override
    public final int hashCode () {
        // Hashes the same rendered string that equals compares, so the two stay consistent; the
        // string is rebuilt on every call.
        return this.toString ().hashCode ();
    }

    @Override
    public String toString () {
        // The base text is the wire name of the response type, which ResponseType takes from its
        // WireToken.
        return getType ().wireName ();
    }


    /*
     * Creation.
     */
    private Response (ResponseType type) {
        this.type = type;
    }





    /*
     * Nested.
     */
    public static final class NotificationResponse extends Response {

        /*
         * Static fields.
         */
        public static final NotificationResponse    EVENT_FILE_AWAIT_RESPONSE   = new NotificationResponse (NOTIFICATION_FILE_AWAIT);
        /**
         * parseNotification hands back these shared instances, one per file notification, so
         * repeated notifications of the same kind return the same object.
         */
        public static final NotificationResponse    EVENT_FILE_BEGIN_RESPONSE   = new NotificationResponse (NOTIFICATION_FILE_BEGIN);
        public static final NotificationResponse    EVENT_FILE_END_RESPONSE     = new NotificationResponse (NOTIFICATION_FILE_END);


        /*
         * Imported fields.
         */
        private final NotificationType  state;


        /*
         * Startup.
         */
        private static NotificationResponse parseNotification (SessionState metaState, String[] input, int offset) {

            // At least one token is needed at offset; a line holding only the base token returns
            // null.
            if (input.length - offset < 1) {
                return null;
            }

            // An unknown notification name returns null without changing the session mode.
            final NotificationType state = Lookup.find (NotificationType.class, input[offset]);

            if (state == null) {
                return null;
            }


            // Each file notification moves the session into its file mode, which parseAnswer reads
            // later. After GOT_FILE_BOF, following answer lines are data lines; after
            // GOT_FILE_EOF, an answer line is read as a CRC32 answer.
            switch (state) {
                case NOTIFICATION_FILE_AWAIT:
                    metaState.setMode (GOT_FILE_AWAIT);
                    return EVENT_FILE_AWAIT_RESPONSE;
                case NOTIFICATION_FILE_BEGIN:
                    metaState.setMode (GOT_FILE_BOF);
                    return EVENT_FILE_BEGIN_RESPONSE;
                case NOTIFICATION_FILE_END:
                    metaState.setMode (GOT_FILE_EOF);
                    return EVENT_FILE_END_RESPONSE;
                default:
                    // A NotificationType that is found but has no case here throws, while an
                    // unknown name returns null.
                    throw new IllegalArgumentException (String.format ("Unexpected notification response: %s", state.wireName ()));
            }
        }

        /*
         * Access.
         */
        public NotificationType getEventToken () {
            return state;
        }


        /*
         * Core.
         */
        @Override
        public String toString () {
            // Renders as the response wire name, a space, then the notification type through
            // Strings.join.
            return super.toString () + " " + Strings.join (getEventToken ());
        }


        /*
         * Creation.
         */
        private NotificationResponse (NotificationType state) {
            super (RESPONSE_NOTIFICATION);
            this.state = state;
        }
    }


    /**
     * Answer carrying its Answer kind and the command that was pending in the session when it was
     * parsed, typed by T. Plain instances hold answer kinds that have no subclass of their own.
     */
    public static class AnswerResponse <T extends Command> extends Response {

        /*
         * Imported fields.
         */
        private final Answer answerType;
        /**
         * Not included in toString, so it has no effect on equals or hashCode.
         */
        private final T payload;


        /*
         * Statics.
         */
        private static AnswerResponse<?> parseAnswer (SessionState metaState, String[] input) {

            // At least one token is needed after the base token, because every mode below reads
            // input[1].
            if (input.length - 1 < 1) {
                return null;
            }

            final Answer answer;
            final int offset;

            // The session mode decides which answer is expected and whether a success token precedes its data.
            switch (metaState.getMode ()) {
                // After an echo was sent, only a success token at index 1 is accepted, and the
                // echoed values start at index 2.
                case SENT_ECHO:
                    if (Lookup.find (Answer.class, input[1]) != ANSWER_SUCCESS) {
                        return null;
                    }
                    answer = ANSWER_ECHO;
                    offset = 2;
                    break;
                case SENT_REG_GET:
                    // A register get may fail instead: an error token at index 1 sends the line to
                    // ErrorAnswer with its message at index 2.
                    if (Lookup.find (Answer.class, input[1]) == ANSWER_ERROR) {
                        answer = ANSWER_ERROR;
                        offset = 2;
                        break;
                    }
                    if (Lookup.find (Answer.class, input[1]) != ANSWER_SUCCESS) {
                        return null;
                    }
                    answer = ANSWER_REG;
                    offset = 2;
                    break;
                case GOT_FILE_BOF:
                    // While a file is being received the line has no success token; the data token
                    // sits directly at index 1.
                    answer = ANSWER_DATA;
                    offset = 1;
                    break;
                case SENT_FILE_EOF:
                // Both end-of-file modes expect a success token and then the checksum at index 2.
                case GOT_FILE_EOF:
                    if (Lookup.find (Answer.class, input[1]) != ANSWER_SUCCESS) {
                        return null;
                    }
                    answer = ANSWER_CRC32;
                    offset = 2;
                    break;
                default:
                    // Any other mode takes the answer kind straight from index 1; an unknown kind
                    // returns null.
                    if ((answer = Lookup.find (Answer.class, input[1])) == null) {
                        return null;
                    }

                    offset = 2;
                    break;
            }

            final AnswerResponse<?> result;

            switch (answer) {
                case ANSWER_ECHO:
                    result = EchoAnswer.parse (metaState, input, offset);
                    break;
                case ANSWER_DATA:
                    result = DataAnswer.parse (metaState, input, offset);
                    break;
                case ANSWER_CRC32:
                    result = Crc32Answer.parse (metaState, input, offset);
                    break;
                case ANSWER_REG:
                    result = RegAnswer.parse (metaState, input, offset);
                    break;
                case ANSWER_ERROR:
                    result = ErrorAnswer.parse (metaState, input, offset);
                    break;
                default:
                    // Kinds without a subclass keep only the kind and the pending command; the
                    // rest of the line is dropped.
                    result = new AnswerResponse<> (answer, metaState.getPendingCommand ());
                    break;
            }

            if (result != null) {
                // The mode moves to GOT_ANSWER only on a non-null result. On null the mode stays
                // as it was, so a rejected data line in GOT_FILE_BOF leaves the transfer in that
                // mode.
                metaState.setMode (GOT_ANSWER);
            }

            return result;
        }


        /*
         * Access.
         */
        protected Keyed getKeyed () {
            // The key used in rendering is the answer kind's own key unless a subclass overrides
            // it, as DataAnswer does.
            return getAnswerType ().getKeyed ();
        }

        public final Answer getAnswerType () {
            return answerType;
        }


        /*
         * Core.
         */
        @Override
        public String toString () {
            // Renders as the response wire name followed by the answer key; subclasses append
            // their fields after this.
            return super.toString () + " " + Strings.join (getKeyed ());
        }


        /*
         * Creation.
         */
        private AnswerResponse (Answer answerType, T payload) {
            super (RESPONSE_ANSWER);
            this.answerType = answerType;
            this.payload = payload;
        }


        /*
         * Nested.
         */
        public static final class DataAnswer extends AnswerResponse<FileCommand> {

            /*
             * Imported fields.
             */
            private final byte[]    data;


            /*
             * Structure.
             */
            private static DataAnswer parse (SessionState metaState, String[] input, int offset) {

                // A data line holds one encoded token at offset, which appendFileData turns into bytes.
                // An IllegalArgumentException from it yields null, so the session mode stays
                // unchanged.
                if (input.length - offset < 1) {
                    return null;
                }

                try {
                    // The pending command is cast to FileCommand, and the stored bytes are
                    // whatever appendFileData returns for the one token.
                    return new DataAnswer ((FileCommand) metaState.getPendingCommand (), metaState.appendFileData (input[offset]));
                } catch (IllegalArgumentException ignore) {
                    return null;
                }
            }


            /*
             * Access.
             */
            @Override
            protected Keyed getKeyed () {
                // Data answers render under TOKEN_META_COMPLEX rather than the ANSWER_DATA key.
                return TOKEN_META_COMPLEX;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // The bytes are rendered back as Base64 with flags 0 (Base64.DEFAULT), so equal
                // byte content gives equal text and therefore equal answers.
                return super.toString () + " " + Strings.joinText (Base64.encodeToString (data, 0));
            }


            /*
             * Creation.
             */
            private DataAnswer (FileCommand payload, byte... data) {
                // The varargs array is stored as passed in.
                super (ANSWER_DATA, payload);
                this.data = data;
            }
        }


        /**
         * Answer to an echo, holding every token after the success token.
         */
        public static final class EchoAnswer extends AnswerResponse<EchoCommand> {

            /*
             * Imported fields.
             */
            private final String[]  values;


            /*
             * Startup.
             */
            private static EchoAnswer parse (SessionState metaState, String[] input, int offset) {

                // Copies from offset to the end of the line. With offset 2 and a four-token line,
                // values holds two tokens; a line that ends at the success token gives an empty
                // array, not null.
                final String[] values = new String[input.length - offset];

                System.arraycopy (input, offset, values, 0, values.length);

                // The pending command is cast to EchoCommand.
                return new EchoAnswer ((EchoCommand) metaState.getPendingCommand (), values);
            }


            /*
             * Access.
             */
            public String[] getValues () {
                // Returns a copy, so callers cannot change the stored tokens.
                return values.clone ();
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                return super.toString () + " " + Strings.joinText (getValues ());
            }


            /*
             * Creation.
             */
            private EchoAnswer (EchoCommand payload, String... values) {
                super (ANSWER_ECHO, payload);
                this.values = values;
            }
        }


        /**
         * Answer to a register read, holding the single value token.
         */
        public static final class RegAnswer extends AnswerResponse<RegCommand.RegReadCommand> {

            /*
             * Imported fields.
             */
            private final String register;


            /*
             * Startup.
             */
            private static RegAnswer parse (SessionState metaState, String[] input, int offset) {

                // One value token is required at offset.
                if (input.length - offset < 1) {
                    return null;
                }

                // This answer takes its command with pollCommand, unlike the other answers, which
                // call getPendingCommand. The generic return is inferred as RegReadCommand.
                final RegCommand.RegReadCommand command = metaState.pollCommand ();
                final RegAnswer answer = new RegAnswer (command, input[offset]);

                // When the polled command is a READ of the register that RegisterName.K holds,
                // that entry's converter turns the value into a Byte code. ServiceState.fromCode
                // maps the code, and the result goes to setStatus with no event attached.
                if (command.getOp () == READ && command.getRegister ().equals (RegisterName.K.getRegister ())) {
                    metaState.setStatus (ServiceState.fromCode ((Byte) RegisterName.K.getConverter ().convert (answer.getRegister ())), null);
                }

                return answer;
            }


            /*
             * Access.
             */
            public String getRegister () {
                return register  ;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Renders the raw value token after the answer key.
                return super.toString () + " " + Strings.joinText (this.getRegister ());
            }


            /*
             * Creation.
             */
            private RegAnswer (RegCommand.RegReadCommand payload, String register) {
                super (ANSWER_REG, payload);
                this.register = register;
            }
        }


        /**
         * Answer at the end of a file transfer, holding the checksum the meter reported.
         */
        public static final class Crc32Answer extends AnswerResponse<FileCommand> {

            /*
             * Imported fields.
             */
            private final long    crc32;


            /*
             * Startup.
             */
            private static Crc32Answer parse (SessionState metaState, String[] input, int offset) {

                // The finally block calls finishFile(-1L) on every exit: a short line, bad hex,
                // the wrong command type, or a successful parse.
                try {
                    if (input.length - offset < 1) {
                        return null;
                    }

                    // The checksum is parsed as base-16 into a long, so values above the int range
                    // still fit; for example "FFFFFFFF" gives 4294967295 and "1A" gives 26.
                    return new Crc32Answer ((FileCommand) metaState.getPendingCommand (), Long.parseLong (input[offset], 16));
                } catch (NumberFormatException ignore) {
                    return null;
                } catch (ClassCastException ignore) {
                    return null;
                } finally {
                    metaState.finishFile (-1L);
                }
            }


            /*
             * Access.
             */
            public long getCrc32 () {
                return crc32;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Renders the checksum through Strings.join as the stored long.
                return super.toString () + " " + Strings.join (getCrc32 ());
            }


            /*
             * Creation.
             */
            private Crc32Answer (FileCommand payload, long crc32) {
                super (ANSWER_CRC32, payload);
                this.crc32 = crc32;
            }
        }


        /**
         * Error answer holding one message token; its pending command may be of any Command type.
         */
        public static final class ErrorAnswer extends AnswerResponse<Command> {

            /*
             * Imported fields.
             */
            private final String message;


            /*
             * Startup.
             */
            private static ErrorAnswer parse (SessionState metaState, String[] input, int offset) {

                // One message token is required at offset.
                if (input.length - offset < 1) {
                    return null;
                }

                // Only the token at offset is kept; any later tokens on the line are dropped.
                return new ErrorAnswer (metaState.getPendingCommand (), input[offset]);
            }


            /*
             * Access.
             */
            public String getMessage () {
                return message;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Renders the message token after the answer key.
                return super.toString () + " " + Strings.joinText (getMessage ());
            }


            /*
             * Creation.
             */
            private ErrorAnswer (Command payload, String message) {
                super (ANSWER_ERROR, payload);
                this.message = message;
            }
        }
    }


    /**
     * Common header of every event: timestamp, EventType and the Request kind that selects the
     * subclass. Subclasses add the fields that follow the header.
     */
    public static class EventResponse extends Response {

        /*
         * Imported fields.
         */
        private final long      timestamp;
        /**
         * The field names cross over: eventToken holds the EventType and is returned by
         * getAnswerType, while eventType holds the Request and is returned by getEventToken.
         */
        private final EventType eventToken;
        private final Request   eventType;


        /*
         * Statics.
         */
        private static EventResponse parse (SessionState metaState, String[] input, int offset) {

            // The header needs three tokens from offset; with offset 1 the whole line must have at
            // least four tokens.
            if (input.length - offset < 3) {
                return null;
            }

            // The kind at offset+2 is checked first, so an unknown kind returns null before any
            // number is parsed.
            final Request   eventType = Lookup.find (Request.class, input[offset + 2]);
            final long      ts;
            final EventType token;

            if (eventType == null) {
                return null;
            }

            try {
                // The timestamp is decimal; a non-numeric value gives null through the catch
                // below.
                ts      = Long.parseLong (input[offset]);
                token   = EventType.fromWire (input[offset + 1]);
            } catch (NumberFormatException ignore) {
                return null;
            }

            final EventResponse result;
            // Sub-parsers read their own fields from just after the three header tokens.
            int subOffset = offset + 3;

            switch (eventType) {
                case TOUCH:
                    result = TouchEvent.parse (ts, token, input, subOffset);
                    break;
                case LOG:
                    result = LogEvent.parse (ts, token, input, subOffset);
                    break;
                case ROOFLIGHT:
                    result = RooflightEvent.parse (ts, token, input, subOffset);
                    break;
                case SERVICE:
                    result = ServiceEvent.parse (metaState, ts, token, input, subOffset);
                    break;
                case REG_WRITE:
                    result = RegWriteEvent.parse (ts, token, input, subOffset);
                    break;
                default:
                    // Thrown for a Request that Lookup finds but that has no event case here.
                    throw new IllegalStateException (String.format ("Got unexpected enum (%s) value for token: %s", Request.class.getName (), eventType.wireName ()));
            }

            // setMeterHeader receives every result, including null when a sub-parser rejects the
            // line.
            metaState.setMeterHeader (result);

            return result;
        }


        /*
         * Access.
         */
        public final Request getEventToken () {
            return eventType;
        }

        public final EventType getAnswerType () {
            return eventToken;
        }

        public final long getTimestamp () {
            return timestamp;
        }


        /*
         * Core.
         */
        @Override
        public String toString () {
            // Renders the timestamp, the EventType and the Request in the order they were read.
            return super.toString () + " " + Strings.join (getTimestamp (), getAnswerType (), getEventToken ());
        }


        /*
         * Creation.
         */
        private EventResponse (long ts, EventType token, Request event) {
            super (RESPONSE_EVENT);
            timestamp = ts;
            eventToken = token;
            eventType = event;
        }


        /*
         * Nested.
         */
        public static final class RegWriteEvent extends EventResponse {

            /*
             * Imported fields.
             */
            private final Register     register;
            private final RegisterType value;
            private final String       name;


            /*
             * Structure.
             */
            private static RegWriteEvent parse (long ts, EventType token, String[] input, int offset) {

                Register      register;
                RegisterType  value;

                // Four tokens are needed from offset. The token at offset itself is not read; the
                // register is at +1, the value type at +2 and the name at +3.
                if (input.length - offset < 4) {
                    return null;
                }

                // Register.fromWire returning null for the register token makes the whole event
                // null.
                if ((register = Register.fromWire (input[offset + 1])) == null) {
                    return null;
                }

                if ((value = Lookup.find (RegisterType.class, input[offset + 2])) == null) {
                    return null;
                }

                // The name token is stored as given.
                return new RegWriteEvent (ts, token, register, value, input[offset + 3]);
            }


            /*
             * Access.
             */
            public Register getRegister () {
                return register;
            }

            public RegisterType getValue () {
                return value;
            }

            public String getName () {
                return name;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // A literal WRITE is placed between the header and the register, value type and
                // name.
                return super.toString () + " WRITE " + Strings.join (getRegister (), getValue (), getName ());
            }


            /*
             * Creation.
             */
            private RegWriteEvent (long ts, EventType token, Register register, RegisterType value, String name) {
                super (ts, token, REG_WRITE);
                this.register   = register;
                this.value      = value;
                this.name       = name;
            }
        }


        public static final class RooflightEvent extends EventResponse {

            /*
             * Imported fields.
             */
            private final boolean   enabled;
            private final boolean   flag;
            private final String    label;


            /*
             * Structure.
             */
            private static RooflightEvent parse (long ts, EventType token, String[] input, int offset) {

                if (input.length - offset < 3) {
                    return null;
                }

                // Boolean.parseBoolean never throws: only "true", in any letter case, gives true,
                // and every other token gives false.
                final boolean enabled   = Boolean.parseBoolean (input[offset]);
                final boolean flag      = Boolean.parseBoolean (input[offset + 1]);

                // The third token is kept verbatim as the label.
                return new RooflightEvent (ts, token, enabled, flag, input[offset + 2]);
            }


            /*
             * Access.
             */
            public String getLabel () {
                return label;
            }

            public boolean getFlag () {
                return flag;
            }

            public boolean isEnabled () {
                return enabled;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                return super.toString () + " " + Strings.join (isEnabled (), getFlag (), getLabel ());
            }


            /*
             * Creation.
             */
            private RooflightEvent (long ts, EventType check, boolean enabled, boolean flag, String text) {
                // The check parameter is the EventType stored by the header.
                super (ts, check, ROOFLIGHT);
                this.enabled    = enabled;
                this.flag       = flag;
                this.label      = text;
            }
        }


        /**
         * Base of service events. ServiceEvent.parse reads the ServiceType token and dispatches to
         * the matching subclass.
         */
        public static class ServiceEvent extends EventResponse {

            /*
             * Imported fields.
             */
            private final ServiceType   serviceType;


            /*
             * Nested.
             */
            public static final class TariffEvent extends ServiceEvent {

                /*
                 * Imported fields.
                 */
                private final int       tariffId;
                private final String    tariffName;


                /*
                 * Structure.
                 */
                private static TariffEvent parse (long ts, EventType token, String[] input, int offset) {

                    final int tariffId;

                    // Two tokens are needed: a decimal id, then the name.
                    if (input.length - offset < 2) {
                        return null;
                    }

                    try {
                        // A non-numeric id returns null.
                        tariffId = Integer.parseInt (input[offset]);
                    } catch (NumberFormatException ignore) {
                        return null;
                    }

                    return new TariffEvent (ts, token, tariffId, input[offset + 1]);
                }


                /*
                 * Access.
                 */
                public int getTariffId () {
                    return tariffId;
                }

                public String getTariffName () {
                    return tariffName;
                }


                /*
                 * Core.
                 */
                @Override
                public String toString () {
                    return super.toString () + " " + Strings.join (getTariffId (), getTariffName ());
                }


                /*
                 * Creation.
                 */
                private TariffEvent (long ts, EventType token, int force, String text) {
                    super (ts, token, TARIFF);
                    tariffId    = force;
                    tariffName  = text;
                }
            }


            public static final class StateEvent extends ServiceEvent {

                /*
                 * Imported fields.
                 */
                private final ServiceState  state;


                /*
                 * Startup.
                 */
                private static StateEvent parse (SessionState metaState, long ts, EventType token, String[] input, int offset) {

                    // One state token is required at offset.
                    if (input.length - offset < 1) {
                        return null;
                    }

                    // An unknown state name returns null, and the session status is left
                    // unchanged.
                    final ServiceState state = Lookup.find (ServiceState.class, input[offset]);

                    if (state == null) {
                        return null;
                    }

                    final StateEvent event = new StateEvent (ts, token, state);
                    // The state and this event go to setStatus before returning, so the session
                    // status follows every state event; RegAnswer calls the same setter with a
                    // null event.
                    metaState.setStatus (state, event);
                    return event;
                }


                /*
                 * Access.
                 */
                public ServiceState getState () {
                    return state;
                }


                /*
                 * Core.
                 */
                @Override
                public String toString () {
                    return super.toString () + " " + Strings.join (getState ());
                }


                /*
                 * Creation.
                 */
                private StateEvent (long ts, EventType token, ServiceState state) {
                    super (ts, token, STATE);
                    this.state = state;
                }
            }


            public static final class SupplEvent extends ServiceEvent {

                /*
                 * Imported fields.
                 */
                private final int       first;
                private final int       second;
                private final String    text;


                /*
                 * Structure.
                 */
                private static SupplEvent parse (long ts, EventType token, String[] input, int offset) {

                    final int first;
                    final int second;

                    // Three tokens are needed: two decimal integers, then free text.
                    if (input.length - offset < 3) {
                        return null;
                    }

                    try {
                        first   = Integer.parseInt (input[offset]);
                        second  = Integer.parseInt (input[offset + 1]);
                    } catch (NumberFormatException ignore) {
                        return null;
                    }

                    return new SupplEvent (ts, token, first, second, input[offset + 2]);
                }


                /*
                 * Access.
                 */
                public int getSecond () {
                    return second;
                }

                public String getText () {
                    return text;
                }

                public int getFirst () {
                    return first;
                }


                /*
                 * Core.
                 */
                @Override
                public String toString () {
                    return super.toString () + " " + Strings.join (getFirst (), getSecond (), getText ());
                }


                /*
                 * Creation.
                 */
                private SupplEvent (long ts, EventType token, int first, int second, String text) {
                    super (ts, token, SUPPL);
                    this.first  = first;
                    this.second = second;
                    this.text   = text;
                }
            }


            public static final class AmountEvent extends ServiceEvent {

                /*
                 * Imported fields.
                 */
                private final int   min;
                private final int   current;
                private final int   amount;


                /*
                 * Structure.
                 */
                private static AmountEvent parse (SessionState metaState, long ts, EventType token, String[] input, int offset) {

                    final int min;
                    final int current;
                    final int amount;

                    // Six tokens are needed, but only positions 0, 2 and 4 are parsed; the tokens
                    // at 1, 3 and 5 are never read, so any text passes there.
                    if (input.length - offset < 6) {
                        return null;
                    }

                    try {
                        // For example, with tokens 5, a, 7, b, 9, c after the service type, min is
                        // 5, current is 7 and amount is 9.
                        min     = Integer.parseInt (input[offset]);
                        current = Integer.parseInt (input[offset + 2]);
                        amount  = Integer.parseInt (input[offset + 4]);
                    } catch (NumberFormatException ignore) {
                        return null;
                    }

                    final AmountEvent event = new AmountEvent (ts, token, min, current, amount);

                    // trackHired receives each successfully parsed amount event before it is
                    // returned.
                    metaState.trackHired (event);

                    return event;
                }


                /*
                 * Access.
                 */
                public int getCurrent () {
                    return current;
                }

                public int getAmount () {
                    return amount;
                }

                public int getMin () {
                    return min;
                }


                /*
                 * Creation.
                 */
                private AmountEvent (long ts, EventType token, int min, int current, int amount) {
                    super (ts, token, AMOUNT);
                    this.min    = min;
                    this.current= current;
                    this.amount = amount;
                }

                @Override
                public String toString () {
                    // Six fields follow the service type: min, current twice, amount twice, then a
                    // literal 0.
                    return super.toString () + " " + Strings.join (getMin (), getCurrent (), getCurrent (), getAmount (), getAmount (), 0);
                }
            }


            /*
             * Statics.
             */
            private static ServiceEvent parse (SessionState metaState, long ts, EventType token, String[] input, int offset) {

                final ServiceType serviceType;

                // The service type token is required at offset.
                if (input.length - offset < 1) {
                    return null;
                }

                // An unknown service type returns null.
                if ((serviceType = Lookup.find (ServiceType.class, input[offset])) == null) {
                    return null;
                }

                // Service subclasses read their fields from just after the service type token.
                final int subOffset = offset + 1;

                switch (serviceType) {
                    case STATE:
                        return StateEvent.parse (metaState, ts, token, input, subOffset);
                    case TARIFF:
                        return TariffEvent.parse (ts, token, input, subOffset);
                    case SUPPL:
                        return SupplEvent.parse (ts, token, input, subOffset);
                    case AMOUNT:
                        return AmountEvent.parse (metaState, ts, token, input, subOffset);
                    default:
                        // Thrown for a ServiceType that is found but has no case here.
                        throw new IllegalStateException (String.format ("Got unexpected enum (%s) value for token: %s", ServiceType.class.getName (), serviceType.wireName ()));
                }
            }


            /*
             * Access.
             */
            public final ServiceType getServiceType () {
                return serviceType;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Appends the service type after the event header.
                return super.toString () + " " + Strings.join (getServiceType ());
            }


            /*
             * Creation.
             */
            private ServiceEvent (long ts, EventType token, ServiceType serviceType) {
                super (ts, token, SERVICE);
                this.serviceType = serviceType;
            }
        }


        public static final class LogEvent extends EventResponse {

            /*
             * Imported fields.
             */
            private final int   level;
            private final int   delta;


            /*
             * Statics.
             */
            private static LogEvent parse (long ts, EventType token, String[] input, int offset) {

                final int level;
                final int delta;

                // Four tokens are needed. The first two are not read; the level at +2 is decimal.
                if (input.length - offset < 4) {
                    return null;
                }

                try {
                    level = Integer.parseInt (input[offset + 2]);
                    // A delta that starts with x is read as hexadecimal after that prefix,
                    // anything else as decimal: x10 gives 16 and 10 gives 10. Integer.parseInt
                    // with radix 16 throws on values above 7FFFFFFF, so x80000000 returns null.
                    delta = input[offset + 3].startsWith ("x") ? Integer.parseInt (input[offset + 3].substring (1), 16) : Integer.parseInt (input[offset + 3]);
                } catch (NumberFormatException ignore) {
                    return null;
                }

                return new LogEvent (ts, token, level, delta);
            }


            /*
             * Access.
             */
            public int getLevel () {
                return level;
            }

            public int getDelta () {
                return delta;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Renders a literal ADD 0, then the level, then the delta as x followed by eight
                // uppercase hex digits; 16 becomes x00000010 and -1 becomes xFFFFFFFF.
                return super.toString () + " ADD 0 " + Strings.join (getLevel (), "x" + String.format ("%08X", getDelta ()));
            }


            /*
             * Creation.
             */
            private LogEvent (long ts, EventType token, int level, int delta) {
                super (ts, token, LOG);
                this.level = level;
                this.delta = delta;
            }

        }


        public static final class TouchEvent extends EventResponse {

            /*
             * Imported fields.
             */
            private final Touch touch;


            /*
             * Statics.
             */
            private static TouchEvent parse (long ts, EventType token, String[] input, int offset) {

                Touch touch;

                // One touch token is required at offset.
                if (input.length - offset < 1) {
                    return null;
                }

                // An unknown touch name returns null.
                if ((touch = Lookup.find (Touch.class, input[offset])) == null) {
                    return null;
                }

                return new TouchEvent (ts, token, touch);
            }


            /*
             * Access.
             */
            public Touch getTouch () {
                return touch;
            }


            /*
             * Core.
             */
            @Override
            public String toString () {
                // Appends the Touch through its own toString rather than Strings.join.
                return super.toString () + " " + getTouch ();
            }


            /*
             * Creation.
             */
            private TouchEvent (long ts, EventType token, Touch touch) {
                super (ts, token, TOUCH);
                this.touch = touch;
            }
        }
    }
}
