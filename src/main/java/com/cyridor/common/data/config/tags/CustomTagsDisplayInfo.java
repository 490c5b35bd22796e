package com.cyridor.common.data.config.tags;

import java.util.HashMap;
import java.util.Map;

/**
 * How the company's custom job tags are shown: named styles, a default style, and each tag's label
 * and style.
 */
public class CustomTagsDisplayInfo {
    public CustomTagDisplayStyle default_style;
    public Map<String, CustomTagDisplayStyle> styles = new HashMap<>();
    public Map<String, TagDisplayInfo> tags = new HashMap<>();

    public static class TagDisplayInfo {
        public String label;
        public String style_id;
    }
}
