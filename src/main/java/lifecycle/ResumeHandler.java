package lifecycle;

import android.content.Context;

import pb.ContextUtils;

/**
 * Run when the main screen comes back: the chosen language is applied again.
 */
public class ResumeHandler {
    public static void onResume(Context context) {
        ContextUtils.refresh(context);
    }
}
