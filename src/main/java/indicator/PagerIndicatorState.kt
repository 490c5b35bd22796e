package indicator

/**
 * The window of at most [maxVisibleDots] dots that a pager indicator shows. The dots of the pages inside the window
 * are NORMAL (the selected one SELECTED), a dot at a window edge with more pages beyond it is EDGE, the rest HIDDEN.
 * [scrollPosition] is the index of the first dot in the window.
 */
class PagerIndicatorState(
    private val maxVisibleDots: Int,
    initialStates: MutableMap<Int, DotState>,
    @Suppress("UNUSED_PARAMETER") previousPage: Int,
    selectedPage: Int
) {
    val dotStates: MutableMap<Int, DotState> = initialStates
    var scrollPosition = 0
        private set
    private val count = initialStates.size

    init {
        select(selectedPage)
    }

    fun select(position: Int) {
        if (count == 0) return
        val page = position.coerceIn(0, count - 1)
        val window = maxVisibleDots.coerceAtLeast(1)
        if (page < scrollPosition) scrollPosition = page
        if (page >= scrollPosition + window) scrollPosition = page - window + 1
        scrollPosition = scrollPosition.coerceIn(0, (count - window).coerceAtLeast(0))
        val last = scrollPosition + window - 1
        for (i in 0 until count) {
            dotStates[i] = when {
                i == page -> DotState.SELECTED
                i < scrollPosition || i > last -> DotState.HIDDEN
                (i == scrollPosition && i > 0) || (i == last && i < count - 1) -> DotState.EDGE
                else -> DotState.NORMAL
            }
        }
    }
}
