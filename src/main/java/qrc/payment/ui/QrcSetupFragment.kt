/*
 * Completion screen whose content comes from CompletionContentProvider; when its animation ends,
 * it tells the shared view model that setup is complete.
 */
package qrc.payment.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import app.ui.feedback.CompletionFragment
import app.ui.feedback.ItemCount

class QrcSetupFragment : CompletionFragment() {
    private val viewModel: QrcViewModel by activityViewModels()

    override val content: ItemCount = CompletionContentProvider.content()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCompletionAnimationEnd() = viewModel.onSetupCompleted()
}
