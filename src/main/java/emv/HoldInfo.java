package emv;

/**
 * Why the backend held or declined a transaction: its error code and detail, and the translation
 * keys of the message and title shown to the user.
 */
public final class HoldInfo {
    public final String code;
    public final String detail;
    public final String messageKey;
    public final String titleKey;

    public HoldInfo(String code, String detail, String messageKey, String titleKey) {
        this.code = code;
        this.detail = detail;
        this.messageKey = messageKey;
        this.titleKey = titleKey;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getTitleKey() {
        return titleKey;
    }
}
