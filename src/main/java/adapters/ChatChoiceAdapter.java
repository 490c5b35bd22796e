package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import model.ChatTemplate;

/** The chat templates the driver can send, each on its colour. */
public class ChatChoiceAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<ChatTemplate> choices = new ArrayList<>();

    public ChatChoiceAdapter(Context context) {
        this.context = context;
    }

    public void setChoices(ArrayList<ChatTemplate> choices) {
        this.choices = choices;
        notifyDataSetChanged();
    }

    public ChatTemplate getChoice(int position) {
        return choices.get(position);
    }

    @Override
    public int getCount() {
        return choices.size();
    }

    @Override
    public Object getItem(int position) {
        return choices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return choices.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        ChatTemplate template = choices.get(position);
        row.setText(template.text);
        try {
            row.setBackgroundColor(Color.parseColor(template.color));
        } catch (IllegalArgumentException e) {
            row.setBackgroundColor(Color.GRAY);
        }
        return row;
    }
}
