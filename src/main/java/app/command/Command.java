/*
 * Parses a line of text into a typed command object and describes how each command behaves during
 * a session. parse splits the line and matches the first token against the CommandType keys to
 * pick a family. That family's static parse then checks its arguments by position and returns null
 * on bad input. Commands report being sent through notifySent, which sets a SessionMode on
 * MeterCommandQueue.SessionState. responseFor maps the current mode to SEND, WAIT or ERROR. Meta
 * commands answer ERROR in every mode and expand into other commands through toCommands. Equality
 * and hashing both use toString, so each subclass's text form defines its identity.
 */
package app.command;

import android.util.Base64;
import android.util.Pair;

import app.ralnenia.MeterCommandQueue;
import app.protocol.SessionMode;
import app.protocol.FileData;
import app.protocol.FileLocation;
import app.protocol.FileOp;
import app.protocol.Keyed;
import app.protocol.MetaType;
import app.protocol.NotificationType;
import app.protocol.Register;
import app.protocol.RegisterOp;
import app.protocol.RegisterType;
import app.protocol.TimeOp;
import app.strings.RegisterName;
import app.strings.Strings;
import util.TimeUtil;

/**
 * The constructor is private, so the nested classes here are the only subclasses.
 */
public class Command {

    /**
     * Fixed for each family by the subclass constructor, and printed first by the base toString.
     */
    private final CommandType type;

    /**
     * Returns null for an empty line, an unknown first key, or arguments the chosen family
     * rejects. Otherwise it returns that family's result, which for some families is a shared
     * singleton.
     */
    public static Command parse(String s) {
        String[] args = Strings.split(s);

        if (args.length == 0)
            return null;

        // args[0] is matched against each CommandType key, so "REG" selects COMMAND_REG.
        CommandType t = Keyed.Lookup.fromKey(CommandType.class, args[0]);
        if (t == null)
            return null;

        switch (t) {
            case COMMAND_ECHO:
                return EchoCommand.parse(args);
            case COMMAND_SEND_FILE:
                return SendFileCommand.parse(args);
            case COMMAND_TIME:
                return TimeCommand.parse(args);
            case COMMAND_REG:
                return RegCommand.parse(args);
            case COMMAND_FILE:
                return FileCommand.parse(args);
            case COMMAND_META:
                return MetaCommand.parse(args);
            case COMMAND_NOTIFICATION:
                return NotificationCommand.parse(args);
        }

        // Reached only if a CommandType constant has no case above, because the switch has no
        // default.
        throw new IllegalStateException("Unreachable");
    }

    public abstract static class MetaCommand extends Command {

        /**
         * The shared instance returned for every CLEAR parse. Its expansion is a one-element array
         * holding itself.
         */
        public static final MetaCommand clearCommand = new MetaCommand(MetaType.CLEAR) {
            @Override
            public Command[] toCommands() {
                return new Command[] {this};
            }
        };

        private static MetaCommand parse(String[] args) {

            // args[1] must name the meta type, so a line with only the META key returns null.
            if (args.length - 1 < 1)
                /* Must have a command */
                return null;

            MetaType t;
            try {
                // Unlike the other families, the meta type is matched by enum constant name
                // through valueOf, not by a key. An unknown name throws IllegalArgumentException,
                // which becomes null.
                t = MetaType.valueOf(args[1]);
            } catch (IllegalArgumentException e) {
                return null;
            }

            switch (t) {
                case FILE_PUT:
                    return MetaFilePut.parse(args);
                case REGISTER_GET:
                    return MetaRegisterGet.parse(args);
                case CLEAR:
                    return clearCommand;
            }

            throw new IllegalStateException("Unreachable");
        }

        private final MetaType metaType;
        @Override
        public boolean isBlocking() {
            return true;
        }

        /**
         * Final and always ERROR whatever the mode, so no meta command can report itself ready to
         * send.
         */
        @Override
        public final CommandAction responseFor(SessionMode event) {
            return CommandAction.ERROR;
        }

        private MetaCommand(MetaType type) {
            super(CommandType.COMMAND_META);

            this.metaType = type;
        }

        /**
         * Expands this meta command into the concrete commands it stands for.
         */
        public abstract Command[] toCommands();

        @Override
        public String toString() {
            return super.toString() + " " + Strings.join(metaType);
        }

        public final static class MetaRegisterGet extends MetaCommand {

            private static MetaRegisterGet parse(String[] args) {

                // Register names follow the key and meta type, and each one must be a RegisterName
                // constant name. "META REGISTER_GET <n1> <n2>" gives two names. "META
                // REGISTER_GET" alone gives an empty array, since the parent check already
                // guarantees two tokens.
                int offset = 2;
                int length = args.length - offset;

                RegisterName[] names = new RegisterName[length];
                try {
                    for (int i = 0;i < length;i++) {
                        names[i] = RegisterName.valueOf(args[offset + i]);
                    }
                } catch (IllegalArgumentException e) {
                    return null;
                }

                return new MetaRegisterGet(names);
            }

            private final RegisterName[] registers;

            /**
             * Keeps the given array reference, so later changes to that array show in toCommands
             * and toString.
             */
            public MetaRegisterGet(RegisterName... registers) {
                super(MetaType.REGISTER_GET);

                this.registers = registers;
            }

            @Override
            public Command[] toCommands() {
                // Each name becomes a read command through RegisterName, so the expansion carries
                // no meta state.
                return RegisterName.toReadCommands(registers);
            }

            @Override
            public String toString() {
                return super.toString() + " " + Strings.join((Object[])registers);
            }
        }

        public final static class MetaFilePut extends MetaCommand {

            private static MetaFilePut parse(String[] args) {

                // Needs at least four tokens: key, meta type, location key and file name. With
                // three tokens, length - 2 = 1, and parse returns null.
                if (args.length - 2 < 2)
                    /* Location and file name required */
                    return null;

                FileLocation location = Keyed.Lookup.fromKey(FileLocation.class, args[2]);
                if (location == null)
                    /* Location parsing failed */
                    return null;

                // args[3] is the file name, and any tokens from index 4 on are added as data items
                // in order.
                FileData.FileDataBuilder builder = new FileData.FileDataBuilder().location(location).name(args[3]);

                /* Optional datum to follow */
                for (int i = 4;i < args.length;i++)
                    builder.addData(args[i]);

                return new MetaFilePut(builder.build());
            }

            private final FileData file;

            public MetaFilePut(FileData file) {
                super(MetaType.FILE_PUT);

                this.file = file;
            }

            @Override
            public Command[] toCommands() {
                // FileData builds the concrete file commands.
                return file.toCommands();
            }

            @Override
            public String toString() {
                /* Serialize the information */
                String[] raw = new String[file.getDataCount()];
                for (int i = 0;i < raw.length;i++)
                    raw[i] = file.getData(i);

                // The text includes the location, the name and every data item, so two puts are
                // equal only if all of these match.
                return super.toString() + " " + Strings.join(file.getLocation(), file.getName()) + " " + Strings.joinStrings(raw);
            }
        }
    }

    public static class RegCommand extends Command {

        private static RegCommand parse(String[] args) {
            // Needs the op token at args[1]; the op-specific parse checks everything after it.
            if (args.length - 1 < 1)
                /* Command + Operation needed */
                return null;

            RegisterOp op = Keyed.Lookup.fromKey(RegisterOp.class, args[1]);
            if (op == null)
                /* Operation error */
                return null;

            switch (op) {
                case WRITE:
                    return RegWriteCommand.parse(args);
                case READ:
                    return RegReadCommand.parse(args);
            }

            throw new IllegalStateException("Unreachable");
        }

        /**
         * Set once in the constructor, which guarantees that dataType is non-null and usable.
         */
        private final Register register;
        private final RegisterType dataType;
        private final RegisterOp op;

        public final RegisterType getDataType() {
            return dataType;
        }

        public final RegisterOp getOp() {
            return op;
        }

        public final Register getRegister() {
            return register;
        }

        @Override
        public String toString() {
            // Subclasses append their own fields, so the text reads key, op, then details.
            return super.toString() + " " + Strings.join(getOp());
        }

        /**
         * Rejects a null data type first, naming the register in the message, then rejects a type
         * whose isUsable is false. Both throw IllegalArgumentException, and the parse methods do
         * not catch it, so Command.parse can throw rather than return null.
         */
        private RegCommand(RegisterOp op, Register register, RegisterType dataType) {
            super(CommandType.COMMAND_REG);

            if (dataType == null)
                throw new IllegalArgumentException(String.format("Attempt to access inaccessible register '%s'", register));

            this.op = op;
            this.register = register;

            if (dataType.isUsable())
                this.dataType = dataType;
            else
                throw new IllegalArgumentException(String.format("Data type '%s' cannot be used", dataType.name()));
        }

        private RegCommand(RegisterOp op, RegisterName name) {
            // Register and type both come from the name, so a name with no data type fails the
            // null check.
            this(op, name.getRegister(), name.getDataType());
        }

        public final static class RegReadCommand extends RegCommand {
            private static RegReadCommand parse(String[] args) {

                // Tokens come in the order key, op, type, register, so a valid read has length 2
                // here. Writes put the register before the type.
                int offset = 2;
                int length = args.length - offset;

                if (length < 2)
                    /* Type + register aka name */
                    return null;

                RegisterType type = Keyed.Lookup.fromKey(RegisterType.class, args[offset + 0]);
                if (type == null)
                    /* Undefined type */
                    return null;

                Register register = Register.parse(args[offset + 1]);
                if (register == null)
                    /* Register parsing failed */
                    return null;

                return new RegReadCommand(register, type);
            }

            public RegReadCommand(Register register, RegisterType type) {
                super(RegisterOp.READ, register, type);
            }

            public RegReadCommand(RegisterName name) {
                super(RegisterOp.READ, name);
            }

            /**
             * Sending a read sets SENT_REG_GET in place of the base SENT_COMMAND.
             */
            @Override
            public void notifySent(MeterCommandQueue.SessionState state) {
                state.setMode(SessionMode.SENT_REG_GET);
            }

            @Override
            public String toString() {
                return super.toString() + " " + Strings.join(getDataType(), getRegister());
            }
        }

        public final static class RegWriteCommand extends RegCommand {

            private static RegWriteCommand parse(String[] args) {

                int offset = 2;
                int length = args.length - offset;

                // Tokens come in the order key, op, register, type, value, so at least five tokens
                // are needed.
                if (length < 3)
                    /* Name + Type + Value */
                    return null;

                Register register = Register.parse(args[offset + 0]);
                if (register == null)
                    /* Register parsing failed */
                    return null;

                RegisterType type = Keyed.Lookup.fromKey(RegisterType.class, args[offset + 1]);
                if (type == null)
                    /* Undefined type */
                    return null;

                /* The value must be valid for the type */
                if (type.parseValue(args[offset + 2]) == null)
                    return null;

                // parseValue is used only as a check; the raw token is what getValue and toString
                // return.
                return new RegWriteCommand(register, type, args[offset + 2]);
            }

            private final String value;

            private RegWriteCommand(Register register, RegisterType dataType, String value) {
                super(RegisterOp.WRITE, register, dataType);

                this.value = value;
            }

            public String getValue() {
                return value;
            }

            @Override
            public String toString() {
                return super.toString() + " " + Strings.join(getRegister(), getDataType(), getValue());
            }
        }
    }

    public static class TimeCommand extends Command {

        private static TimeCommand parse(String[] args) {

            if (args.length - 1 < 1)
                /* Command required */
                return null;

            TimeOp op = Keyed.Lookup.fromKey(TimeOp.class, args[1]);
            if (op == null)
                /* Operation error */
                return null;

            switch (op) {
                case GET:
                    // GET takes no arguments and always returns the shared get instance.
                    return get;
                case SET:
                    return TimeSetCommand.parse(args);
            }

            throw new IllegalStateException("Unreachable");
        }

        private final TimeOp op;

        public final TimeOp getOp() {
            return op;
        }

        @Override
        public String toString() {
            return super.toString() + " " + Strings.join(getOp());
        }

        private TimeCommand(TimeOp op) {
            super(CommandType.COMMAND_TIME);

            this.op = op;
        }

        /**
         * The shared instance for every parsed GET. It is set during class initialization, before
         * parse can run, even though it is declared after parse.
         */
        public static final TimeCommand get = new TimeCommand(TimeOp.GET);

        public final static class TimeSetCommand extends TimeCommand {

            private static TimeSetCommand parse(String[] args) {

                int offset = 2;
                int length = args.length - offset;

                // Needs args[2], so a line with only the key and the op returns null.
                if (length < 1)
                    /* time */
                    return null;

                /* Parse the time as a long */
                long time;
                try {
                    // Any token Long.parseLong rejects, such as a decimal or an out-of-range
                    // value, gives null. "1000" gives a time of 1000.
                    time = Long.parseLong(args[2]);
                } catch (NumberFormatException e) {
                    return null;
                }

                return new TimeSetCommand(time);
            }

            private final long time;

            public TimeSetCommand(long time) {
                super(TimeOp.SET);

                this.time = time;
            }

            public long getTime() {
                return time;
            }

            @Override
            public String toString() {
                // The time prints through TimeUtil.format, so equality compares the formatted
                // text, not the raw long.
                return super.toString() + " " + Strings.joinStrings(TimeUtil.format(getTime()));
            }
        }
    }

    public final static class FileCommand extends Command {

        private static FileCommand parse(String[] args) {

            // Needs key, op and path tokens. FileLocation.parsePath splits the location out of the
            // path and returns null on failure.
            if (args.length - 1 < 2)
                /* Command required */
                return null;

            FileOp op = Keyed.Lookup.fromKey(FileOp.class, args[1]);
            if (op == null)
                return null;

            Pair<FileLocation, String> loc = FileLocation.parsePath(args[2]);
            if (loc == null)
                return null;

            // The pair's first value is the location and its second is the path within it.
            return new FileCommand(op, loc.first, loc.second);
        }

        private final FileOp op;
        private final FileLocation location;
        private final String path;

        public FileCommand(FileOp op, FileLocation location, String path) {
            super(CommandType.COMMAND_FILE);

            this.op = op;
            this.location = location;
            this.path = path;
        }

        @Override
        public void notifySent(MeterCommandQueue.SessionState state) {
            // GET begins a file for the path and location, and PUT switches the mode, while any
            // other op leaves the state unchanged.
            switch (getOp()) {
                case GET:
                    state.beginFile(path, location);
                    break;
                case PUT:
                    state.setMode(SessionMode.SENT_FILE_PUT);
                    break;
            }
        }

        public FileOp getOp() {
            return op;
        }

        public String getPath() {
            return path;
        }

        public FileLocation getLocation() {
            return location;
        }

        @Override
        public String toString() {
            // Rebuilds a single path token from the location and path using formatPath.
            return super.toString() + " " + Strings.join(getOp(), getLocation().formatPath(getPath()));
        }
    }

    public final static class EchoCommand extends Command {

        private static EchoCommand parse(String[] cmd) {
            // Copies every token after the key. "ECHO" alone gives an empty array, and "ECHO a b"
            // gives {a, b}.
            String[] args = new String[cmd.length - 1];
            System.arraycopy(cmd, 1, args, 0, args.length);
            return new EchoCommand(args);
        }

        private final String[] args;

        /**
         * The varargs array is stored by reference, and getArgs hands out clones so callers cannot
         * change it.
         */
        public EchoCommand(String... args) {
            super(CommandType.COMMAND_ECHO);

            this.args = args;
        }

        @Override
        public void notifySent(MeterCommandQueue.SessionState state) {
            // Sending an echo sets SENT_ECHO rather than SENT_COMMAND.
            state.setMode(SessionMode.SENT_ECHO);
        }

        public String[] getArgs() {
            return args.clone();
        }

        @Override
        public String toString() {
            return super.toString() + " " + Strings.joinStrings(getArgs());
        }
    }

    public final static class SendFileCommand extends Command {

        private static SendFileCommand parse(String[] cmd) {
            // Needs the payload token at args[1].
            if (cmd.length - 1 < 1)
                /* File as b64 string required */
                return null;

            /* Decode as base64 file */
            byte[] file;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which becomes
                // null.
                file = Base64.decode(cmd[1], Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            return new SendFileCommand(file);
        }

        private final byte[] content;

        /**
         * Stores the byte array reference without copying it.
         */
        public SendFileCommand(byte[] content) {
            super(CommandType.COMMAND_SEND_FILE);

            this.content = content;
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        @Override
        public CommandAction responseFor(SessionMode e) {
            // Sends only in SENT_FILE_BOF, the mode beginFile sets. Any other mode is an error,
            // not a wait.
            if (e == SessionMode.SENT_FILE_BOF) {
                return CommandAction.SEND;
            } else {
                return CommandAction.ERROR;
            }
        }

        public String getEncoded() {
            // Re-encodes the bytes on each call, so toString and equality follow the re-encoded
            // text rather than the original token.
            return Base64.encodeToString(content, Base64.DEFAULT);
        }

        @Override
        public String toString() {
            return super.toString() + " " + Strings.joinStrings(getEncoded());
        }
    }

    public final static class NotificationCommand extends Command {

        /**
         * Each notification pairs the mode it sets when sent with the mode that must hold before
         * it may send. Only awaitFile reports ERROR on a mismatch.
         */
        public static final NotificationCommand awaitFile = new NotificationCommand(NotificationType.NOTIFICATION_FILE_AWAIT, SessionMode.SENT_FILE_AWAIT, SessionMode.SENT_FILE_GET, true);
        /**
         * beginFile sends in GOT_FILE_AWAIT and sets SENT_FILE_BOF, the mode that both
         * SendFileCommand and endFile wait for. endFile then sets SENT_FILE_EOF.
         */
        public static final NotificationCommand beginFile = new NotificationCommand(NotificationType.NOTIFICATION_FILE_BEGIN, SessionMode.SENT_FILE_BOF, SessionMode.GOT_FILE_AWAIT);
        public static final NotificationCommand endFile = new NotificationCommand(NotificationType.NOTIFICATION_FILE_END, SessionMode.SENT_FILE_EOF, SessionMode.SENT_FILE_BOF);

        private static NotificationCommand parse(String[] args) {
            if (args.length - 1 < 1)
                /* Notification name required */
                return null;

            NotificationType t = Keyed.Lookup.fromKey(NotificationType.class, args[1]);
            if (t == null)
                /* Operation error */
                return null;

            // Every parse returns one of the three shared instances, so parsed notifications of
            // the same type are the same object.
            switch (t) {
                case NOTIFICATION_FILE_AWAIT:
                    return awaitFile;
                case NOTIFICATION_FILE_BEGIN:
                    return beginFile;
                case NOTIFICATION_FILE_END:
                    return endFile;
            }

            throw new IllegalStateException("Unreachable");
        }

        private final NotificationType notificationType;
        /**
         * The mode written by notifySent.
         */
        private final SessionMode sentEvent;
        /**
         * The only mode in which responseFor answers SEND.
         */
        private final SessionMode expectedEvent;
        /**
         * When the mode differs, chooses ERROR instead of WAIT.
         */
        private final boolean error;

        private NotificationCommand(NotificationType notificationType, SessionMode sentEvent, SessionMode expectedEvent) {
            // Defaults error to false, so a mismatch means wait.
            this(notificationType, sentEvent, expectedEvent, false);
        }

        private NotificationCommand(NotificationType notificationType, SessionMode toSent, SessionMode expectedEvent, boolean error) {
            super(CommandType.COMMAND_NOTIFICATION);

            this.notificationType = notificationType;
            this.sentEvent = toSent;
            this.expectedEvent = expectedEvent;
            this.error = error;
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        @Override
        public CommandAction responseFor(SessionMode e) {
            if (e == expectedEvent) {
                return CommandAction.SEND;
            } else {
                return error ? CommandAction.ERROR : CommandAction.WAIT;
            }
        }

        @Override
        public void notifySent(MeterCommandQueue.SessionState state) {
            state.setMode(sentEvent);
        }

        public NotificationType getNotificationType() {
            return notificationType;
        }

        @Override
        public String toString() {
            return super.toString() + " " + Strings.join(getNotificationType());
        }
    }

    /**
     * Non-blocking unless overridden; meta, send-file and notification commands return true.
     */
    public boolean isBlocking() {
        return false;
    }

    /**
     * The default for commands with no specific mode. Read, file, echo and notification commands
     * override it.
     */
    public void notifySent(MeterCommandQueue.SessionState state) {
        state.setMode(SessionMode.SENT_COMMAND);
    }

    /**
     * Default readiness: send when the session reports INPUT, otherwise wait, and never ERROR.
     */
    public CommandAction responseFor(SessionMode e) {
        return e == SessionMode.INPUT ? CommandAction.SEND : CommandAction.WAIT;
    }

    public final CommandType getType() {
        return type;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two distinct objects are equal when their toString text matches.
        return this == obj || obj instanceof Command && toString().equals(obj.toString());
    }

    @Override
    public final int hashCode() {
        // Matches equals, since both use toString.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return Strings.join(getType());
    }

    /**
     * Private, so only the nested classes of Command can call it.
     */
    private Command(CommandType type) {
        this.type = type;
    }
}
