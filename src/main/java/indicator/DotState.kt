package indicator

/** How a pager indicator dot shows: the selected page, a normal page, a shrunk dot at the edge of the window, or hidden. */
enum class DotState { SELECTED, NORMAL, EDGE, HIDDEN }
