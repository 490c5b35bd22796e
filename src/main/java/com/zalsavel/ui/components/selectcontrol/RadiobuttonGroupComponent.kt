package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class RadiobuttonGroupComponent
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var hierarchyListener: HierarchyChangeListener? = HierarchyChangeListener()
    private var suppressCallback = false
    private var checkedId = View.NO_ID
    private var checkedChangeListener: SelectControlComponent.OnCheckedChangeListener? =
        CheckedChangeListener()
    var listener: OnCheckedChangeListener? = null
        private set

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    // The pass-through listener stays registered with the framework for the whole life of the
    // group.
    init {
        // hierarchy changes always go through the pass-through listener
        super.setOnHierarchyChangeListener(hierarchyListener)
    }

    private fun setCheckedId(id: Int) {
        checkedId = id
    }

    private fun setChildChecked(id: Int, state: Boolean) {
        val childViewItem = findViewById<View>(id)
        if (childViewItem != null && childViewItem is RadiobuttonComponent) {
            childViewItem.isChecked = state
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child is RadiobuttonComponent) {
            val button = child
            // generates an id if it's missing, so a checked button can be recorded
            if (button.id == NO_ID) {
                button.id = generateViewId()
            }
            if (button.isChecked) {
                // Unchecking the previous button fires its change listener. The flag keeps
                // CheckedChangeListener from treating that as a new selection.
                suppressCallback = true
                if (checkedId != NO_ID) {
                    setChildChecked(checkedId, false)
                }
                suppressCallback = false
                // The checked button added last wins, and any earlier checked one is unchecked.
                setCheckedId(button.id)
            }
        }
        super.addView(child, index, params)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Re-applies the checked state to the recorded button once all inflated children are in
        // place. The flag keeps any resulting event out of CheckedChangeListener.
        if (checkedId != NO_ID) {
            suppressCallback = true
            setChildChecked(checkedId, true)
            suppressCallback = false
            setCheckedId(checkedId)
        }
    }

    // A caller's listener is only stored as the delegate, so the group's own wiring of radio
    // buttons keeps running.
    override fun setOnHierarchyChangeListener(listener: ViewGroup.OnHierarchyChangeListener) {
        // the user listener is delegated to our pass-through listener
        hierarchyListener?.delegate = listener
    }

    interface OnCheckedChangeListener {
        /**
         * Called when the [RadiobuttonGroupComponent] selected radio button has changed.
         *
         * @param group The group in which the checked radio button has changed
         * @param checkedId The unique identifier of the newly checked radio button
         */
        fun onCheckedChanged(group: RadiobuttonGroupComponent?, checkedId: Int)
    }

    /**
     * Keeps the previously checked radio button in sync when another one changes and
     * notifies [listener].
     */
    private inner class CheckedChangeListener : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(remoteButton: View, isChecked: Boolean) {
            // Returns early for events caused by the group's own setChildChecked calls.
            if (suppressCallback) {
                return
            }
            suppressCallback = true
            if (checkedId != NO_ID) {
                if (remoteButton is RadiobuttonComponent) {
                    // Gives the recorded button the opposite of the changed button's state. When a
                    // new button becomes checked, the old one is unchecked.
                    setChildChecked(checkedId, !remoteButton.isChecked)
                }
            }
            suppressCallback = false
            val buttonId = remoteButton.id
            // The changed button becomes the recorded one even when it reports unchecked, and the
            // listener gets its id either way.
            setCheckedId(buttonId)
            if (listener != null) {
                listener!!.onCheckedChanged(
                    this@RadiobuttonGroupComponent,
                    buttonId
                )
            }
        }
    }

    /**
     * Pass-through hierarchy listener that registers the group's checked change listener on
     * its radio buttons and forwards the events to the user's listener.
     */
    internal inner class HierarchyChangeListener : OnHierarchyChangeListener {
        var delegate: OnHierarchyChangeListener? = null
        override fun onChildViewAdded(parent: View, child: View) {
            // Only direct RadiobuttonComponent children are wired. Other views are only forwarded
            // to the delegate.
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                val id = child.getId()
                // generates an id if it's missing
                if (id == NO_ID) {
                    @Suppress("NAME_SHADOWING")
                    val id = generateViewId()
                    child.setId(id)
                }
                checkedChangeListener?.let {
                    // Each radio button reports changes to the group. onChildViewRemoved detaches
                    // the listener, so a removed button no longer affects the selection.
                    child.addOnCheckedChangeListener(it)
                }
            }
            if (delegate != null) {
                delegate!!.onChildViewAdded(parent, child)
            }
        }

        override fun onChildViewRemoved(parent: View, child: View) {
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                checkedChangeListener?.let {
                    child.removeOnCheckedChangeListener(it)
                }
            }
            if (delegate != null) {
                delegate!!.onChildViewRemoved(parent, child)
            }
        }
    }
}
