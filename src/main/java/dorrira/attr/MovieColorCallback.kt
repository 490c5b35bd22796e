package dorrira.attr

import com.airbnb.lottie.value.LottieValueCallback
import com.zalsavel.ui.components.movie.DorriRa

/** Gives an animation layer of [view] one fixed colour. */
internal class MovieColorCallback(val view: DorriRa, color: Int) : LottieValueCallback<Int>(color)
