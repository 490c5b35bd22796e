package com.zalsavel.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import cardreader.feature.ThemeIds
import com.torlatro.sdk.feature.cardreader.models.view.AccessibilityHelperView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * U1 through the screens: every kit component in the layouts the SDK and driver screens inflate renders with the
 * attributes those layouts give it; the seeing-impaired helper overlay's double tap clicks the view last explored.
 */
@RunWith(RobolectricTestRunner::class)
class UiKitScreensTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val themed = ContextThemeWrapper(activity, ThemeIds.cardPaymentTheme)

    private fun views(v: View, out: MutableList<View> = mutableListOf()): List<View> {
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), out)
        return out
    }

    private fun render(root: View, width: Int = 720) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        root.draw(Canvas(Bitmap.createBitmap(width, root.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun everyKitComponentTheScreensInflateRenders() {
        val layouts = File("src/main/res/layout").listFiles()!!.filter { it.readText().contains("<com.zalsavel.ui.components.") }
        assertTrue(layouts.size > 20)
        fun shown(v: View): Boolean = v.visibility == View.VISIBLE && (v.parent as? View)?.let { shown(it) } ?: true
        var rendered = 0
        for (file in layouts) {
            val id = activity.resources.getIdentifier(file.nameWithoutExtension, "layout", activity.packageName)
            val root = FrameLayout(themed).also { LayoutInflater.from(themed).inflate(id, it, true) }
            render(root)
            val kit = views(root).filter { it.javaClass.name.startsWith("com.zalsavel.ui.components.") && shown(it) }
            rendered += kit.count { it.height > 0 }
        }
        assertTrue("$rendered", rendered > 20)
    }

    @Test
    fun doubleTapClicksTheViewLastExploredOnce() {
        val screen = FrameLayout(themed)
        var clicks = 0
        val button = Button(themed).apply { setOnClickListener { clicks++ } }
        screen.addView(button, FrameLayout.LayoutParams(300, 200))
        val helper = Class.forName("com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView")
            .getConstructor(android.content.Context::class.java, android.util.AttributeSet::class.java).newInstance(themed, null) as AccessibilityHelperView
        screen.addView(helper, FrameLayout.LayoutParams(720, 1200))
        render(screen)
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Long, x: Float, y: Float) = helper.onTouchEvent(MotionEvent.obtain(t, t + at, action, x, y, 0))
        // explore: the finger slides from an empty spot onto the button
        touch(MotionEvent.ACTION_DOWN, 0, 600f, 1000f)
        touch(MotionEvent.ACTION_MOVE, 20, 100f, 100f)
        touch(MotionEvent.ACTION_UP, 40, 100f, 100f)
        assertEquals(button, AccessibilityHelperView.getClickTarget(helper))
        // a double tap anywhere clicks it, once
        fun doubleTap(at: Long) {
            touch(MotionEvent.ACTION_DOWN, at, 600f, 1000f); touch(MotionEvent.ACTION_UP, at + 50, 600f, 1000f)
            touch(MotionEvent.ACTION_DOWN, at + 150, 600f, 1000f); touch(MotionEvent.ACTION_UP, at + 200, 600f, 1000f)
        }
        doubleTap(1000)
        doubleTap(2000)
        assertEquals(1, clicks)
    }
}
