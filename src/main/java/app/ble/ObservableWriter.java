/*
 * Forwards data chunks, tagged with a fixed index, to a DataWriter until closed, then drops writes
 * silently; onClose runs at most once.
 */
package app.ble;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import bluetooth.ByteSink;
import bluetooth.DataWriter;
import io.DataChunk;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ObservableWriter implements ByteSink {
   public final AtomicBoolean closed;
   public DataWriter session;
   public final int index;
   public final Function0<Unit> onClose;

   @Override
   public void close() {
      // compareAndSet lets only the first of any repeated or concurrent calls clear session and
      // run onClose.
      if (this.closed.compareAndSet(false, true)) {
         this.session = null;
         this.onClose.invoke();
      }

   }

   @Override
   public void write(DataChunk buffer) throws IOException {
      // Reading the field once into a local keeps a close that lands between the check and the
      // write from causing a NullPointerException.
      DataWriter writer = this.session;
      if (writer != null) {
         writer.write(buffer, this.index);
      }

   }

   public ObservableWriter(DataWriter stream, int index, Function0<Unit> onClose) {
      this.session = stream;
      this.index = index;
      this.onClose = onClose;
      this.closed = new AtomicBoolean(false);
   }
}
