package com.cyridor.driver.app.quanetro.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyridor.driver.app.quanetro.activity.components.QuanetroStatusInfoFragment;

/** The meter's status details (distances, times, fare) on a screen of their own. */
public class QuanetroStatusInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.content + 1);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(container.getId(), new QuanetroStatusInfoFragment()).commit();
        }
    }
}
