/*
 * Shows the stops of a bus run with counts, a clock text and a background that marks the selected
 * stop, stops whose time has passed, and stops still ahead. Three fields drive the background:
 * selectedIndex from setSelectedIndex, currentTime from updateTime, and nextTime. nextTime holds
 * the next stop time after currentTime, which lets updateTime skip redrawing until that time is
 * passed. setStops resets nextTime to 0 so the following updateTime call rescans the new list.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;
import java.util.List;

import bus.BusLineDetails;
import schedule.BusRun;

public class BusStopAdapter extends BaseAdapter {

    List<BusRun>                   stops                = new ArrayList<BusRun>();

    Context context;

    /**
     * -1 matches no schedule index, so no row is highlighted until setSelectedIndex is called.
     */
    int selectedIndex = -1;

    long currentTime = 0;
    /**
     * 0 makes the first updateTime with a positive time trigger a scan.
     */
    long nextTime = 0;

    public BusStopAdapter(Context context) {
        this.context = context;
    }

    public BusRun getStop(int idx) {
        if((idx>=0)&&(idx<stops.size())){
            return stops.get(idx);
        }
        return null;
    }

    public void setStops(List<BusRun> stops) {
        this.nextTime = 0;
        this.stops = stops;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int idx){
        // Notifies only on an actual change, so repeated selection of the same stop does not
        // redraw the list.
        if(idx!=selectedIndex){
            selectedIndex = idx;
            notifyDataSetChanged();
        }
    }

    // Refreshes only once the time passes the next scheduled stop.
    public void updateTime(long time){
        currentTime = time;
        if(currentTime>nextTime) {
            // Takes the first stop in list order whose time is later than currentTime. For
            // example, with times 100, 200, 300 and time 150, nextTime becomes 200. Calls with 160
            // to 200 then do nothing, and 201 rescans and sets 300.
            for (BusRun s : stops) {
                int stopTime = s.schedule.time;
                if (stopTime > currentTime) {
                    nextTime = stopTime;
                    break;
                }
            }
            // If no stop lies ahead, nextTime is still at or below currentTime. Long.MAX_VALUE
            // then stops further rescans until setStops resets it.
            if(currentTime>nextTime){
                nextTime = Long.MAX_VALUE;
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return stops.size();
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
        BusRun item = stops.get(position);
        if (convertView == null) {
            convertView = new BusStopRowView(context, item);
        } else {
            ((BusStopRowView) convertView).bind(item);
        }
        return convertView;
    }


    private class BusStopRowView extends LinearLayout {
        private TextView            numView;
        private TextView            nameView;
        private TextView inCountView;
        private TextView outCountView;
        private TextView            clockView;

        public BusStopRowView(Context context, BusRun item) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            inflate(context, R.layout.item_bus_stop, this);

            numView = (TextView)findViewById(R.id.item_busstop_num);
            nameView = (TextView)findViewById(R.id.item_busstop_name);
            inCountView = (TextView)findViewById(R.id.item_busstop_incount);
            outCountView = (TextView)findViewById(R.id.item_busstop_outcount);
            clockView = (TextView)findViewById(R.id.item_busstop_clock);
            bind(item);
        }

        public void bind(BusRun item) {
            if(item!=null) {
                // Without content the row shows a dash and a loading text as placeholders.
                if(item.content!=null) {
                    numView.setText(item.content.primary);
                    nameView.setText(item.content.secondary);
                }else{
                    numView.setText("-");
                    nameView.setText(R.string.Loading_ppp);
                }
                // A zero count shows as empty text rather than "+0" or "-0".
                inCountView.setText((item.inCount!=0)? "+" + Integer.toString(item.inCount) : "");
                outCountView.setText((item.outCount!=0)? "-" + Integer.toString(item.outCount) : "");
                clockView.setText(item.clock);

                BusLineDetails.Stop schedule = item.schedule;

                // The selection check wins over the time check and compares schedule.index, not
                // the list position. A stop whose time equals currentTime stays green because the
                // comparison is strict.
                if(schedule.index == selectedIndex){
                    this.setBackgroundResource(R.drawable.bg_item_vdark_rounded_ol_orange);
                }else if(currentTime>schedule.time){
                    this.setBackgroundResource(R.drawable.bg_item_vdark_rounded_ol_red);
                }else{
                    this.setBackgroundResource(R.drawable.bg_item_vdark_rounded_ol_green);
                }

            }
        }
    }

}
