/*
 * Lists bookings as rows with a place name, an optional place number, an info text and a signed
 * passenger count. Each BusChangeItem builds its info text once, in its constructor, from the
 * booking's attributes. setItems swaps in the caller's list and notifies. getView creates or
 * rebinds a BusChangeRowView, which reads the session state on every bind to decide whether place
 * numbers show. A direction of 0 puts a plus-signed count in the in view; any other direction puts
 * a minus-signed count in the out view.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.List;

import bus.Booking;

public class BusChangeAdapter extends BaseAdapter {

    List<BusChangeItem>                   items                = new ArrayList<BusChangeItem>();

    Context context;

    public static class BusChangeItem {
        int                             direction           = 0;
        Booking                       stop;
        String info = "";
        public BusChangeItem(int direction, Booking stop, Context c) {
            this.direction = direction;
            this.stop = stop;
            // Info text starts from the "info" attribute, or an empty string when the attribute is
            // absent.
            this.info =  stop.attributes.getString("info","");
            int wcs = stop.attributes.getInt("cnt_wc");
            if(wcs>0){
                // Adds a newline only when info is already non-empty. For example, info "Gate B"
                // with cnt_wc 2 gives "Gate B", a newline, then the wheelchairs label, ": 2".
                // Empty info gives just the label line.
                info += ((info.length()>0) ? "\n" : "") + c.getString(R.string.wheelchairs) + ": " + Integer.toString(wcs);
            }
        }
    }

    private class BusChangeRowView extends LinearLayout {
        private TextView            numberView;
        private TextView            nameView;
        private TextView inCountView;
        private TextView outCountView;
        private TextView            infoView;
        DriverApp app;

        public BusChangeRowView(Context context, BusChangeItem item) {
            super(context);

            // The application context must be a DriverApp, because bind reads the session state
            // through it.
            app = (DriverApp)context.getApplicationContext();

            setOrientation(LinearLayout.VERTICAL);

            inflate(context, R.layout.item_bus_change, this);

            numberView = (TextView)findViewById(R.id.item_buschange_number);
            nameView = (TextView)findViewById(R.id.item_buschange_name);
            inCountView = (TextView)findViewById(R.id.item_buschange_incount);
            outCountView = (TextView)findViewById(R.id.item_buschange_outcount);
            infoView = (TextView)findViewById(R.id.item_buschange_info);
            bind(item);
        }

        public void bind(BusChangeItem item) {
            // A null item leaves the row showing whatever it was last bound to.
            if(item!=null) {
                nameView.setText(item.stop.place.name);
                infoView.setText(item.info);

                // This is read on every bind, so a change to showBusNumbers shows up the next time
                // rows are redrawn. An empty place number hides the view even when numbers are
                // enabled.
                if(app.getSessionManager().getSessionState().showBusNumbers) {
                    numberView.setText(item.stop.place.number);
                    numberView.setVisibility((item.stop.place.number.length()>0)?VISIBLE:GONE);
                }else{
                    numberView.setText("");
                    numberView.setVisibility(GONE);
                }

                infoView.setVisibility((item.info.length()>0) ? VISIBLE : GONE);
                // Both count views get the same text and only one is visible. For example, count 3
                // with direction 0 shows "+3" in the in view; direction 1 shows "-3" in the out
                // view.
                boolean isIn = (item.direction == 0);
                String countText = ((isIn) ? "+" : "-")+Integer.toString(item.stop.count);
                inCountView.setText(countText);
                outCountView.setText(countText);
                inCountView.setVisibility(isIn ? VISIBLE:GONE);
                outCountView.setVisibility(!isIn ? VISIBLE:GONE);
            }
        }
    }

    public BusChangeAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<BusChangeItem> items) {
        // Keeps a reference to the caller's list rather than a copy, so later edits to that list
        // appear on the next redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BusChangeItem item = items.get(position);
        if (convertView == null) {
            convertView = new BusChangeRowView(context, item);
        } else {
            ((BusChangeRowView) convertView).bind(item);
        }
        return convertView;
    }

}
