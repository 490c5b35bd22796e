package jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import app.jobs.NewFeatures;
import session.RefreshNotifier;

/**
 * The "What's new" pages of this version (the zone button first): whether there are any and
 * whether the driver has seen them; remembered in the preferences "new_features" per page set.
 */
public class ZoneButtonManager extends RefreshNotifier {
    /** One feature shown as an image page: title, image and text resources. */
    public static class Feature extends NewFeatures.ImagePage {
        public Feature(int title, int imageRes, int text) {
            super(title, imageRes, text);
        }
    }

    private final SharedPreferences preferences;
    private final ArrayList<NewFeatures.Page> pages = new ArrayList<>();

    public ZoneButtonManager(Context context) {
        preferences = context.getSharedPreferences("new_features", Context.MODE_PRIVATE);
    }

    public void addFeature(Feature feature) {
        pages.add(feature);
    }

    public List<NewFeatures.Page> getPages() {
        return pages;
    }

    public boolean hasNewFeatures() {
        return !pages.isEmpty();
    }

    public boolean isNewFeaturesShown() {
        return preferences.getBoolean(key(), false);
    }

    public void setSeen(boolean seen) {
        preferences.edit().putBoolean(key(), seen).apply();
        notifyRefresh();
    }

    private String key() {
        StringBuilder key = new StringBuilder("seen");
        for (NewFeatures.Page page : pages) {
            key.append('_').append(page.title);
        }
        return key.toString();
    }
}
