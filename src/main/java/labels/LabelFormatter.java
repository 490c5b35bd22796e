package labels;

import android.content.Context;

import java.util.Locale;

/**
 * The display text of a button's label key: an enum constant shows the app's string of the same
 * name with a capital first letter (deliver -> "Deliver" string), any other key its own text.
 */
public class LabelFormatter {
    private final Context context;

    public LabelFormatter(Context context) {
        this.context = context;
    }

    public String format(Object key) {
        if (key instanceof Enum) {
            String name = ((Enum<?>) key).name();
            String resName = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : resName;
        }
        return String.valueOf(key);
    }
}
