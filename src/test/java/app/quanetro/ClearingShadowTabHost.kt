package app.quanetro

import android.widget.TabHost
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTabHost
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's TabHost keeps its tabs in a list of its own but leaves clearAllTabs to the framework,
 * whose tab widget it never sets up (JobViewTabActivity clears before it adds): this empties that list (robolectric.properties).
 */
@Implements(TabHost::class)
class ClearingShadowTabHost : ShadowTabHost() {
    @Implementation
    protected fun clearAllTabs() = ReflectionHelpers.getField<MutableList<*>>(this, "tabSpecs").clear()
}
