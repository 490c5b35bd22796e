package com.cyridor.common.data.config.tags;

/**
 * How the company's custom job tags are shown.
 */
public class CustomTagsDisplayInfo {
}
