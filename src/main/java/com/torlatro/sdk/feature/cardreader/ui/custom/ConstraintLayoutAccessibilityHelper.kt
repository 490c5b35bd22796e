/*
 * Makes a ConstraintHelper act as a single screen reader node for the views it references. Before
 * layout, it marks those views and all their descendants as not important for accessibility. When
 * an event is populated, it rebuilds the event text from the referenced views in id order. Each
 * view adds its content description or, failing that, its own populated text. Then the visible
 * leaves of visible ViewGroups are added too.
 */
package com.torlatro.sdk.feature.cardreader.ui.custom

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout

class ConstraintLayoutAccessibilityHelper(context: Context, attrs: AttributeSet?) :
    ConstraintHelper(context, attrs) {

    /**
     * The helper itself becomes focusable so the screen reader stops on it;
     * isScreenReaderFocusable exists only from API 28, hence the version check.
     */
    init {
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isScreenReaderFocusable = true
        }
    }

    // Dfs to set all childern speaker attrs to NO
    private fun setChildrenNotImportant(childView: View) {
        childView.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (childView is ViewGroup) {
            for (i in 0 until childView.childCount) {
                setChildrenNotImportant(childView.getChildAt(i))
            }
        }
    }

    // Dfs to populate each child view with corresponding speaker text
    private fun populateChildrenEvent(childView: View?, event: AccessibilityEvent) {
        if (childView is ViewGroup) {
            for (i in 0 until childView.childCount) {
                val grandchildView = childView.getChildAt(i)
                // Invisible or gone subtrees add nothing, and a visible ViewGroup only recurses,
                // so text comes from visible leaf views alone.
                if (grandchildView.visibility == VISIBLE) {
                    if (grandchildView !is ViewGroup) {
                        addViewAccessibilityText(grandchildView, event)
                    } else {
                        populateChildrenEvent(grandchildView, event)
                    }
                }
            }
        }
    }

    private fun addViewAccessibilityText(view: View?, event: AccessibilityEvent) {
        if (view == null) return
        val description = view.contentDescription
        // A content description takes precedence; only a view without one is asked to populate the
        // event itself.
        if (description != null) {
            event.text.add(description)
        } else {
            view.onPopulateAccessibilityEvent(event)
        }
    }

    /**
     * Replaces the event text with the speaker text of each referenced view, in the order declared in
     * the constraint ids.
     */
    override fun onPopulateAccessibilityEvent(event: AccessibilityEvent) {
        super.onPopulateAccessibilityEvent(event)
        // Without a ConstraintLayout parent the text from super is kept as is.
        val cl = parent as? ConstraintLayout ?: return
        event.text.clear()
        for (i in mIds.indices) {
            val id = mIds[i]
            // The first zero id ends the scan, so unused trailing slots of mIds are skipped.
            if (id == 0) {
                break
            }
            val childAt = cl.getViewById(id)
            // The referenced view adds its own text even if hidden, but its descendants are added
            // only when it is visible.
            addViewAccessibilityText(childAt, event)
            if (childAt?.visibility == VISIBLE) {
                populateChildrenEvent(childAt, event)
            }
        }
    }

    /**
     * Hides the referenced views and all their descendants from the screen reader, so that this view
     * speaks for them.
     */
    override fun updatePreLayout(container: ConstraintLayout) {
        super.updatePreLayout(container)
        if (mReferenceIds != null) {
            // Ids given by reference names are resolved into mIds before the loop reads it.
            setIds(mReferenceIds)
        }
        for (index in mIds.indices) {
            val id = mIds[index]
            val view = container.getViewById(id)
            // The safe call skips ids that have no view in the container.
            view?.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setChildrenNotImportant(view.getChildAt(i))
                }
            }
        }
    }
}
