package app.protocol;

/**
 * Where a meter session stands: what the app sent last (SENT_*) or what the meter answered
 * (GOT_*); INPUT once the meter prompts for the next command.
 */
public enum SessionMode {
    INPUT,
    SENT_COMMAND,
    SENT_ECHO,
    SENT_REG_GET,
    SENT_FILE_GET,
    SENT_FILE_PUT,
    SENT_FILE_AWAIT,
    SENT_FILE_BOF,
    SENT_FILE_EOF,
    GOT_ANSWER,
    GOT_FILE_AWAIT,
    GOT_FILE_BOF,
    GOT_FILE_EOF;

    public boolean isFileTransfer() {
        return name().contains("_FILE_");
    }
}
