package com.cyridor.driver.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.common.data.report.ReportApi;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import json.JsonObject2;
import net.ResponseCallback;
import server.api.UserApi;

/**
 * Asks the dispatch server to e-mail the driver's report for a period (the last day, week or
 * month); the address can be remembered for next time.
 */
public class SendDriverReportFragment extends Fragment implements ResponseCallback {
    private static final int[] PERIOD_DAYS = {1, 7, 30};
    private static final String[] PERIOD_NAMES = {"Day", "Week", "Month"};

    @BindView(R.id.fragment_driver_report_edit_text_email)
    EditText emailEditText;
    @BindView(R.id.fragment_driver_report_check_box_remember_email)
    CheckBox rememberCheckBox;
    @BindView(R.id.fragment_driver_report_spinner_time_period)
    Spinner timePeriodSpinner;
    @BindView(R.id.fragment_driver_report_button_send_report)
    Button sendReportButton;

    public static SendDriverReportFragment newInstance() {
        return new SendDriverReportFragment();
    }

    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences("driver_report", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_driver_report, container, false);
        ButterKnife.bind(this, root);
        String remembered = prefs().getString("email", null);
        emailEditText.setText(remembered);
        rememberCheckBox.setChecked(remembered != null);
        timePeriodSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, PERIOD_NAMES));
        sendReportButton.setOnClickListener(v -> send());
        return root;
    }

    private void send() {
        String email = emailEditText.getText().toString().trim();
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEditText.setError("E-mail");
            return;
        }
        if (rememberCheckBox.isChecked()) {
            prefs().edit().putString("email", email).apply();
        } else {
            prefs().edit().remove("email").apply();
        }
        ReportApi.UserReportEmailRequest request = new ReportApi.UserReportEmailRequest();
        request.email = email;
        request.days = PERIOD_DAYS[Math.max(0, timePeriodSpinner.getSelectedItemPosition())];
        sendReportButton.setEnabled(false);
        new UserApi(DriverApp.getInstance().getNetworkManager()).sendReportEmail(request, this, null);
    }

    @Override
    public void onResponse(String requestName, Object tag, JsonObject2 response) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getContext(), R.string.Done, Toast.LENGTH_SHORT).show();
                getParentFragmentManager().popBackStack();
            });
        }
    }

    @Override
    public int onError(String requestName, Object tag, int statusCode) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                sendReportButton.setEnabled(true);
                Toast.makeText(getContext(), getString(R.string.Error) + " " + statusCode, Toast.LENGTH_LONG).show();
            });
        }
        return statusCode;
    }
}
