package com.torlatro.sdk.feature.cardreader.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The spinner the payment result screen shows while a high-contrast payment finishes. */
class ContrastSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ProgressBar(context, attrs)
