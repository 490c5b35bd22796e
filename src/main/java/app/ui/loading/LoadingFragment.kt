/*
 * Loading screen that shows an animated circular progress spinner in the icon view, with a fixed
 * title and subtitle. onViewCreated builds and starts the spinner. onDestroyView stops it so the
 * animation does not keep running once the view is gone.
 */
package app.ui.loading

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import app.resources.ColorIds
import app.resources.Dimen
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StringResources

class LoadingFragment : Fragment() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var icon: ImageView
    /**
     * Nullable rather than lateinit, so onDestroyView can call stop only when a drawable was
     * actually created.
     */
    private var progressDrawable: CircularProgressDrawable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(LayoutIds.loading, container, false)

    override fun onDestroyView() {
        super.onDestroyView()

        // A new drawable is built and started each time the view is recreated, so only the current
        // one needs stopping here.
        progressDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(ResourceIds.title)
        subTitleText = view.findViewById(ResourceIds.subtitle)
        icon = view.findViewById(ResourceIds.icon)
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            centerRadius = resources.getDimension(Dimen.progressSize)
            // A single colour is passed, so the spinner does not cycle through several colours.
            setColorSchemeColors(*intArrayOf(ResourcesCompat.getColor(resources, ColorIds.progressColor, null)))
            start()
        }
        icon.setImageDrawable(progressDrawable)
        bindText()
    }

    private fun bindText() {
        titleText.setText(StringResources.loadingTitle)
        subTitleText.setText(StringResources.loadingSubTitle)
    }
}
