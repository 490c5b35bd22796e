package com.fenvevo.merchant.api;

import android.app.Activity;
import android.os.Bundle;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import javax.inject.Inject;

/** Opened by an app to load the merchant's payment settings; needs a signed-in merchant. */
public class LoadSumUpPaymentSettingsActivity extends Activity {
    @Inject
    UserModel mUserModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreState.Instance().inject(this);
        setResult(mUserModel != null && mUserModel.getAccessToken() != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
