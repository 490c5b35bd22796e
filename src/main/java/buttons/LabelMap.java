package buttons;

import android.content.Context;

import java.util.EnumMap;

/**
 * Display strings of an enum's constants, each given as a string resource.
 */
public class LabelMap<E extends Enum<E>> {
    private final Context context;
    private final EnumMap<E, Integer> labels;

    public LabelMap(Context context, Class<E> type) {
        this.context = context;
        this.labels = new EnumMap<>(type);
    }

    protected void addLabel(E key, int stringId) {
        labels.put(key, stringId);
    }

    /** The label of key, or null when key is none of this map's constants. */
    public String getLabel(Object key) {
        Integer id = labels.get(key);
        return id == null ? null : context.getString(id);
    }
}
