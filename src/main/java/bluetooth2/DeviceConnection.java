/*
 * A Closeable connection that gives a byte source through open and a byte sink through
 * getServiceFactory.
 */
package bluetooth2;

import java.io.Closeable;
import java.io.IOException;

import bluetooth.ByteSink;
import bluetooth.ByteSource;

public interface DeviceConnection extends Closeable {

    ByteSource open() throws IOException;

    ByteSink getServiceFactory();
}
