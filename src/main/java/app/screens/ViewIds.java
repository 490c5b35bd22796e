package app.screens;

import com.cyridor.dispatch.x.R;

/** The view ids the new-features and inspection screens look up. */
public final class ViewIds {
    public static final int fragment_new_features = R.id.fragment_new_features;
    public static final int fragment_new_features_done_button = R.id.fragment_new_features_done_button;
    public static final int fragment_new_features_skip_button = R.id.fragment_new_features_skip_button;
    public static final int fragment_new_features_text_image_image_view = R.id.fragment_new_features_text_image_image_view;
    public static final int fragment_new_features_text_image_text_view = R.id.fragment_new_features_text_image_text_view;
    public static final int fragment_new_features_text_view_title = R.id.fragment_new_features_text_view_title;
    public static final int fragment_new_features_titles = R.id.fragment_new_features_titles;
    public static final int fragment_new_features_view_pager = R.id.fragment_new_features_view_pager;
    public static final int inspection_button_submit = R.id.inspection_button_submit;
    public static final int inspection_rv_items = R.id.inspection_rv_items;
    public static final int inspection_tv_filed = R.id.inspection_tv_filed;
    public static final int inspection_tv_subtitle = R.id.inspection_tv_subtitle;
    public static final int inspection_tv_title = R.id.inspection_tv_title;
}
