/*
 * RecyclerView adapter that places reader rows between a header and a footer button. Each reader
 * row carries its own click callback, which receives that row's ReaderModel, while the footer
 * button runs one shared add callback. The caller replaces the public items list and must notify
 * the adapter itself, since no notify call is made here.
 */
package app.reader.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;

import java.util.List;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import cardreader.feature.LayoutIds;
import cardreader.feature.ViewIds;

public final class ReaderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public final Function0<Unit> onAddClick;
    /**
     * Starts empty, so a new adapter shows just the header and the footer button.
     */
    public List<ReaderItem> items;

    public ReaderListAdapter(LayoutInflater inflater, Function0<Unit> onAddClick) {
        this.inflater = inflater;
        this.onAddClick = onAddClick;
        this.items = CollectionsKt.emptyList();
    }

    // Header and footer button surround the reader rows
    @Override
    public int getItemCount() {
        // Two readers give four positions: 0 is the header, 1 and 2 are readers and 3 is the
        // footer.
        return this.items.size() + 2;
    }

    // 0 = header, 1 = footer button, 2 = reader row
    @Override
    public int getItemViewType(int position) {
        // The footer check uses the current list size, so with no readers position 1 is the
        // footer.
        return position == 0 ? 0 : (position == this.items.size() + 1 ? 1 : 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reader rows read the item at position minus one, and the header is left unbound.
        if (holder instanceof ReaderViewHolder) {
            ((ReaderViewHolder)holder).bind(this.items.get(position - 1));
        } else if (holder instanceof ButtonViewHolder) {
            ((ButtonViewHolder)holder).bind(this.onAddClick);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView attaches row views itself.
            return new HeaderViewHolder(this.inflater.inflate(LayoutIds.readerListHeader, parent, false));
        } else if (viewType == 1) {
            return new ButtonViewHolder(this.inflater.inflate(LayoutIds.readerListFooter, parent, false));
        } else if (viewType == 2) {
            return new ReaderViewHolder(this.inflater.inflate(LayoutIds.readerListItem, parent, false));
        }
        // Reached only for a view type outside 0 to 2, which getItemViewType never returns.
        throw new AssertionError();
    }

    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Footer row whose add button is looked up once at creation.
     */
    public static final class ButtonViewHolder extends RecyclerView.ViewHolder {
        public final Button button;

        public ButtonViewHolder(View view) {
            super(view);
            this.button = view.findViewById(ViewIds.readerListFooterButton);
        }

        public final void bind(final Function0<Unit> onClick) {
            // The listener is set again on every bind, and the clicked view is not passed on to
            // the callback.
            this.button.setOnClickListener(view -> onClick.invoke());
        }
    }

    /**
     * Reader row whose child views are found once, so rebinding only updates their content.
     */
    public static final class ReaderViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;
        public final TextView badge;

        public ReaderViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(ViewIds.readerIcon);
            this.title = view.findViewById(ViewIds.readerName);
            this.subtitle = view.findViewById(ViewIds.readerStatus);
            this.badge = view.findViewById(ViewIds.readerBadge);
        }

        public final void bind(final ReaderItem item) {
            // The row calls its own item's callback with that item's reader, set again on each
            // bind so a recycled row reports its current reader.
            this.itemView.setOnClickListener(view -> item.getOnClick().invoke(item.getReader()));
            this.icon.setImageResource(item.getIconRes());
            // Title and subtitle are set from string resource ids.
            this.title.setText(item.getLabelRes());
            this.subtitle.setText(item.getSubtitleRes());
            // With badge text the badge is VISIBLE and the subtitle INVISIBLE, so the subtitle
            // keeps its space in the layout.
            if (item.getBadgeText() != null) {
                this.badge.setText(item.getBadgeText());
                this.badge.setVisibility(0);
                this.subtitle.setVisibility(4);
                TextView textView = this.badge;
                // The animation becomes the badge's left drawable, and a null animation clears
                // that slot.
                textView.setCompoundDrawablesWithIntrinsicBounds(item.getAnimation(), null, null, null);
                AnimatedVectorDrawableCompat animation = item.getAnimation();
                // The animation is started only when not already running, so rebinding the same
                // item does not restart it.
                if (animation != null && !animation.isRunning()) {
                    animation.start();
                }
            } else {
                // Without badge text the two states flip; each branch sets both views, so a
                // recycled row cannot keep an earlier state.
                this.badge.setVisibility(4);
                this.subtitle.setVisibility(0);
            }
        }
    }

    /**
     * Immutable data for one reader row, in which badgeText and animation may be null, and the
     * animation is shown only when badgeText is set.
     */
    public static final class ReaderItem {
        private final ReaderModel reader;
        /**
         * Per-row click handler that takes the row's reader as its argument.
         */
        private final Function1<ReaderModel, Unit> onClick;
        private final int iconRes;
        private final int labelRes;
        private final int subtitleRes;
        private final String badgeText;
        private final AnimatedVectorDrawableCompat animation;

        public ReaderItem(ReaderModel reader, Function1<? super ReaderModel, Unit> onClick, int iconRes, int labelRes, int subtitleRes, String badgeText, AnimatedVectorDrawableCompat animation) {
            this.reader = reader;
            this.onClick = (Function1<ReaderModel, Unit>)onClick;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.subtitleRes = subtitleRes;
            this.badgeText = badgeText;
            this.animation = animation;
        }

        public final int getSubtitleRes() {
            return this.subtitleRes;
        }

        public final String getBadgeText() {
            return this.badgeText;
        }

        public final AnimatedVectorDrawableCompat getAnimation() {
            return this.animation;
        }

        public final Function1<ReaderModel, Unit> getOnClick() {
            return this.onClick;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final ReaderModel getReader() {
            return this.reader;
        }

        public final int getLabelRes() {
            return this.labelRes;
        }
    }
}
