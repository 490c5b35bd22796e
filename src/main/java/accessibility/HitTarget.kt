package accessibility

import android.graphics.RectF
import android.view.View

/** A view the seeing-impaired helper can focus, with its bounds in screen coordinates. */
class HitTarget(val view: View, val rect: RectF)
