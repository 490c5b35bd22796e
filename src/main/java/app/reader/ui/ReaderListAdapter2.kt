/*
 * Lists readers between a fixed header at position 0 and an invisible spacer footer at the last
 * position. Callers set newReaders and then call applyDiff, which compares the old and new lists
 * by address, flags readers that were not shown before with animate, and dispatches the changes.
 * On bind, a flagged reader fades in once and its flag is cleared in the stored list, so later
 * rebinds show it without fading.
 */
package app.reader.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import accessibility.AccessibilityUtils
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import cardreader.R

internal class ReaderListAdapter2(private val inflater: LayoutInflater) :
    RecyclerView.Adapter<ViewHolder>() {

    /**
     * The list currently shown; the item count is its size plus two, one for the header and one
     * for the footer.
     */
    private var readers: List<ReaderInfo> = listOf()
    /**
     * A staging list that has no effect until applyDiff runs.
     */
    var newReaders: List<ReaderInfo> = listOf()

    fun applyDiff() {
        // Position 0 is the header, so reader items start at position 1.
        val diffCallback = object : DiffUtil.Callback() {

            // The +1 counts the header; the footer is left out of the diff and stays last.
            override fun getOldListSize() = readers.size + 1
            override fun getNewListSize() = newReaders.size + 1
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                when {
                    oldPosition == 0 && newPosition == 0 -> true
                    oldPosition == 0 && newPosition != 0 -> false
                    oldPosition != 0 && newPosition == 0 -> false
                    else -> {
                        readers[oldPosition - 1].address == newReaders[newPosition - 1].address
                    }
                }

            // Contents are compared by address just like identity, so a reader whose other fields
            // change but whose address stays the same is not reported as changed.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) =
                when {
                    oldPosition == 0 && newPosition == 0 -> true
                    oldPosition == 0 && newPosition != 0 -> false
                    oldPosition != 0 && newPosition == 0 -> false
                    else -> {
                        readers[oldPosition - 1].address == newReaders[newPosition - 1].address
                    }
                }
        }

        // The diff is computed while readers still holds the old list, because the callback reads
        // it.
        val result = DiffUtil.calculateDiff(diffCallback)
        // Readers that were not shown before are marked to fade in.
        readers = newReaders.map { r ->
            if (readers.none { it.address == r.address }) r.copy(
                animate = true
            ) else r
        }
        // Updates are dispatched after readers is replaced, so the counts the RecyclerView queries
        // match the new list.
        result.dispatchUpdatesTo(this)
    }

    /**
     * With three readers, position 0 is the header, positions 1 to 3 are readers and position 4 is
     * the footer.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> HEADER
        readers.size + 1 -> FOOTER
        else -> READER
    }

    override fun getItemCount(): Int = readers.size + 2

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        when (viewHolder) {
            is ReaderViewHolder -> {
                // Subtracts one to skip the header.
                val reader = readers[position - 1]
                viewHolder.bind(reader, reader.animate)
                if (reader.animate) {
                    // Replaces the stored entry with a copy that has the flag off, so only this
                    // first bind fades; bind has already received the old flag.
                    readers = readers.toMutableList().also {
                        it[position - 1] = reader.copy(animate = false)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The footer and reader rows inflate the same layout, and SpacerViewHolder hides the
        // footer's copy.
        val view = when (viewType) {
            HEADER -> inflater.inflate(R.layout.header_reader, parent, false)
            FOOTER -> inflater.inflate(R.layout.reader_noreader, parent, false)
            READER -> inflater.inflate(R.layout.reader_noreader, parent, false)
            else -> throw AssertionError()
        }
        return when (viewType) {
            HEADER -> HeaderViewHolder(view)
            FOOTER -> SpacerViewHolder(view)
            READER -> ReaderViewHolder(view)
            else -> throw AssertionError()
        }
    }

    internal class HeaderViewHolder(view: View) : ViewHolder(view)
    internal class SpacerViewHolder(view: View) : ViewHolder(view) {
        init {
            // The spacer keeps its layout space but is never drawn.
            view.visibility = View.INVISIBLE
        }
    }

    internal class ReaderViewHolder(view: View) : ViewHolder(view) {

        val readerImage = itemView.findViewById<ImageView>(R.id.reader_image)
        val codeText = itemView.findViewById<TextView>(R.id.code_text)
        val backgroundView: View = itemView.findViewById(R.id.reader_background)
        val contentRoot = itemView.findViewById<ViewGroup>(R.id.content_root)
        val transition =
            TransitionInflater.from(view.context).inflateTransition(R.transition.fade)

        fun bind(reader: ReaderInfo, fadeIn: Boolean) {
            // Ends any fade still running on this row, so a recycled holder does not carry an
            // earlier transition into the new bind.
            TransitionManager.endTransitions(contentRoot)
            if (fadeIn) {
                contentRoot.visibility = View.INVISIBLE
                // The row is hidden first; on the next animation frame, beginDelayedTransition
                // records the switch to VISIBLE and animates it with the fade transition.
                contentRoot.postOnAnimation {
                    TransitionManager.beginDelayedTransition(
                        contentRoot, transition
                    )
                    contentRoot.visibility = View.VISIBLE
                }
            } else {
                contentRoot.visibility = View.VISIBLE
            }

            ViewCompat.setTransitionName(readerImage, reader.readerImageTransitionName)
            ViewCompat.setTransitionName(backgroundView, reader.backgroundTransitionName)

            // The click hands the reader's address to its own callback.
            itemView.setOnClickListener {
                reader.onClick(reader.address)
            }
            readerImage.setImageResource(reader.readerImage)
            readerImage.contentDescription = readerImage.context.getString(reader.readerModelName)
            codeText.text = reader.code

            AccessibilityUtils.setSpokenDigits(codeText, reader.code)

        }
    }

    data class ReaderInfo(
        val onClick: (String) -> Unit,
        val address: String,
        val code: String,
        val readerImageTransitionName: String,
        val backgroundTransitionName: String,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        var animate: Boolean = false
    )

    companion object {
        /**
         * View type constants; onCreateViewHolder throws AssertionError for any other value.
         */
        const val HEADER = 0
        const val READER = 2
        const val FOOTER = 1
    }
}
