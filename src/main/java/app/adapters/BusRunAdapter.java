/*
 * Feeds BookingLocation items, each paired with a label, into BusRunItemView rows. setItems
 * replaces the list and notifies. getView reuses a recycled BusRunItemView or creates one, then
 * always calls bindItem, so all row content comes from that view class. getItemAt returns the item
 * at a position, or null outside the list.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyridor.dispatch.view.BusRunItemView;

import java.util.ArrayList;
import java.util.List;

import bus.BookingLocation;

public class BusRunAdapter extends BaseAdapter {

    List<BusRunItem>                   items                = new ArrayList<BusRunItem>();

    Context context;

    public static class BusRunItem {
        public String                        label                = "";
        public BookingLocation                          item;
        public BusRunItem(BookingLocation item, String label){
            this.item = item;
            this.label = label;
        }

    }

    public BusRunAdapter(Context context) {
        this.context = context;
    }

    public BusRunItem getItemAt(int idx) {
        // The bounds check lets callers pass -1 or an index left over from a longer list and get
        // null instead of an exception.
        if((idx>=0)&&(idx<items.size())){
            return items.get(idx);
        }
        return null;
    }

    public void setItems(List<BusRunItem> items) {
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
        BusRunItem item = items.get(position);
        BusRunItemView itemView;
        if (convertView == null) {
            itemView = new BusRunItemView(context);
        } else {
            itemView = ((BusRunItemView) convertView);
        }
        // Binding runs for new and recycled views alike, so a new view needs no item at
        // construction.
        itemView.bindItem(item);
        return itemView;
    }

}
