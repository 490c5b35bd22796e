/*
 * Draws a ViewPager page indicator: a row of dots in a horizontal scroll view between left and
 * right navigator buttons. Construction reads the styled attributes, inflates the layout, then
 * applies the attributes. This order matters because applyAttributes reaches the navigators
 * through findViewById. setViewPager sizes the scroll view, creates one dot per adapter page and
 * registers pageListener. On each page selection, PagerIndicatorState computes the new dot states
 * and scroll position, and this view animates the dots and scrolls. Navigator clicks move the
 * ViewPager, which reports back through the same listener.
 */
package com.zalsavel.ui.components.pagerindicator

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.HorizontalScrollView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import androidx.viewpager.widget.ViewPager
import app.ui.ext.setVisible
import indicator.DotState
import indicator.PagerIndicatorAttributes
import indicator.PagerIndicatorState
import app.resources.AttributeIds
import resourceids.ColorIds
import app.resources.Dimen
import resourceids.LayoutIds
import app.resources.MiscResourceIds
import app.resources.ResourceIds

class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These getters call findViewById on every access, so they work only after inflateLayout.
     */
    val dotsContainer: LinearLayoutCompat
        get() = findViewById(ResourceIds.pageIndicatorDotsContainer)

    val scrollView: HorizontalScrollView
        get() = findViewById(ResourceIds.pageIndicatorDotsHorizontalScrollview)

    val leftNavigator: AppCompatImageButton
        get() = findViewById(ResourceIds.pageIndicatorNavigatorLeft)

    val rightNavigator: AppCompatImageButton
        get() = findViewById(ResourceIds.pageIndicatorNavigatorRight)

    /**
     * Zero when no pager or adapter is attached.
     */
    private val pagerCount: Int get() = viewPager?.adapter?.count ?: 0

    private lateinit var attributes: PagerIndicatorAttributes
    private var navigatorsHidden: Boolean = false
    /**
     * Pixel width of one dot slot, computed once in applyAttributes. It is used both as each dot's
     * outer size and as the scroll distance per dot position.
     */
    private var dotStep: Int = 0
    private var leftDescription: String? = null
    private var rightDescription: String? = null
    /**
     * Defaults; applyAttributes overwrites maxVisibleDots and both colors with the styled values,
     * while the three dimensions come only from dimension resources.
     */
    private var maxVisibleDots = 5
    private var selectedDotDiameter =
        resources.getDimensionPixelSize(Dimen.selectedDotDiameter)
    private var dotDiameter = resources.getDimensionPixelSize(Dimen.dotDiameter)
    private var dotSpacing: Int = resources.getDimensionPixelSize(Dimen.dotSpacing)
    private var normalColor = ResourcesCompat.getColor(resources, ColorIds.normal, context.theme)
    private var outlineColor = ResourcesCompat.getColor(resources, ColorIds.outline, context.theme)
    /**
     * -1 means no page is selected yet; setViewPager resets it before building the dots, and the
     * old value is passed into PagerIndicatorState.
     */
    private var currentPage = -1
    var viewPager: ViewPager? = null
        private set
    private var pageState: PagerIndicatorState? = null

    init {
        readAttributes(attrs)
        inflateLayout(context)
        applyAttributes()
    }

    /**
     * Each visible dot takes the selected diameter plus spacing on both sides, and the dot count
     * is capped at maxVisibleDots. Example: 8 pages, max 5, diameter 12, spacing 4 gives 5 × (2 ×
     * 4 + 12) = 100 px. With a count of 1 it gives one slot, which is how dotStep is derived.
     */
    private fun calculateWidth(
        totalCountDots: Int,
        maxVisibleDots: Int,
        selectedDotDiameterPx: Int,
        spacingBetweenDotsPx: Int
    ): Int {
        val numberOfDots = Math.min(totalCountDots, maxVisibleDots)
        return spacingBetweenDotsPx * 2 * numberOfDots + selectedDotDiameterPx * numberOfDots
    }

    /**
     * All dots start NORMAL. PagerIndicatorState then decides the real initial states, which are
     * applied to every dot whether or not they changed. currentPage is updated before scrolling to
     * the state's scroll position.
     */
    private fun createDots(dotCount: Int, selectedPage: Int) {
        //Create all the dots when viewPager is set
        val initialStates = mutableMapOf<Int, DotState>()
        for (i in 0 until dotCount) {
            addDot(i)
            initialStates[i] = DotState.NORMAL
        }
        pageState = PagerIndicatorState(maxVisibleDots, initialStates, currentPage,
            selectedPage = selectedPage)
        pageState?.dotStates?.forEach { (i, newState) ->
            getDot(i)?.transitionTo(newState)
        }
        //Mark the initial page as the current one
        currentPage = selectedPage
        animateScrollTo(pageState?.scrollPosition ?: 0)
    }

    private fun addDot(index: Int) {
        val dot = OttoPagerIndicatorDot(context).apply {
            setDotSize(dotStep)
            setNormalColor(normalColor)
            setSelectedColor(outlineColor)
            setDiameter(dotDiameter)
        }
        // Each dot is inserted at its own index, so child i is page i, which getDot relies on.
        dotsContainer.addView(dot, index)
    }

    private fun getDot(index: Int): OttoPagerIndicatorDot? {
        // Returns null if the child is not a dot; the core-ktx get throws
        // IndexOutOfBoundsException for an index outside the children.
        return dotsContainer[index] as? OttoPagerIndicatorDot
    }

    /**
     * With dotStep 20, dot position 3 becomes scrollX 60.
     */
    private fun toScrollX(dotPosition: Int) = dotStep * dotPosition

    /**
     * Only onPageSelected acts; scroll offsets and scroll state are ignored, so the dots change
     * only when a new page becomes selected.
     */
    private val pageListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Navigator states update even when selectPage returns early for an unchanged page, as
            // happens on the call from setViewPager.
            if (viewPager?.adapter != null && pagerCount >= 0) {
                updateNavigatorState(position, pagerCount)
                selectPage(position)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }
    }

    /**
     * pageState.select updates its own dotStates. Only dots whose state differs from the new one
     * are transitioned, so dots that keep their state do not restart their animations.
     */
    private fun selectPage(position: Int) {
        if (currentPage == position) {
            return
        }
        //Let state object calculate the necessary changes to apply
        pageState?.select(position)
        //Apply changes
        pageState?.dotStates?.forEach { (i, newState) ->
            getDot(i)?.apply {
                if (newState != state) {
                    transitionTo(newState)
                }
            }
        }
        currentPage = position
        animateScrollTo(pageState?.scrollPosition ?: 0)
    }

    /**
     * Moving forward adds one while currentPage is below pagerCount and otherwise returns it
     * unchanged. Moving back subtracts one but never goes below 0: page 0 backward stays 0.
     */
    private fun nextPage(pagerForward: Boolean, currentPage: Int, pagerCount: Int): Int {
        return if (pagerForward) {
            when {
                currentPage < pagerCount -> currentPage + 1
                else -> currentPage
            }
        } else {
            when {
                currentPage > 0 -> currentPage - 1
                else -> 0
            }
        }
    }

    private fun inflateLayout(context: Context) {
        inflate(context, LayoutIds.pagerIndicatorLayout, this)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        attributes =
            PagerIndicatorAttributes(context.obtainStyledAttributes(attrs,
                AttributeIds.OttoPagerIndicator))
    }

    /**
     * The listener consumes every touch, so the user cannot drag the dots; only animateScrollTo
     * moves them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener() {
        scrollView.setOnTouchListener { _, _ ->
            true
        }
    }

    private fun setLeftClickListener() {
        leftNavigator.setOnClickListener { movePage(false) }
    }

    private fun setRightClickListener() {
        rightNavigator.setOnClickListener { movePage(true) }
    }

    private fun applyAttributes() {
        maxVisibleDots = attributes.maxVisibleDots
        setNavigatorsHidden(attributes.navigatorsHidden)
        normalColor = attributes.normalColor
        outlineColor = attributes.outlineColor
        leftDescription = attributes.leftDescription
        rightDescription = attributes.rightDescription
        // A count of 1 makes this the width of a single slot, independent of the page count.
        dotStep =
            calculateWidth(1, maxVisibleDots, selectedDotDiameter, dotSpacing)
        setTouchListener()
        setLeftClickListener()
        setRightClickListener()
        setLeftNavigatorDescription(leftDescription)
        setRightNavigatorDescription(rightDescription)
    }

    /**
     * Starts from the ViewPager's currentItem rather than currentPage; the resulting selection
     * comes back through pageListener.
     */
    private fun movePage(forward: Boolean) {
        viewPager?.apply {
            setCurrentItem(nextPage(forward, currentItem, pagerCount))
        }
    }

    /**
     * Takes a dot position from PagerIndicatorState, not pixels. The ObjectAnimator drives the
     * scroll view's scrollX over the system short animation time, after the delay from resources.
     */
    private fun animateScrollTo(scrollTo: Int) {
        val animation = ObjectAnimator.ofInt(scrollView, "scrollX", toScrollX(scrollTo))
        AnimatorSet().apply {
            duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            interpolator = AccelerateDecelerateInterpolator()
            playTogether(animation)
            startDelay = resources.getInteger(MiscResourceIds.animationDelay).toLong()
            start()
        }
    }

    /**
     * Fits min(pageCount, maxVisibleDots) slots, so dots beyond that are reached only by
     * scrolling.
     */
    private fun updateWidth() {
        val scrollViewParams = scrollView.layoutParams
        scrollViewParams.width = calculateWidth(pagerCount,
            maxVisibleDots,
            selectedDotDiameter,
            dotSpacing)
        scrollView.layoutParams = scrollViewParams
    }

    /**
     * Both buttons start enabled. Fewer than two pages disables both. The first page disables only
     * left, and the last page disables only right: with 3 pages, page 2 enables left and disables
     * right.
     */
    private fun updateNavigatorState(currentPage: Int, pagerCount: Int) {
        leftNavigator.isEnabled = true
        rightNavigator.isEnabled = true
        if (pagerCount < 2) {
            leftNavigator.isEnabled = false
            rightNavigator.isEnabled = false
        } else {
            if (currentPage == 0) {
                leftNavigator.isEnabled = false
                rightNavigator.isEnabled = true
            }
            if (currentPage == pagerCount - 1) {
                leftNavigator.isEnabled = true
                rightNavigator.isEnabled = false
            }
        }
    }

    /**
     * Changes visibility only; the click listeners stay attached.
     */
    fun setNavigatorsHidden(navigatorsHidden: Boolean) {
        this.navigatorsHidden = navigatorsHidden
        leftNavigator.setVisible(!this.navigatorsHidden)
        rightNavigator.setVisible(!this.navigatorsHidden)
    }

    fun setLeftDescription(leftNavDescription: String?) {
        this.leftDescription = leftNavDescription
        setLeftNavigatorDescription(leftNavDescription)
    }

    fun setRightDescription(rightNavDescription: String?) {
        this.rightDescription = rightNavDescription
        setRightNavigatorDescription(rightNavDescription)
    }

    fun setLeftNavigatorDescription(description: String?) {
        leftNavigator.contentDescription = description
    }

    fun setRightNavigatorDescription(description: String?) {
        rightNavigator.contentDescription = description
    }

    /**
     * Ignored when the pager has no adapter. viewPager is assigned before updateWidth and
     * createDots because both read pagerCount through it, and old dots are removed before new ones
     * are added. The listener is removed before it is added so that calling again with the same
     * pager does not register it twice. The page count is read only here.
     */
    fun setViewPager(viewPager: ViewPager) {
        if (viewPager.adapter != null) {
            currentPage = -1
            this.viewPager = viewPager
            updateWidth()
            dotsContainer.removeAllViews()
            createDots(pagerCount, viewPager.currentItem)
            viewPager.removeOnPageChangeListener(pageListener)
            viewPager.addOnPageChangeListener(pageListener)
            //Initial state
            pageListener.onPageSelected(viewPager.currentItem)
        }
    }
}
