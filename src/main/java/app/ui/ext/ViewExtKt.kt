@file:JvmName("ViewExtKt")

package app.ui.ext

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.os.Parcelable
import android.util.SparseArray
import android.util.TypedValue
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.view.children

//#region Visibility

/** Makes View visible (View.VISIBLE) or gone (View.GONE) if visible is false */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

//#endregion

//#region Button

/** Re-applies the current paint flags. */
fun Button.resetPaintFlags() {
    paintFlags = paintFlags
}

/** Adds underline to the text */
fun Button.setUnderline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG;
}

//#endregion

//#region View

/** Increases the touch target of this view to at least 48dp * 48dp. */
fun View.expandTouchTarget() {
    // This is posted so the hit rect is read after layout. Before layout the rect would have no
    // size to grow.
    post { expandTouchTargetNow(this) }
}

fun expandTouchTargetNow(touchTarget: View) {
    // Increase the touch area of the view
    val src = Rect()
    touchTarget.getHitRect(src)

    val minSizePx = touchTarget.context.dpToPx(48)
    val (top, bottom) = src.top to src.bottom
    val (left, right) = src.left to src.right
    if (minSizePx > bottom - top) {
        // With 48dp at density 2.0 the minimum is 96px, so a 40px-tall view gets an offset of
        // (96-40)/2+1 = 29 on each side, making it 98px.
        val offset = ((minSizePx - (bottom - top)) / 2).toInt() + 1
        // We divide the padding between the top and bottom
        src.top = top - offset
        src.bottom = bottom + offset
    }
    if (minSizePx > right - left) {
        val offset = ((minSizePx - (right - left)) / 2).toInt() + 1
        // We divide the padding between the left and right
        src.left = left - offset
        src.right = right + offset
    }

    val parent = touchTarget.parent
    // The hit rect is in parent coordinates, as TouchDelegate expects. A parent holds one
    // delegate, so expanding a second child of the same parent replaces the first.
    if (parent is View) {
        parent.touchDelegate = TouchDelegate(src, touchTarget)
    }
}

fun ViewGroup.saveChildStates(): SparseArray<Parcelable> =
    SparseArray<Parcelable>().also {
        // All children write into one array keyed by view id, so children sharing an id overwrite
        // each other's saved state.
        children.forEach { child -> child.saveHierarchyState(it) }
    }

fun ViewGroup.restoreChildStates(childViewStates: SparseArray<Parcelable>) {
    children.forEach { child -> child.restoreHierarchyState(childViewStates) }
}

//#endregion

//#region Background

/** Sets selectable item background. */
fun View.setSelectableBackground() {
    val outValue = TypedValue()
    this.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    this.setBackgroundResource(outValue.resourceId)
}

//#endregion

//#region Units

/** Converts a value from dp to px. */
fun Context.dpToPx(valueDp: Int) =
    TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        valueDp.toFloat(),
        this.resources.displayMetrics
    )

//#endregion
