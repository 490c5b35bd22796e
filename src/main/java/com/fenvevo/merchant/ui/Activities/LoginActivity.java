package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;

/** The merchant app's sign-in screen; opened again when the backend rejects the access token. */
public class LoginActivity extends Activity {
    private static final String EXTRA_EXPIRED = "expired_access_token";

    public static void startForExpiredAccessToken(boolean expired) {
        Intent intent = new Intent(CoreState.Instance().getContext(), LoginActivity.class)
                .putExtra(EXTRA_EXPIRED, expired)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        CoreState.Instance().getContext().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getBooleanExtra(EXTRA_EXPIRED, false)
                ? R.string.sumup_session_expired : R.string.sumup_login_title);
        setContentView(text);
    }
}
