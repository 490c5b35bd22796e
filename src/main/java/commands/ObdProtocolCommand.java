package commands;

import com.github.pires.obd.commands.protocol.DescribeProtocolNumberCommand;

/**
 * Asks the dongle which OBD protocol it talks to the car with (ATDPN); the version is that
 * protocol's number ("A6", automatic, gives 6).
 */
public class ObdProtocolCommand extends DescribeProtocolNumberCommand {
    public int getVersion() {
        String result = getResult();
        if (result == null || result.isEmpty()) return 0;
        return Character.digit(result.charAt(result.length() - 1), 16);
    }
}
