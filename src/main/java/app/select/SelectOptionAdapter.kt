/*
 * Binds a list of SelectOption items to list rows and changes their state when a row is tapped.
 * Each option's OptionState drives its row: SELECTED makes the title bold and checks the control,
 * and DISABLED disables the row. Tapping a row runs toggleOption, which updates states in the
 * shared options list, notifies the listener for the mode and redraws the list. The SelectionMode
 * passed in fixes how selection behaves and which control is shown.
 */
package app.select

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.zalsavel.ui.components.selectcomponent.SelectComponent
import com.zalsavel.ui.components.selectcomponent.SelectComponent.SelectionMode
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent

/**
 * Count and items come from options; the ArrayAdapter's own list, which this super constructor
 * leaves empty, is not used.
 */
class SelectOptionAdapter(
        context: Context,
        private var options: List<SelectOption>,
        private val singleItemListener :SingleItemListener,
        private val type: SelectComponent.SelectionMode,
        private val multiItemListener : MultiItemListener)
    : ArrayAdapter<SelectOption>(context, LayoutIds.selectItem) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Filtering never changes options: performFiltering returns empty results and publishResults
     * only invalidates the list.
     */
    private var filter: Filter = object : Filter() {
        override fun convertResultToString(result: Any): CharSequence {
            return (result as SelectOption).name
        }

        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            return Filter.FilterResults()
        }

        override fun publishResults(sequence: CharSequence?, results: Filter.FilterResults) {
            notifyDataSetInvalidated()
        }
    }

    private fun toggleOption(option: SelectOption) {
        // Radio mode always selects, while other modes turn SELECTED into DEFAULT and any other
        // state into SELECTED. For example, in SINGLE mode, tapping the already selected option
        // makes it DEFAULT and still calls onOptionSelected.
        if(type == SelectionMode.SINGLE_RADIOBUTTON || option.state != OptionState.SELECTED) {
            option.state = OptionState.SELECTED
        } else {
            option.state = OptionState.DEFAULT
        }

        // MULTI sends every selected option after the change, in list order.
        if(type == SelectionMode.MULTI) {
            multiItemListener.onSelectionChanged(selectedOptions)
            notifyDataSetChanged()
        } else {
            // The listener runs before the other options are cleared, so during the call two
            // options may still read SELECTED; indexOf finds the position by equality.
            singleItemListener.onOptionSelected(option, options.indexOf(option))
            // Single selection: clear every other selected option
            options.filterNot { it.uuid.equals(option.uuid) }
                    .filter { it.state == OptionState.SELECTED }
                    .forEach { it.state = OptionState.DEFAULT }
            // Redraws the rows so the cleared options lose their bold title and checked control.
            notifyDataSetChanged()
        }
    }

    private fun bindView(option: SelectOption, holder: ViewHolder) {
        holder.title.text = option.name
        // Rows are recycled, so each property is set in both branches; the typeface is rebuilt
        // from the current one with only the style changed.
        if(option.state == OptionState.SELECTED) {
            holder.title.setTypeface(Typeface.create(holder.title.typeface, Typeface.BOLD))
        } else {
            holder.title.setTypeface(Typeface.create(holder.title.typeface, Typeface.NORMAL))
        }

        option.description?.let {
            holder.description.text = it
            holder.description.visibility = View.VISIBLE
        } ?: run {
            holder.description.visibility = View.GONE
        }

        // type is fixed for each adapter, so a recycled row always takes the same branch; modes
        // not listed keep the layout's visibility for the icon and controls.
        when (type) {
            SelectionMode.SINGLE -> {
                option.iconResId?.let {
                    holder.icon.setImageResource(it)
                    holder.icon.contentDescription = option.name
                    holder.icon.visibility = View.VISIBLE
                } ?: run {
                    holder.icon.visibility = View.GONE
                }
            }
            SelectionMode.SINGLE_RADIOBUTTON -> {
                holder.radioButton.setChecked(option.state == OptionState.SELECTED)
                holder.radioButton.visibility = View.VISIBLE
                holder.radioButton.setDefaultLabel(option.name)
            }
            SelectionMode.MULTI -> {
                holder.checkbox.setChecked(option.state == OptionState.SELECTED)
                holder.checkbox.visibility = View.VISIBLE
                holder.checkbox.setDefaultLabel(option.name)
            }
            else -> {
            }
        }
    }

    /**
     * Returning false when any option is DISABLED makes the ListView ask isEnabled for each
     * position.
     */
    override fun areAllItemsEnabled(): Boolean {
        return options.none { it.state == OptionState.DISABLED }
    }

    override fun getItem(position: Int): SelectOption {
        return options!![position]
    }

    override fun getCount(): Int {
        return options!!.size
    }

    /**
     * Inflates a new row every time and sets only the title and enabled state, with no selection
     * styling or click handling.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = layoutInflater.inflate(LayoutIds.selectItem, parent, false)
        val holder = ViewHolder(view)
        val option = options[position]
        holder.title.text = option.name
        view.setEnabled(option.state != OptionState.DISABLED)
        return view
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun getView(position: Int,
                                  convertView: View?,
                                  parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        val option = options!![position]

        // A new row stores its ViewHolder as its tag, so recycled rows skip the view lookups.
        if (convertView == null) {
            view = layoutInflater.inflate(LayoutIds.selectItem, parent, false)
            holder = ViewHolder(view)
            view.setTag(holder)
        } else {
            view = convertView
            holder = convertView.getTag() as ViewHolder

        }

        view.setSelected(option.state == OptionState.SELECTED)
        view.setEnabled(option.state != OptionState.DISABLED)
        // The listener is replaced on every bind, so a recycled row toggles the option now at its
        // position, not the one it showed before.
        view.setOnClickListener({ toggleOption(option) })
        bindView(option, holder)

        return view
    }

    override fun isEnabled(position: Int): Boolean {
        return options!![position].state != OptionState.DISABLED
    }

    /**
     * Builds a new list on each read, keeping the order of options.
     */
    val selectedOptions: List<SelectOption>
        get() {
            val selectedOptions = ArrayList<SelectOption>()
            for (option in options) {
                if (option.state == OptionState.SELECTED) selectedOptions.add(option)
            }
            return selectedOptions
        }

    /**
     * Finds the row's views once for each inflated row.
     */
    inner class ViewHolder(view: View) {
        val title: TextView = view.findViewById(ResourceIds.itemTitle)
        val description: TextView = view.findViewById(ResourceIds.itemDescription)
        val icon: ImageView = view.findViewById(ResourceIds.itemIcon)
        val checkbox: SelectControlComponent = view.findViewById(ResourceIds.itemCheckbox)
        val radioButton: SelectControlComponent = view.findViewById(ResourceIds.itemRadioButton)
    }

    /**
     * Called on every tap outside MULTI mode, with the tapped option's index in options.
     */
    interface SingleItemListener {
        fun onOptionSelected(option: SelectOption, index: Int)
    }

    /**
     * Called on every tap in MULTI mode.
     */
    interface MultiItemListener {
        fun onSelectionChanged(selectedOptions: List<SelectOption>)
    }
}
