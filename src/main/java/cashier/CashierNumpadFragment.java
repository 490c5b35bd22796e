package cashier;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.payment.CashierPaymentActivity;

import java.util.Locale;

/**
 * Asks the driver for an amount (a fare, a payment): title, the cost it is about, and the amount
 * prefilled (in thousandths). OK hands the amount to the cashier screen, which passes it to the
 * waiting callback; zero is refused unless allowed.
 */
public class CashierNumpadFragment extends Fragment {
    public static CashierNumpadFragment createInstance(long defaultValue, boolean allowZero, String title, String cost, boolean closeOnEnter) {
        CashierNumpadFragment fragment = new CashierNumpadFragment();
        Bundle args = new Bundle();
        args.putLong("default", defaultValue);
        args.putBoolean("allow_zero", allowZero);
        args.putString("title", title);
        args.putString("cost", cost);
        args.putBoolean("close", closeOnEnter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        root.setClickable(true);
        TextView title = new TextView(getContext());
        title.setText(args.getString("title"));
        title.setTextSize(20);
        root.addView(title);
        TextView cost = new TextView(getContext());
        cost.setText(args.getString("cost"));
        root.addView(cost);
        final EditText amount = new EditText(getContext());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        long preset = args.getLong("default");
        if (preset > 0) {
            amount.setText(String.format(Locale.ROOT, "%.2f", preset / 1000.0));
        }
        root.addView(amount);
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            double value;
            try {
                value = Double.parseDouble(amount.getText().toString().replace(',', '.'));
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value <= 0 && !(value == 0 && args.getBoolean("allow_zero"))) {
                amount.setError(getString(R.string.payment_invalid_amount));
                return;
            }
            CashierPaymentActivity activity = (CashierPaymentActivity) getActivity();
            if (args.getBoolean("close")) {
                getParentFragmentManager().popBackStack();
            }
            activity.onAmountEntered(value);
        });
        root.addView(ok);
        return root;
    }
}
