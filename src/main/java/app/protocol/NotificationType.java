package app.protocol;

/** Notifications of a file transfer, sent after the "*" token in both directions. */
public enum NotificationType implements Keyed {
    NOTIFICATION_FILE_AWAIT("FILE_AWAIT"),
    NOTIFICATION_FILE_BEGIN("FILE_BEGIN"),
    NOTIFICATION_FILE_END("FILE_END");

    private final String token;

    NotificationType(String token) {
        this.token = token;
    }

    @Override
    public String wireName() {
        return token;
    }
}
