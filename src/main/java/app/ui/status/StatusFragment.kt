/*
 * Shows a status icon, title and subtitle, which callers fill in through updateStatus after the
 * view exists. A positive value picks the disconnected animation and shows the subtitle. Null or a
 * value of zero or less picks the noTerms animation and hides it. The chosen drawable starts after
 * a 400 ms delay, and onDestroyView clears its callbacks and stops it.
 */
package app.ui.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.ui.ext.setVisible
import statusres.AnimationIds
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds

class StatusFragment : Fragment() {
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView

    private var rootContainer: ViewGroup? = null
    /**
     * The last drawable set by updateStatus, replaced on each call and kept so onDestroyView can
     * stop it.
     */
    private var iconAnimation: AnimatedVectorDrawableCompat? = null

    private fun startIconAnimation(animation: AnimatedVectorDrawableCompat) {
        animation.start()
    }

    private fun stopIconAnimation() {
        iconAnimation?.clearAnimationCallbacks()
        iconAnimation?.stop()
    }

    /**
     * Needs onViewCreated to have run, since it writes the lateinit views, and returns without
     * effect when the fragment has no context. For example, value 5 gives the disconnected icon
     * with the subtitle shown, and value 0 or null gives the noTerms icon with the subtitle
     * hidden.
     */
    fun updateStatus(value: Long?) {
        val context = this.context ?: return
        val hasValue = value != null && value > 0L
        val animation = AnimatedVectorDrawableCompat.create(
            context, if (hasValue) {
                AnimationIds.disconnected
            } else {
                AnimationIds.noTerms
            }
        )

        iconAnimation = animation
        if (animation != null) {
            this.icon.setImageDrawable(animation)
            // The start is posted on the icon view and runs 400 ms after the drawable is set.
            this.icon.postDelayed({ startIconAnimation(animation) }, 400L)
        }
        this.title.setText(getString(StringIds.statusTitle))
        this.subTitle.setVisible(hasValue)
        // The subtitle text is set in both cases; only its visibility depends on hasValue.
        this.subTitle.setText(getString(StringIds.noTermsBody))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.statusFrame, container, false)
    }

    override fun onDestroyView() {
        // Does nothing if updateStatus never created a drawable.
        stopIconAnimation()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootContainer = view.findViewById(ViewIds.root)
        icon = view.findViewById(ViewIds.statusImage)
        title = view.findViewById(ViewIds.statusTitle)
        subTitle = view.findViewById(ViewIds.statusSubtitle)
    }
}
