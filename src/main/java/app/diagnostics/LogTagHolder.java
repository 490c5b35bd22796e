/*
 * Computes a fixed log tag once at construction from an optional tag and an optional prefix, so
 * getLogTag() only hands back the stored string.
 */
package app.diagnostics;

public final class LogTagHolder implements Loggable {
    public final String tag;
    public final String prefix;
    public final String logTag;

    public LogTagHolder(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
        // A null tag falls back to "Logger" in both branches, so tag null with prefix null gives
        // "Logger", tag null with prefix "Net" gives "Net:Logger", and tag "Sync" with prefix
        // "Net" gives "Net:Sync".
        if (prefix == null) {
            String tagOrDefault = this.tag;
            if (tagOrDefault == null) {
                tagOrDefault = "Logger";
            }
            this.logTag = tagOrDefault;
        } else {
            // Tag becomes "prefix:tag"
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(prefix);
            stringBuilder.append(':');
            String tagOrDefault = this.tag;
            if (tagOrDefault == null) {
                tagOrDefault = "Logger";
            }
            this.logTag = stringBuilder.append(tagOrDefault).toString();
        }
    }

    @Override
    public final String getLogTag() {
        return this.logTag;
    }
}
