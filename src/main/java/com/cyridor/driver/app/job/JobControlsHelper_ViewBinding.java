/*
 * Binds the seven job control buttons of JobControlsHelper to views found by id in a source view,
 * and clears those fields again on unbind. A missing view or one of the wrong type makes
 * findRequiredViewAsType throw, so the layout must contain every id.
 */
package com.cyridor.driver.app.job;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;

public class JobControlsHelper_ViewBinding implements Unbinder {

    private JobControlsHelper target;

    public JobControlsHelper_ViewBinding(JobControlsHelper target, View source) {
        this.target = target;

        target.calloutButton = Utils.findRequiredViewAsType(source, R.id.callout_button, "field 'calloutButton'", Button.class);
        target.waitButton = Utils.findRequiredViewAsType(source, R.id.wait_button, "field 'waitButton'", Button.class);
        target.pobButton = Utils.findRequiredViewAsType(source, R.id.pob_button, "field 'pobButton'", Button.class);
        target.pobSplitButton = Utils.findRequiredViewAsType(source, R.id.pob_split_button, "field 'pobSplitButton'", Button.class);
        target.clearButton = Utils.findRequiredViewAsType(source, R.id.clear_button, "field 'clearButton'", Button.class);
        target.deliveredButton = Utils.findRequiredViewAsType(source, R.id.delivered_button, "field 'deliveredButton'", Button.class);
        target.cancelJobButton = Utils.findRequiredViewAsType(source, R.id.canceljob_button, "field 'cancelJobButton'", Button.class);
    }

    /**
     * Unbinding works once: target is cleared first, so a second call throws, and nulling the
     * fields drops the helper's references to the views.
     */
    @Override
    public void unbind() {
        JobControlsHelper target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.calloutButton = null;
        target.waitButton = null;
        target.pobButton = null;
        target.pobSplitButton = null;
        target.clearButton = null;
        target.deliveredButton = null;
        target.cancelJobButton = null;
    }
}
