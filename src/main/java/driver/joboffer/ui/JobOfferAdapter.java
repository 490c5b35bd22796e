package driver.joboffer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.offers.Offer;
import app.util2.TimeFormatter;

/**
 * The broadcast offers in a list, sorted by the screen's order: all of them, only those the
 * driver has not answered yet (incoming), or only those answered (responded). Each row shows the
 * pickup with its time and the destination.
 */
public class JobOfferAdapter extends BaseAdapter {
    public enum JobFilter {
        BOTH,
        INCOMING,
        RESPONDED
    }

    private final Context context;
    private final JobFilter filter;
    private final Comparator<Offer> sorter;
    private final ArrayList<Offer> offers = new ArrayList<>();

    public JobOfferAdapter(Context context, JobFilter filter, Comparator<Offer> sorter) {
        this.context = context;
        this.filter = filter;
        this.sorter = sorter;
    }

    /** An offer counts as answered once it left state 0 (accepted, declined or resolved). */
    private boolean accepts(Offer offer) {
        boolean responded = offer.getState() != 0;
        switch (filter) {
            case INCOMING:
                return !responded;
            case RESPONDED:
                return responded;
            default:
                return true;
        }
    }

    public void setJobs(ArrayList<Offer> jobs) {
        offers.clear();
        for (Offer offer : jobs) {
            if (accepts(offer)) {
                offers.add(offer);
            }
        }
        if (sorter != null) {
            Collections.sort(offers, sorter);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Offer getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return offers.get(position).job.offerId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Offer offer = getItem(position);
        String pickup = offer.job.route != null ? offer.job.route.fromName : "";
        String destination = offer.job.route != null ? offer.job.route.toName : "";
        ((TextView) row.findViewById(android.R.id.text1)).setText(
                TimeFormatter.formatDateTime(offer.job.pickupTimeMillis) + "  " + pickup);
        ((TextView) row.findViewById(android.R.id.text2)).setText(destination);
        return row;
    }
}
