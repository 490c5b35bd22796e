/*
 * Binds the eight view fields that ExtendedQuanetroActivity uses to views found by id in the given
 * source view, and nulls them all again on unbind.
 */
package com.cyridor.driver.app.quanetro.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.quanetro.activity.components.CircularImageView;

public class ExtendedQuanetroActivity_ViewBinding implements Unbinder
{
    private ExtendedQuanetroActivity target;

    public ExtendedQuanetroActivity_ViewBinding(ExtendedQuanetroActivity target, View source)
    {
        this.target = target;

        // Each lookup is required. If a view is missing from the layout, or a typed view has the
        // wrong class, construction throws, so the activity's layout must hold all eight ids.
        target.textStatus = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_status_text_view_status,
                "field 'textStatus'",
            TextView.class);
        target.imageDriver = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_driver_image_view_driver,
                "field 'imageDriver'",
            CircularImageView.class);
        target.textCompany = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_driver_company,
                "field 'textCompany'",
            TextView.class);
        target.textName = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_driver_name, "field 'textName'",
            TextView.class);
        target.textVehicle = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_driver_vehicle, "field 'textVehicle'",
            TextView.class);
        target.textLicensePlate = Utils.findRequiredViewAsType(source, R.id.activity_quanetro_driver_license_plate,
                "field 'textLicensePlate'",
            TextView.class);
        // viewStatus and iconStatusInfo are kept as plain View, so only their presence is checked.
        target.viewStatus = Utils.findRequiredView(source, R.id.activity_quanetro_view_status, "field 'viewStatus'");
        target.iconStatusInfo = Utils.findRequiredView(source, R.id.activity_quanetro_text_material_icon_status,
                "field 'iconStatusInfo'");
    }

    @Override
    public void unbind()
    {
        ExtendedQuanetroActivity target = this.target;
        // Only the first unbind succeeds; once target is cleared, a second call throws.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the activity's delayed avatar callback see imageDriver as gone
        // after onDestroy.
        target.textStatus = null;
        target.imageDriver = null;
        target.textCompany = null;
        target.textName = null;
        target.textVehicle = null;
        target.textLicensePlate = null;
        target.viewStatus = null;
        target.iconStatusInfo = null;
    }
}
