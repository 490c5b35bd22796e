/*
 * Groups named entries, each with an enabled flag, under one command type. The list-taking
 * constructor copies the given entries into the batch's own list, so later changes to the caller's
 * list don't reach the batch, though the entry objects themselves are shared.
 */
package app.meter;

import java.util.ArrayList;
import java.util.List;

public class CommandBatch {
    final List<BatchEntry> entries = new ArrayList<>();
    final Command.CommandType type;

    public CommandBatch(Command.CommandType type) {
        this.type = type;
    }

    public Command.CommandType getType() {
        return type;
    }

    public CommandBatch(Command.CommandType type, List<BatchEntry> entries) {
        this.type = type;
        this.entries.addAll(entries);
    }

    public static class BatchEntry {
        public final String name;
        public final boolean enabled;

        public BatchEntry(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }
    }
}
