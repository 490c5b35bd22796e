package app.rentenex;

import android.content.Context;

import com.cyridor.common.data.config.menu.QuanetroButton;
import com.cyridor.dispatch.x.R;

import buttons.LabelMap;

/**
 * Maps each quanetro control to its display string. Note that the clear control is labelled with
 * the Reset string.
 */
public class QuanetroButtonLabels extends LabelMap<QuanetroButton.QuanetroControl> {
    public QuanetroButtonLabels(Context context) {
        super(context, QuanetroButton.QuanetroControl.class);
        addLabel(QuanetroButton.QuanetroControl.start, R.string.Start);
        addLabel(QuanetroButton.QuanetroControl.stop, R.string.Stop);
        addLabel(QuanetroButton.QuanetroControl.pause, R.string.Pause);
        addLabel(QuanetroButton.QuanetroControl.wait, R.string.Wait);
        addLabel(QuanetroButton.QuanetroControl.clear, R.string.Reset);
    }
}
