/*
 * Asks the driver to confirm they are still present before a server-set deadline, in a full-screen
 * popup that wakes the device and sets the lock screen aside. A repeating countdown task
 * recomputes the time left against server time every second. While time remains, YES/NO buttons
 * are shown; once it has run out, the text switches to the logged-out notice and only a close
 * button remains. YES sends a presence response for the challenge id, NO stops the dongle, and
 * both then close the popup.
 */
package com.cyridor.dispatch.activity;

import app.jobs.SessionManager;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.context.DriverAppActivity;

import app.util2.TimeFormatter;

public class PresencePopupActivity extends DriverAppActivity {
    DriverApp app;
    TextView messageText;
    TextView countdownText;
    Button closeButton;
    Button yesButton;
    Button noButton;
    LinearLayout closeLayout;
    LinearLayout yesNoLayout;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Both values come from the intent or the saved state; a deadline of 0 or less leaves the
     * countdown inactive.
     */
    long challengeId = 0;
    long challengeDeadline = 0;

    Handler handler = new Handler();

    /**
     * Exactly one of the two button rows is visible at a time.
     */
    public void setButtonsVisible(boolean yesVisible) {
        yesNoLayout.setVisibility(yesVisible ? View.VISIBLE : View.GONE);
        closeLayout.setVisibility(yesVisible ? View.GONE : View.VISIBLE);
    }

    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            updateCountdown();

            // Reschedules itself every second until onDestroy removes it.
            handler.postDelayed(countdownTask, 1000);
        }
    };

    public void updateCountdown() {

        if (countdownText == null || challengeDeadline <= 0) {
            return;
        }

        // Measured against server time, so the device clock's offset does not affect the
        // countdown.
        long timeLeft = challengeDeadline - SessionManager.currentServerTime();
        int secondsLeft = 0;

        if (timeLeft > 0) {
            // Rounds up, so for example 1500 ms left shows as 2 seconds and the display reaches 0
            // only when time has run out.
            secondsLeft = (int) Math.ceil(timeLeft / 1000.0);

            messageText.setText(R.string._please_confirm_presence);
            countdownText.setVisibility(View.VISIBLE);
            setButtonsVisible(true);

        } else {
            messageText.setText(R.string._inactivity_logged_out);
            countdownText.setVisibility(View.GONE);
            setButtonsVisible(false);
        }

        countdownText.setText(TimeFormatter.formatDurationClock(secondsLeft));
    }

    public void respond(boolean presence) {
        // Reports presence for this challenge; the popup closes without waiting for a reply.
        app.getSessionManager().sendLocationUpdate(challengeId, presence, null);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (DriverApp) this.getApplicationContext();

        this.setContentView(R.layout.activity_presence_popup);

        challengeId = this.getIntent().getLongExtra("challenge_id", 0);
        challengeDeadline = this.getIntent().getLongExtra("challenge_deadline", 0);

        // saved values take precedence over the ones from the intent
        if (savedInstanceState != null) {

            challengeId = savedInstanceState.getLong("challenge_id", challengeId);
            challengeDeadline = savedInstanceState.getLong("challenge_deadline", challengeDeadline);

        }

        messageText = (TextView) this.findViewById(R.id.presence_popup_text_view);
        countdownText = (TextView) this.findViewById(R.id.presence_popup_countdown_text_view);

        closeButton = (Button) this.findViewById(R.id.presence_popup_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        yesButton = (Button) this.findViewById(R.id.presence_popup_yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(true);
            }
        });

        noButton = (Button) this.findViewById(R.id.presence_popup_no_button);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stops the dongle instead of sending a response.
                app.getSessionManager().stopDongle();
                finish();
            }
        });

        closeLayout = (LinearLayout) this.findViewById(R.id.presence_popup_close_linear_layout);

        yesNoLayout = (LinearLayout) this.findViewById(R.id.presence_popup_yes_no_linear_layout);

        // Posted rather than run directly, so the first update happens once onCreate has finished.
        handler.post(countdownTask);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // Same wake lock flags and tag as the message popup: turns the screen on and keeps it lit
        // briefly after release.
        this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MsgPopup");

        this.wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        this.keyguardLock = keyguardManager.newKeyguardLock("MsgPopup");

        this.keyguardLock.disableKeyguard();
    }

    public void onDestroy() {
        this.wakeLock.release();
        this.keyguardLock.reenableKeyguard();
        // Stops the repeating countdown so it does not outlive the activity.
        handler.removeCallbacks(countdownTask);

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so the popup can only be left through its buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("challenge_id", challengeId);
        savedInstanceState.putLong("challenge_deadline", challengeDeadline);
    }
}
