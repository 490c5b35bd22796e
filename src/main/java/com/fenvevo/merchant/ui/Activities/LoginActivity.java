package com.fenvevo.merchant.ui.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogin;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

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
        setContentView(R.layout.activity_merchant_login);
        ((TextView) findViewById(R.id.login_title)).setText(getIntent().getBooleanExtra(EXTRA_EXPIRED, false)
                ? R.string.sumup_session_expired : R.string.sumup_login_title);
        final EditText username = findViewById(R.id.login_username);
        final EditText password = findViewById(R.id.login_password);
        final TextView status = findViewById(R.id.login_status);
        final View signIn = findViewById(R.id.login_sign_in);
        signIn.setOnClickListener(v -> {
            signIn.setEnabled(false);
            status.setText(null);
            rpcManager.Instance().postAction(new rpcActionLogin(username.getText().toString(), password.getText().toString()),
                    (RpcEventProgressHelper.Listener<rpcEventLogin>) event -> {
                        signIn.setEnabled(true);
                        String token = event.getAccessToken();
                        if (token == null) {
                            status.setText(event.getPrintableErrorMessage());
                            return;
                        }
                        // Where every later action reads its token from.
                        CoreState.Instance().get(UserModel.class).setAccessToken(token);
                        setResult(RESULT_OK);
                        finish();
                    });
        });
    }
}
