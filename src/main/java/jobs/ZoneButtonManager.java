package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import app.jobs.NewFeatures;
import session.RefreshNotifier;

/**
 * The "what's new" pages of this version (the zone button and others added at start) and whether
 * the driver has seen them, kept in the preferences by page text. Listeners hear when they are
 * marked seen, so the menu drops its entry.
 */
public class ZoneButtonManager extends RefreshNotifier {
    /** One new feature: its title, picture and text. */
    public static class Feature extends NewFeatures.ImagePage {
        public Feature(int title, int imageRes, int text) {
            super(title, imageRes, text);
        }
    }

    private static final String PREFS = "new_features";
    private final SharedPreferences prefs;
    private final List<NewFeatures.Page> pages = new ArrayList<>();
    private boolean shown;

    public ZoneButtonManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addFeature(Feature feature) {
        if (!prefs.getBoolean(key(feature), false)) {
            pages.add(feature);
        }
    }

    private static String key(NewFeatures.Page page) {
        return "seen_" + (page instanceof NewFeatures.ImagePage ? ((NewFeatures.ImagePage) page).text : page.title);
    }

    /** The pages not seen yet; asking for them counts as showing them in this run. */
    public List<NewFeatures.Page> getPages() {
        shown = true;
        return pages;
    }

    public boolean hasNewFeatures() {
        return !pages.isEmpty();
    }

    public boolean isNewFeaturesShown() {
        return shown;
    }

    public void setSeen(boolean seen) {
        if (seen) {
            SharedPreferences.Editor editor = prefs.edit();
            for (NewFeatures.Page page : pages) {
                editor.putBoolean(key(page), true);
            }
            editor.apply();
            pages.clear();
            notifyRefresh();
        }
    }
}
