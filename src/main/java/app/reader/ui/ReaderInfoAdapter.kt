/*
 * Turns a list of ItemType rows into three kinds of RecyclerView rows: a title-and-value detail
 * line, a reader summary with an optional action button, and an updating row with a progress bar.
 * Each ItemType subclass carries a fixed viewType number. getItemViewType reports that number and
 * onCreateViewHolder maps it back to a layout and holder, so the two must stay in step. Action
 * buttons call the onItemClick lambda given to the adapter with the row's ConnectionState.
 * Assigning items triggers no refresh, so callers must notify the adapter after swapping the list.
 */
package app.reader.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import accessibility.AccessibilityUtils
import app.connection.ConnectionState
import app.ui.ext.expandTouchTarget
import cardreader.feature.LayoutIds
import cardreader.feature.ViewIds
import com.zalsavel.ui.components.listitem.OttoListItemComponent

internal class ReaderInfoAdapter(
    private val inflater: LayoutInflater,
    private val onItemClick: (ConnectionState) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by position in getItemCount, getItemViewType and onBindViewHolder, so it must not
     * change between a notify call and the layout pass that follows it.
     */
    var items: List<ItemType> = emptyList()

    override fun getItemCount(): Int = items.size
    override fun getItemViewType(position: Int): Int = items[position].viewType

    /**
     * Picks the bind by holder class and casts the item to the matching subclass; a holder paired
     * with the wrong ItemType subclass fails with ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
            is UpdatingViewHolder -> holder.bind(items[position] as ItemType.Updating, onItemClick)
            is InfoPresentationViewHolder -> holder.bind(items[position] as ItemType.InfoPresentation, onItemClick)
        }
    }

    /**
     * 0, 1 and 2 are the viewType values of DetailText, InfoPresentation and Updating; any other
     * number has no layout here and fails with AssertionError.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> DetailTextViewHolder(inflater.inflate(LayoutIds.readerInfoDetailTextItem, parent, false))
            1 -> InfoPresentationViewHolder(inflater.inflate(LayoutIds.readerInfoPresentationItem, parent, false))
            2 -> UpdatingViewHolder(inflater.inflate(LayoutIds.readerInfoUpdatingItem, parent, false))
            else -> throw AssertionError()
        }
    }

    class DetailTextViewHolder(
        private val view: View
    ): RecyclerView.ViewHolder(view) {
        private val listItem = itemView.findViewById<OttoListItemComponent>(ViewIds.detailListItem)

        fun bind(item: ItemType.DetailText) {
            listItem.setLeadingPrimaryText(view.context.getString(item.titleId))
            listItem.setTrailingPrimaryText(item.text)
            AccessibilityUtils.setSpokenDigits(listItem.trailingPrimaryTextView, item.text)
        }
    }

    class InfoPresentationViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val icon = itemView.findViewById<ImageView>(ViewIds.infoIcon)
        private val title = itemView.findViewById<TextView>(ViewIds.title)
        private val subtitle = itemView.findViewById<TextView>(ViewIds.infoSubtitle)
        private val chevron = itemView.findViewById<ImageView>(ViewIds.infoChevron)
        private val actionButton = itemView.findViewById<Button>(ViewIds.actionButton)

        /**
         * Visibility and the click listener are set on every bind, because a recycled holder still
         * carries the previous row's state. Subtitle and chevron are shown or hidden together by
         * secondaryVisible.
         */
        fun bind(item: ItemType.InfoPresentation, onItemClick: (ConnectionState) -> Unit) {
            actionButton.expandTouchTarget()
            icon.setImageResource(item.iconRes)
            title.text = item.title
            subtitle.visibility = if (item.secondaryVisible) View.VISIBLE else View.GONE
            chevron.visibility = if (item.secondaryVisible) View.VISIBLE else View.GONE
            if (item.actionable) {
                actionButton.visibility = View.VISIBLE
                // The listener captures this item, so a recycled holder reports the row it is
                // showing now, not the one it showed before.
                actionButton.setOnClickListener { onActionClicked(onItemClick, item, it) }
            } else {
                actionButton.visibility = View.GONE
            }
        }

        private fun onActionClicked(onItemClick: (ConnectionState) -> Unit, item: ItemType.InfoPresentation, view: View) {
            onItemClick.invoke(item.row)
        }
    }

    class UpdatingViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val icon = itemView.findViewById<ImageView>(ViewIds.updatingIcon)
        private val title = itemView.findViewById<TextView>(ViewIds.title)
        private val subtitle = itemView.findViewById<TextView>(ViewIds.updatingSubtitle)
        private val progressBar = itemView.findViewById<ProgressBar>(ViewIds.updatingProgress)
        private val progressText = itemView.findViewById<TextView>(ViewIds.updatingProgressText)
        private val actionButton = itemView.findViewById<Button>(ViewIds.actionButton)

        fun bind(item: ItemType.Updating, onItemClick: (ConnectionState) -> Unit) {
            actionButton.expandTouchTarget()
            icon.setImageResource(item.iconRes)
            title.text = item.title
            subtitle.text = item.subtitle
            tintProgress(progressBar, item.colorRes)
            if (item.actionable) {
                actionButton.visibility = View.VISIBLE
                actionButton.setOnClickListener { onActionClicked(onItemClick, item, it) }
            } else {
                actionButton.visibility = View.GONE
            }

            // -1 marks unknown progress. For example, progress 40 gives a determinate bar at 40,
            // while -1 switches the bar to indeterminate, and only when it is not indeterminate
            // already.
            if (item.progress != -1) {
                progressBar.isIndeterminate = false
                progressBar.progress = item.progress
            } else if (!progressBar.isIndeterminate) {
                progressBar.isIndeterminate = true
            }

            // progressText is a nullable string resource; null hides the line so an earlier row's
            // text does not stay visible.
            item.progressText?.also {
                progressText.setText(it)
                progressText.visibility = View.VISIBLE
            } ?: run {
                progressText.visibility = View.GONE
            }
        }

        private fun onActionClicked(onItemClick: (ConnectionState) -> Unit, item: ItemType.Updating, view: View) {
            onItemClick.invoke(item.row)
        }

        /**
         * Stores the last applied color resource in a view tag, so rebinding with the same color
         * skips the lookup and tinting. Both drawables are tinted because a later bind may switch
         * the bar between determinate and indeterminate mode.
         */
        private fun tintProgress(bar: ProgressBar, @ColorRes colorId: Int) {
            val key = ViewIds.progressTintTag

            if (bar.getTag(key) == colorId) {
                return
            }

            val context = bar.context
            val color = ContextCompat.getColor(context, colorId)
            val progress = DrawableCompat.wrap(bar.progressDrawable)
            val indeterminate = DrawableCompat.wrap(bar.indeterminateDrawable)
            DrawableCompat.setTint(progress, color)
            DrawableCompat.setTint(indeterminate, color)
            bar.setTag(key, colorId)
        }
    }

    /**
     * The constructor argument is the viewType number, and it must match the branch in
     * onCreateViewHolder for that subclass.
     */
    internal sealed class ItemType(
        val viewType: Int
    ) {
        /**
         * progress is either -1 for an indeterminate bar or a value for ProgressBar.progress. row
         * is what the action button passes to onItemClick.
         */
        class Updating(
            val progress: Int,
            val subtitle: String,
            @ColorRes val colorRes: Int,
            @DrawableRes val iconRes: Int,
            @StringRes val progressText: Int?,
            val title: String,
            val actionable: Boolean,
            val row: ConnectionState
        ): ItemType(2)

        class InfoPresentation(
            @DrawableRes val iconRes: Int,
            val title: String,
            val actionable: Boolean,
            val row: ConnectionState,
            val secondaryVisible: Boolean
        ): ItemType(1)

        class DetailText(
            @StringRes val titleId: Int,
            val text: String
        ): ItemType(0)
    }
}
