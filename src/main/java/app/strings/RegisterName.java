package app.strings;

import app.command.Command;
import app.protocol.Register;
import app.protocol.RegisterType;

/**
 * Registers of the meter known by name, with their data type. K holds the service state code.
 */
public enum RegisterName {
    K(new Register("K"), RegisterType.U8);

    public interface Converter {
        Object convert(String value);
    }

    private final Register register;
    private final RegisterType dataType;

    RegisterName(Register register, RegisterType dataType) {
        this.register = register;
        this.dataType = dataType;
    }

    public Register getRegister() {
        return register;
    }

    public RegisterType getDataType() {
        return dataType;
    }

    public Converter getConverter() {
        return dataType::parseValue;
    }

    public static Command[] toReadCommands(RegisterName... names) {
        Command[] commands = new Command[names.length];
        for (int i = 0; i < names.length; i++) {
            commands[i] = new Command.RegCommand.RegReadCommand(names[i]);
        }
        return commands;
    }
}
