/*
 * Adapts a list of (address, name) pairs to scan-entry rows for a RecyclerView and reports which
 * row was tapped. Each bind fills the name and address views and installs a click handler that
 * passes the pair's name and address, in that order, to the SelectionListener given at
 * construction.
 */
package app.dongle;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.dispatch.x.R;

public final class DongleScanAdapter extends ListAdapter<Pair<String,String>, RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final SelectionListener listener;

    public DongleScanAdapter(LayoutInflater inflater, SelectionListener listener) {
        super(new DeviceDiffCallback());
        this.inflater = inflater;
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelected(String name, String address);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_dongle_scan_entry, parent, false)){};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View itemView = holder.itemView;
        TextView name = itemView.findViewById(R.id.item_dongle_scan_name);
        TextView address = itemView.findViewById(R.id.item_dongle_scan_address);
        Pair<String,String> item = getItem(position);
        // A null name shows the nameless string and a null address shows empty text, so a row such
        // as (null, "None") still displays.
        name.setText(item.second == null ? name.getContext().getString(R.string.ble_nameless) : item.second);
        address.setText(item.first == null ? "" : item.first);
        // The handler captures this bound pair, so a recycled view reports whichever item it was
        // last bound to.
        itemView.setOnClickListener(v -> onItemClick(item, v));
    }

    private void onItemClick(Pair<String,String> item, View v) {
        // The pair is stored as (address, name), but the listener receives (name, address).
        listener.onSelected(item.second, item.first);
    }

    /**
     * Both checks compare the whole pair, so a device whose name changes is treated as a removed
     * item plus a new one rather than as updated content.
     */
    private static class DeviceDiffCallback extends DiffUtil.ItemCallback<Pair<String,String>> {
        @Override
        public boolean areItemsTheSame(Pair<String, String> oldItem, Pair<String, String> newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(Pair<String, String> oldItem, Pair<String, String> newItem) {
            return oldItem.equals(newItem);
        }
    }

}
