package navigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.dispatch.ui.NavigationLauncher;
import geo.GeoPoint;

/**
 * A navigation app started with a view intent on a URI built from the leg's position.
 */
public abstract class UriNavigator implements NavigationLauncher.Navigator {
    protected abstract String buildUri(GeoPoint location, String text);

    @Override
    public void onLegAction(Activity activity, GeoPoint location, String text, int type) {
        if (location == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildUri(location, text)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Dialog createDialog(Activity activity, int id) {
        return null;
    }
}
