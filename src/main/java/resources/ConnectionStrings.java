package resources;

import com.cyridor.dispatch.x.R;

/** Texts of the reader update notification. */
public final class ConnectionStrings {
    public static final int channelName = R.string.reader_update_channel_name;
    public static final int updatingTitle = R.string.reader_update_updating_title;
    public static final int updatingText = R.string.reader_update_updating_text;
    public static final int progressText = R.string.reader_update_progress_text;
    public static final int failureTitle = R.string.reader_update_failure_title;
    public static final int failureText = R.string.reader_update_failure_text;

    private ConnectionStrings() {
    }
}
