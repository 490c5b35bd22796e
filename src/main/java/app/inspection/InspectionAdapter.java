package app.inspection;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.workshift.inspection.item.InputItem;

import java.util.List;

/**
 * The rows of a vehicle inspection form: each item's name and its value, typed in (the entry form)
 * or shown (a filed result). Typing updates the row and tells the change listener.
 */
public class InspectionAdapter extends RecyclerView.Adapter<InspectionAdapter.RowHolder> {
    public interface ChangeListener {
        void onChange();
    }

    /** One item of the form and its current value. */
    public static class ItemRow {
        final InputItem input;
        String value;
        final boolean editable;
        final ChangeListener listener;

        public ItemRow(InputItem input, String value, boolean editable, ChangeListener listener) {
            this.input = input;
            this.value = value != null ? value : "";
            this.editable = editable;
            this.listener = listener;
        }

        public String getKey() {
            return input.key;
        }

        public String getValue() {
            return value;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final EditText value;
        ItemRow row;

        RowHolder(LinearLayout view) {
            super(view);
            name = new TextView(view.getContext());
            value = new EditText(view.getContext());
            view.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            view.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (row != null && row.editable && !s.toString().equals(row.value)) {
                        row.value = s.toString();
                        row.listener.onChange();
                    }
                }
            });
        }
    }

    private final List<ItemRow> rows;
    private final Fragment fragment;

    public InspectionAdapter(List<ItemRow> rows, Fragment fragment) {
        this.rows = rows;
        this.fragment = fragment;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = new LinearLayout(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ItemRow row = rows.get(position);
        holder.row = null;
        holder.name.setText(row.input.label != null ? row.input.label : row.getKey());
        holder.value.setText(row.getValue());
        holder.value.setEnabled(row.editable);
        holder.row = row;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
