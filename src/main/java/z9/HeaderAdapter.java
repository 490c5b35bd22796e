package z9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.dispatch.x.R;

/** One header row (the main menu's header layout) for a list that shows it above its items. */
public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;

    public HeaderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View header = LayoutInflater.from(context).inflate(R.layout.fragment_main_menu_item_header, parent, false);
        return new RecyclerView.ViewHolder(header) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
