package app.diagnostics;

public final class LogTagHolder implements Loggable {
    public final String tag;
    public final String prefix;
    public final String logTag;

    /**
     * Without a prefix the tag is used alone; a null tag falls back to "Logger" in both forms. For
     * example, prefix "Net" with a null tag gives "Net:Logger".
     */
    public LogTagHolder(String tag, String prefix) {
        this.tag = tag;
        this.prefix = prefix;
        String string = prefix;
        if (string == null) {
            String string2 = this.tag;
            if (string2 == null) {
                string2 = "Logger";
            }
            this.logTag = string2;
        } else {
            // Tag becomes "prefix:tag"
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(string);
            stringBuilder.append(':');
            String string2 = this.tag;
            if (string2 == null) {
                string2 = "Logger";
            }
            this.logTag = stringBuilder.append(string2).toString();
        }
    }

    @Override
    public final String getLogTag() {
        return this.logTag;
    }
}
