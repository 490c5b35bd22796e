/*
 * Adapter that turns a list of ButtonControl items into one tappable grid cell each.
 * onCreateViewHolder inflates the activity_quanetro_button layout and binds its label.
 * onBindViewHolder writes the formatted label for the item at that position and wires the tap.
 * Every tap is pushed into one shared PublishSubject.
 */
package com.cyridor.driver.app.quanetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.dispatch.x.R;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

import buttons.ButtonControl;

import labels.LabelFormatter;

/**
 * Shows one labelled cell per ButtonControl and reports taps through getClicks(). The list is kept as
 * passed in, so changes to it need a RecyclerView notify call before they show.
 */
public class QuanetroButtonsRecyclerAdapter extends RecyclerView.Adapter<QuanetroButtonsRecyclerAdapter.ViewHolder>
{
    private List<ButtonControl>          items;
    private LabelFormatter            labelFormatter;
    /**
     * One subject lasts as long as the adapter; a PublishSubject keeps no history, so subscribers
     * only get taps made after they subscribe.
     */
    private PublishSubject<ButtonControl>  clicks = PublishSubject.create();


    public QuanetroButtonsRecyclerAdapter(LabelFormatter labelFormatter, List<ButtonControl> items)
    {
        this.labelFormatter = labelFormatter;
        this.items = items;
    }

    public PublishSubject<ButtonControl> getClicks()
    {
        return clicks;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position)
    {
        final ButtonControl item = this.items.get(position);
        vh.labelText.setText(this.labelFormatter.format(item.getLabelKey()));
        // The listener is replaced on every bind, so a recycled cell reports the item it shows
        // now, not one it showed before.
        vh.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clicks.onNext(item);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_quanetro_button,
            parent, false);
        return new ViewHolder(inflatedView);
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.labelText)
        TextView labelText;

        public ViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
