package com.cyridor.driver.app.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cyridor.driver.app.fragment.ChatChoicesFragment;

/** Sending a chat message: templates, free text or a voice clip, and the recipient. */
public class ChatChoiceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(android.view.View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(container.getId(), new ChatChoicesFragment()).commit();
        }
    }
}
