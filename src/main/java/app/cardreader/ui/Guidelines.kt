package app.cardreader.ui

import androidx.fragment.app.Fragment

/** Arguments key of the guideline position (0..1) a payment step screen is laid out with. */
const val ARGUMENT_GUIDELINE_PERCENT = "com::zalsavel::PaymentFragment::ARGUMENT_GUIDELINE_PERCENT"

/** The guideline position given in [fragment]'s arguments, or [default] when none was given. */
fun guidelinePercent(fragment: Fragment, default: Float): Float =
    fragment.arguments?.getFloat(ARGUMENT_GUIDELINE_PERCENT, default) ?: default
