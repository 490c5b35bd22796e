/*
 * Base fragment for a plain vertical action list. It inflates the list layout, finds its container
 * and then calls populate(), where subclasses call addItem once per row. Each row is an
 * interactive list item with a trailing icon, followed by a thin divider view.
 */
package app.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.resources.Dimen
import app.resources.ImageIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.TextAppearanceIds
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import ui.style.InteractionMode

abstract class ActionListFragment : Fragment() {

    private lateinit var container: ViewGroup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(LayoutIds.actionList, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be assigned before populate() runs, because addItem writes into this lateinit
        // container and would throw if it were still unset.
        container = view.findViewById(ResourceIds.container)

        populate()
    }

    abstract fun populate()

    /**
     * Appends a row and then a divider, so a list of n items ends with n dividers. Nothing is
     * added while the fragment has no context. The label resource is resolved twice, once for the
     * visible text and once for the accessibility description.
     */
    fun addItem(item: ActionItem, action: () -> Unit) {
        context?.let { context ->
            OttoListItemComponent(context).apply {
                setTrailingIconResource(ImageIds.listItemTrailingIcon)
                setTrailingPrimaryTextAppearance(TextAppearanceIds.textAppearanceBody)
                setListItemType(InteractionMode.INTERACTIVE)
                setLeadingPrimaryText(context.getString(item.labelResId()))
                contentDescription = context.getString(item.labelResId())
                setOnClickListener {
                    action()
                }
                container.addView(this)
            }

            View(context).apply {
                // The divider spans the full width, and its height comes from the divider
                // dimension resource.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(Dimen.dividerHeight)
                )
                setBackgroundResource(ImageIds.divider)
                container.addView(this)
            }
        }
    }
}
