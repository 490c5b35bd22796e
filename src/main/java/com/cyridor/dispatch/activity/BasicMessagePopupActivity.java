package com.cyridor.dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain message from the app or the dispatch server ("msgtext") with an OK button; closing it
 * answers RESULT_OK, so a caller waiting for the result goes on.
 */
public class BasicMessagePopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setText(getIntent().getStringExtra("msgtext"));
        message.setTextSize(18);
        root.addView(message);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        root.addView(ok);
        setContentView(root);
    }
}
