package setup;

import android.app.Activity;

import pb.ContextUtils;

/**
 * Set-up every settings screen gets when it opens: the chosen language.
 */
public class ActivitySetup {
    public static void apply(Activity activity) {
        ContextUtils.refresh(activity);
    }
}
