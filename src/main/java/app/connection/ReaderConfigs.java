/*
 * Builds new ReaderSession values as DeviceConfig instances, copying fields from an existing
 * session where the caller leaves them out. In the *Defaults variants each set mask bit replaces
 * one argument. In createWithDefaults and withVariantDefaults the replacement is the given
 * session's own value, and in createFromDefaults it is a fixed empty value. The marker argument is
 * never read.
 */
package app.connection;

import card.reader.CardEntryMethod;
import card.reader.ReaderSession;
import card.reader.Result2;

import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult;

import kotlin.NoWhenBranchMatchedException;

public final class ReaderConfigs {
    /**
     * The session argument is not read; the result depends only on the three given values.
     */
    static public ReaderSession create(
        ReaderSession session, CardEntryMethod entryMethod, DescriptorUpdateResult transport,
        Result2 connection
    ) {return new DeviceConfig(entryMethod, connection, transport);}

    /**
     * Keeps the session's entry method and subtype and replaces its reader state with one that
     * Result2.ResultFactory builds from the success flag and code.
     */
    static public ReaderSession withVariant(
        ReaderSession session, boolean isSuccess, int code
    ) {return new DeviceConfig(session.getEntryMethod(), Result2.ResultFactory.create(isSuccess, code), session.getSubtype());}

    /** The machines' two-argument form: only the entry method changes, subtype and reader state stay. */
    static public ReaderSession create(ReaderSession session, CardEntryMethod entryMethod) {
        return create(session, entryMethod, session.getSubtype(), session.getReaderState());
    }

    static public ReaderSession createWithDefaults(ReaderSession session, CardEntryMethod entryMethod) {
        return create(session, entryMethod);
    }

    static public ReaderSession createWithDefaults(
        ReaderSession session, CardEntryMethod entryMethod, DescriptorUpdateResult transport,
        Result2 connection, int mask, Object marker
    ) {
        // Bit 0 keeps the session's entry method, bit 1 its subtype and bit 2 its reader state.
        // Mask 0x6 therefore changes only the entry method.
        return create(
            session,
            (mask & 0x1) != 0 ? session.getEntryMethod() : entryMethod,
            (mask & 0x2) != 0 ? session.getSubtype() : transport,
            (mask & 0x4) != 0 ? session.getReaderState() : connection
        );
    }

    static public ReaderSession withVariantDefaults(
        ReaderSession session, boolean isSuccess, int code, int mask, Object marker
    ) {
        // Bit 0 takes the success flag from whether the current state is a Success2, and bit 1
        // takes the code through codeOf. With mask 0x3 the state is rebuilt from its own values.
        return withVariant(
            session,
            (mask & 0x1) != 0 ? session.getReaderState() instanceof Result2.Success2 : isSuccess,
            (mask & 0x2) != 0 ? codeOf(session.getReaderState()) : code
        );
    }

    static private int codeOf(Result2 connection) {
        int code;
        if (connection instanceof Result2.Failure2) {
            code = ((Result2.Failure2) connection).getValue();
        } else if (connection instanceof Result2.Success2) {
            code = ((Result2.Success2) connection).getValue();
        } else {
            // Absent carries no value, so it maps to -1; any other Result2 subtype throws
            // NoWhenBranchMatchedException.
            if (!(connection instanceof Result2.Absent)) throw new NoWhenBranchMatchedException();
            code = -1;
        }
        return code;
    }

    static public ReaderSession createFrom(
        ReaderSession.SessionHolder holder, CardEntryMethod entryMethod, Result2 connection,
        DescriptorUpdateResult transport
    ) {return new DeviceConfig(entryMethod, connection, transport);}

    static public ReaderSession createFromDefaults(
        ReaderSession.SessionHolder holder, CardEntryMethod entryMethod, Result2 connection,
        DescriptorUpdateResult transport, int mask, Object marker
    ) {
        // Set bits fall back to empty values: the Unknown entry method, the Absent state and the
        // None subtype. createFrom does not read the holder.
        return createFrom(
            holder,
            (mask & 0x1) != 0 ? CardEntryMethod.Unknown : entryMethod,
            (mask & 0x2) != 0 ? Result2.Absent.INSTANCE : connection,
            (mask & 0x4) != 0 ? DescriptorUpdateResult.None.INSTANCE : transport
        );
    }
}
