/*
 * RecyclerView adapter that shows one header row followed by a row per ItemModel, and reports a
 * tap by passing the tapped item's key to onSelect. The caller replaces the public items list and
 * must notify the adapter itself, because no notify call is made here. Position 0 is always the
 * header, so every item lookup subtracts one from the adapter position.
 */
package app.reader.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import java.util.List;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;

import accessibility.AccessibilityUtils;

import cardreader.feature.LayoutIds;
import cardreader.feature.ViewIds;

public final class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public final Function1<String, Unit> onSelect;
    /**
     * Starts empty, so a new adapter shows only the header.
     */
    public List<ItemModel> items;

    public ItemListAdapter(LayoutInflater inflater, Function1<? super String, Unit> onSelect) {
        this.inflater = inflater;
        this.onSelect = (Function1<String, Unit>)onSelect;
        this.items = CollectionsKt.emptyList();
    }

    // Header row precedes the items
    @Override
    public int getItemCount() {
        // Three items give four positions, with positions 1 to 3 mapping to items 0 to 2.
        return this.items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header and type 1 an item row, and onCreateViewHolder accepts only these
        // two values.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders need no binding, while item rows read the item at position minus one.
        if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder)holder).bind(this.items.get(position - 1), this.onSelect);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            return new HeaderViewHolder(this.inflater.inflate(LayoutIds.itemListHeader, parent, false));
        } else if (viewType == 1) {
            return new ItemViewHolder(this.inflater.inflate(LayoutIds.itemListItem, parent, false));
        }
        // Reached only for a view type other than 0 or 1, which getItemViewType never returns.
        throw new AssertionError();
    }

    /**
     * Holds the inflated header layout and carries no data.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * The row's child views are looked up once at creation, so binding a recycled holder only
     * updates their contents.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;
        public final ImageView badgeIcon;
        public final ImageView trailingIcon;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(ViewIds.itemIcon);
            this.title = view.findViewById(ViewIds.itemName);
            this.subtitle = view.findViewById(ViewIds.itemStatus);
            this.badgeIcon = view.findViewById(ViewIds.itemBadge);
            this.trailingIcon = view.findViewById(ViewIds.itemAnimation);
        }

        public final void bind(final ItemModel item, final Function1<? super String, Unit> onSelect) {
            // The listener is replaced on every bind, so a recycled row reports the key of the
            // item it shows now, not an earlier one.
            this.itemView.setOnClickListener(view -> onSelect.invoke(item.getKey()));
            this.icon.setImageResource(item.getIconRes());
            ImageView imageView = this.icon;
            // The icon's content description is resolved from the label resource using the icon's
            // own context.
            imageView.setContentDescription(imageView.getContext().getString(item.getLabelRes()));
            // A fixed leading word and its space are removed when the title starts with them, and
            // other titles are left unchanged.
            String string = StringsKt.removePrefix(item.getTitle(), "zalsaVel ");
            this.title.setText(string);
            // The accessibility helper receives the same trimmed text that is displayed.
            AccessibilityUtils.setSpokenDigits(this.title, string);
            this.subtitle.setText(item.getTextRes());
            this.subtitle.setTextColor(item.getColorRes());
            // The badge's description is set even when the badge ends up hidden.
            this.badgeIcon.setContentDescription(item.getContentDescription());
            // The badge is VISIBLE only when a badge resource is given and GONE otherwise, taking
            // no space; both branches set visibility so a recycled row never keeps an earlier
            // badge.
            if (item.getBadgeRes() != null) {
                this.badgeIcon.setImageResource(item.getBadgeRes().intValue());
                this.badgeIcon.setVisibility(0);
            } else {
                this.badgeIcon.setVisibility(8);
            }
            AnimatedVectorDrawableCompat animatedVectorDrawableCompat = item.getIconDrawable();
            if (animatedVectorDrawableCompat != null) {
                this.trailingIcon.setImageDrawable(animatedVectorDrawableCompat);
                this.trailingIcon.setVisibility(0);
                // The drawable belongs to the model and can be bound again, so it is started only
                // when not already running, which avoids restarting it on every rebind.
                if (!animatedVectorDrawableCompat.isRunning()) {
                    animatedVectorDrawableCompat.start();
                }
            } else {
                // Without a drawable the trailing icon is GONE, for the same recycling reason as
                // the badge.
                this.trailingIcon.setVisibility(8);
            }
        }
    }

    /**
     * Immutable data for one row, in which badgeRes and iconDrawable may be null to hide the badge
     * and the trailing icon.
     */
    public static final class ItemModel {
        private final String key;
        private final String title;
        private final int iconRes;
        private final int labelRes;
        private final int colorRes;
        private final int textRes;
        /**
         * A boxed value, so null can mean no badge.
         */
        private final Integer badgeRes;
        private final AnimatedVectorDrawableCompat iconDrawable;
        private final String contentDescription;

        public ItemModel(String key, String title, int iconRes, int labelRes, int colorRes, int textRes, Integer badgeRes, AnimatedVectorDrawableCompat iconDrawable, String contentDescription) {
            this.key = key;
            this.title = title;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.colorRes = colorRes;
            this.textRes = textRes;
            this.badgeRes = badgeRes;
            this.iconDrawable = iconDrawable;
            this.contentDescription = contentDescription;
        }

        public final Integer getBadgeRes() {
            return this.badgeRes;
        }

        public final String getContentDescription() {
            return this.contentDescription;
        }

        public final int getTextRes() {
            return this.textRes;
        }

        public final int getColorRes() {
            return this.colorRes;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final int getLabelRes() {
            return this.labelRes;
        }

        public final String getTitle() {
            return this.title;
        }

        public final String getKey() {
            return this.key;
        }

        public final AnimatedVectorDrawableCompat getIconDrawable() {
            return this.iconDrawable;
        }
    }
}
