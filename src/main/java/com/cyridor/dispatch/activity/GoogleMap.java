package com.cyridor.dispatch.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.cyridor.driver.app.context.DriverAppActivity;

/**
 * The map tab of the job view (registered in DriverApp's class mappings when the build has Google
 * maps); it hosts the map screen, GoogleMapFragment, in its content frame.
 */
public class GoogleMap extends DriverAppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.content + 1);
        setContentView(frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(frame.getId(), new GoogleMapFragment()).commit();
        }
    }
}
