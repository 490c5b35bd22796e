/*
 * Lists place autocomplete predictions, each row showing a shortened title above the full text.
 * setPlaces keeps the caller's list, and clear swaps in a new empty one; both notify. getView
 * inflates a row once per slot and tags it with its Prediction so handlers can read the prediction
 * from the view. When the text has at least two commas, the title is cut at the second comma.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyridor.dispatch.x.R;

import java.util.ArrayList;

import autocomplete.PlaceAutocomplete.Prediction;

public class PlaceSearchAdapter extends BaseAdapter {

    ArrayList<Prediction> places = new ArrayList<Prediction>();

    private Context context;

    public PlaceSearchAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        this.places = new ArrayList<Prediction>();
        notifyDataSetChanged();
    }

    public void setPlaces(ArrayList<Prediction> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the prediction's hashCode, not from its position.
        return places.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_place_list, null);
        }

        Prediction prediction = places.get(position);

        String item = prediction.fullText.toString();

        // Counts commas as the length lost when they are removed. For example, "A, B, C" gives 2.
        int count = item.length() - item.replace(",", "").length();
        // An nth of 1 finds the second comma. For example, "12 Main St, Springfield, IL" has count
        // 2, and the title becomes "12 Main St, Springfield".
        int idx = indexOfNth(item, ',', 1);

        TextView title = (TextView) v.findViewById(R.id.item_place_list_title);
        TextView subtitle = (TextView) v.findViewById(R.id.item_place_list_subtitle);

        // With fewer than two commas, the whole text is used as the title.
        if (count > 1 && idx > -1 && idx < item.length()) {
            title.setText(item.substring(0, idx));
        } else {
            title.setText(item);
        }

        v.setTag(places.get(position));
        subtitle.setText(item);

        return v;
    }

    // Index of the occurrence of value that follows nth earlier ones, or -1 if there is none.
    public static int indexOfNth(String str, char value, int nth) {

        // Worked through: for "a,b,c", nth 0 returns 1, nth 1 returns 3, and nth 2 returns -1.
        int offset = str.indexOf(value, 0);

        while (nth-- > 0 && offset != -1) {
            offset = str.indexOf(value, offset + 1);
        }

        return offset;
    }

}
