package text

import androidx.annotation.StringRes

/** A text kept as its string resource, read in the context it is shown in. */
class TextResource(@StringRes val resId: Int)
