/*
 * Resolves display labels and colors for tags from configuration. load parses the configured
 * styles, chooses colors for each tag, and replaces the whole lookup map only at the end, so a
 * load that throws leaves the previous map in place. A tag first takes the colors of its named
 * style, if that style parsed. Failing that, it takes built-in vehicle or driver colors chosen by
 * id prefix, then the configured default style, then the built-in default.
 */
package app.tags;

import android.graphics.Color;

import com.cyridor.common.data.config.tags.CustomTagDisplayStyle;
import com.cyridor.common.data.config.tags.CustomTagsDisplayInfo;

import java.util.HashMap;
import java.util.Map;

public class TagDisplayStyles {

    public static String vehicleTagPrefix = "tag.vehicle.";
    public static String driverTagPrefix = "tag.driver.";


    public static class TagColors {
        /**
         * Color ints as returned by Color.parseColor.
         */
        public final int foreground;
        public final int background;

        TagColors(int foreground, int background) {
            this.foreground = foreground;
            this.background = background;
        }
    }

    static TagColors defaultStyle = new TagColors(Color.parseColor("#000000"), Color.parseColor("#E0FFD2"));
    static TagColors vehicleStyle = new TagColors(Color.parseColor("#000000"),Color.parseColor("#C2FFC2"));
    static TagColors driverStyle = new TagColors(Color.parseColor("#000000"),Color.parseColor("#C2C2FF"));


    public static class TagDisplay {
        final String tagId;
        final String label;
        final TagColors style;

        TagDisplay(String tagId, String label, TagColors style) {
            this.tagId = tagId;
            this.label = label;
            this.style = style;
        }

        public String getTagId() {
            return tagId;
        }

        public String getLabel() {
            return label;
        }

        public TagColors getStyle() {
            return style;
        }
    }

    private TagColors styleFor(String tagId, TagColors defaultStyle) {
        // The vehicle prefix is checked first. An id such as tag.driver.42 gets the driver colors,
        // and an id with neither prefix gets the given default.
        if (tagId.startsWith(vehicleTagPrefix)) {
            return vehicleStyle;
        }
        if (tagId.startsWith(driverTagPrefix)) {
            return driverStyle;
        }

        return defaultStyle;
    }

    Map<String, TagDisplay> tagDisplays = new HashMap<>();


    static TagColors parseStyle(CustomTagDisplayStyle style) {
        // Returns null when the style, its container or its text is missing, or when
        // Color.parseColor rejects either color string, so the caller falls back.
        if (style==null) {
            return null;
        }

        if (style.container==null) {
            return null;
        }
        CustomTagDisplayStyle.Text text = style.text;
        if (text==null) {
            return null;
        }
        try {
            return new TagColors(Color.parseColor(text.color), Color.parseColor(style.container.color));
        } catch (Exception e) {
            return null;
        }
    }


    public TagDisplay getTag(String tagId) {
        return tagDisplays.get(tagId);
    }

    public TagDisplay getDriverTag(int driverId) {
        // Driver 42 is looked up as tag.driver.42.
        return getTag(driverTagPrefix + driverId);
    }

    public TagDisplay getVehicleTag(int taxiId) {
        return getTag(vehicleTagPrefix + taxiId);
    }


    public void load(CustomTagsDisplayInfo tagsInfo) {
        Map<String, TagDisplay> tagDisplays = new HashMap<>();
        TagColors defaultStyle = parseStyle(tagsInfo.default_style);
        if (defaultStyle==null) {
            defaultStyle = TagDisplayStyles.defaultStyle;
        }

        // resolve styles
        HashMap<String, TagColors> styles = new HashMap<>();
        // Styles that fail to parse are left out, so tags that name them fall back as if no style
        // were set.
        for (Map.Entry<String, CustomTagDisplayStyle> ent : tagsInfo.styles.entrySet()) {
            CustomTagDisplayStyle style = ent.getValue();
            TagColors s = parseStyle(style);
            if (s!=null) {
                styles.put(ent.getKey(), s);
            }
        }

        // resolve tag styles
        for (Map.Entry<String, CustomTagsDisplayInfo.TagDisplayInfo> ent : tagsInfo.tags.entrySet()) {
            TagColors colors = styles.get(ent.getValue().style_id);
            if (colors==null) {
                // The configured default only reaches tags without a vehicle or driver prefix;
                // prefixed tags get the built-in prefix colors.
                colors = styleFor(ent.getKey(), defaultStyle);
            }
            tagDisplays.put(ent.getKey(), new TagDisplay(ent.getKey(), ent.getValue().label, colors));
        }

        this.tagDisplays = tagDisplays;
    }
}
