package com.fenvevo.merchant.ui.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusErrorFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusFirmwareUploadCancelledFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusModeFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusVolumeFragment;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The PIN+ reader setup wizard. A cable reader is looked for on the audio jack: the first failed attempt asks to turn
 * the volume up, later ones show the error step; a found reader becomes the library's reader and the wizard ends with
 * the success step. The link quality of each attempt is logged to the backend.
 */
public class PinPlusSetupActivity extends AppCompatActivity {
    public static final String EXTRA_READER_TYPE = "reader_type";
    public static final String EXTRA_CONNECTION_MODE = "connection_mode";
    public static final String EXTRA_PIN_PLUS_LITE = "pin_plus_lite";

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ReaderType mReaderType;
    private ConnectionMode mConnectionMode;
    private int mFailedAttempts;
    private ReaderQualityIndicatorEventHandler mQualityIndicators;
    private View mCloseButton;

    public static Intent createIntent(Context context, ReaderType readerType, ConnectionMode connectionMode) {
        return new Intent(context, PinPlusSetupActivity.class)
                .putExtra(EXTRA_READER_TYPE, readerType.name())
                .putExtra(EXTRA_CONNECTION_MODE, connectionMode.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_plus_setup);
        mCloseButton = findViewById(R.id.btn_close);
        mCloseButton.setOnClickListener(v -> finish());
        Intent intent = getIntent();
        mReaderType = ReaderType.valueOf(valueOr(intent.getStringExtra(EXTRA_READER_TYPE), ReaderType.PINPLUS_GMX.name()));
        mConnectionMode = ConnectionMode.valueOf(valueOr(intent.getStringExtra(EXTRA_CONNECTION_MODE), ConnectionMode.CABLE.name()));
        mQualityIndicators = CoreState.Instance().get(ReaderQualityIndicatorEventHandler.class);
        if (savedInstanceState == null) {
            show(new PinPlusVolumeFragment());
        }
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public boolean isNotPinPlusLite() {
        return !getIntent().getBooleanExtra(EXTRA_PIN_PLUS_LITE, false);
    }

    public void setCloseButtonShown(boolean shown) {
        mCloseButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void resetFailedAttempts() {
        mFailedAttempts = 0;
    }

    /** Looks for the reader over [connectionMode] and moves the wizard on to the success or a failure step. */
    public void attemptConnection(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
        show(connectionMode == ConnectionMode.CABLE ? new PinPlusConnectCableFragment() : new PinPlusConnectFragment());
        if (connectionMode != ConnectionMode.CABLE) {
            // Only readers on the audio jack can be set up here.
            onConnectionFailed();
            return;
        }
        mQualityIndicators.start();
        final Context context = getApplicationContext();
        mExecutor.execute(() -> {
            final CardReaderDevice device = CardReaderManager.getInstance().detectAudioReader(context);
            mMainHandler.post(() -> onDetectionFinished(device));
        });
    }

    private void onDetectionFinished(CardReaderDevice device) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String serial = device != null ? device.getDeviceInfo().getSerialNumber() : "none";
        mQualityIndicators.finishAndSend(ReaderQualityIndicatorEventHandler.IDENTIFIER_PIN_PLUS_SETUP
                + (device != null ? ReaderQualityIndicatorEventHandler.IDENTIFIER_SUCCESS
                : ReaderQualityIndicatorEventHandler.IDENTIFIER_FAILURE) + "#" + serial);
        if (device == null) {
            onConnectionFailed();
            return;
        }
        mReaderType = device.getReaderType();
        CoreState.setReader(device.getReaderType(), device.getConnectionMode());
        PinPlusConnectionSuccessFragment success = new PinPlusConnectionSuccessFragment();
        Bundle args = new Bundle();
        args.putString(PinPlusConnectionSuccessFragment.EXTRA_FIRMWARE_VERSION, device.getDeviceInfo().getFirmwareVersionString());
        success.setArguments(args);
        show(success);
    }

    private void onConnectionFailed() {
        mFailedAttempts++;
        show(mFailedAttempts == 1 && mConnectionMode == ConnectionMode.CABLE ? new PinPlusVolumeFragment() : new PinPlusErrorFragment());
    }

    public void onSetupSuccessful() {
        setResult(RESULT_OK);
        finish();
    }

    /** Tries the reader again after a failed firmware upload. */
    public void retryUpdate() {
        attemptConnection(mConnectionMode);
    }

    public void showConfirmCancelFWUpdateDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_pp_setup_cancel_firmware_update)
                .setPositiveButton(R.string.sumup_btn_yes, (dialog, which) -> show(new PinPlusFirmwareUploadCancelledFragment()))
                .setNegativeButton(R.string.sumup_btn_no, null)
                .show();
    }

    /** The PIN+ GMX works over the audio cable or Bluetooth; switches to the other one. */
    public void switchGmxConnectionMode() {
        mConnectionMode = mConnectionMode == ConnectionMode.CABLE ? ConnectionMode.BLUETOOTH_SMART : ConnectionMode.CABLE;
        resetFailedAttempts();
        show(new PinPlusModeFragment());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.setup_container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.shutdownNow();
    }
}
