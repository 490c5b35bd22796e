/*
 * Shows the reader-loading layout. The enter transition is held for up to one second in onCreate
 * and released once the view is built. Before that release, the layout guideline may be moved to
 * the fraction that guidelinePercent returns.
 */
package app.cardreader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import cardreader.feature.LayoutIds
import cardreader.feature.ViewIds
import java.util.concurrent.TimeUnit

internal class ReaderLoadingFragment : PaymentFragment2() {

    companion object : () -> PaymentFragment2 {
        override fun invoke(): PaymentFragment2 = ReaderLoadingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the enter animation wait for the view; after one second it starts even if
        // startPostponedEnterTransition was not called.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(
            LayoutIds.fragmentReaderLoading, container, false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -1f is passed in and compared back, so the guideline moves only when guidelinePercent
        // returns something other than that value.
        val guidelinePercent = guidelinePercent(this, -1f)
        if (guidelinePercent != -1f) {
            view.findViewById<Guideline>(
                    ViewIds.guideline
            ).setGuidelinePercent(
                    guidelinePercent
            )
        }
        super.onViewCreated(view, savedInstanceState)
        // Called after the guideline is set, so the held transition runs on the final layout.
        startPostponedEnterTransition()
    }
}
