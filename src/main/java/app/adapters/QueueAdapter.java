/*
 * Shows a job queue that mixes job rows and away-style rows, chosen by each Entry's type. A type 1
 * entry is cast to JobEntry, and its job is looked up by id through the JobManager on every bind.
 * A type 2 entry is cast to AwayEntry and bound as is. A type 3 entry binds a fixed AwayEntry
 * built in getView. getItemViewType gives types 2 and 3 the same view type, so the recycled views
 * match the casts in getView. Any other type gets a null view.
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

import app.jobs.JobManager;
import model.Job;
import model.JobQueue.AwayEntry;
import model.JobQueue.Entry;
import model.JobQueue.JobEntry;
import app.util2.TimeFormatter;

public class QueueAdapter extends BaseAdapter {

    private Context context = null;

    private JobManager queueSource = null;

    /**
     * Only replaced by setEntries, which copies the given list.
     */
    ArrayList<Entry> entries = new ArrayList<Entry>();

    public QueueAdapter(Context context, JobManager queueSource){
        this.context = context;
        this.queueSource = queueSource;
    }


    public JobEntry getJobEntry(int position){
        Entry e = entries.get(position);
        // Returns null for entries that are not jobs, so callers can tell whether a clicked row
        // holds a job.
        if(e.type == 1){
            return (JobEntry)e;
        }
        return null;
    }

    public void setEntries(ArrayList<? extends Entry> entries){
        // Copying both widens the wildcard list to ArrayList<Entry> and keeps later changes to the
        // caller's list out of the adapter.
        this.entries = new ArrayList<Entry>(entries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return entries.size();
    }
    @Override
    public Object getItem(int position){
        return position;
    }
    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public int getViewTypeCount(){
        // View type 0 is used for job rows and for any type other than 2 or 3; view type 1 is used
        // for away-style rows.
        return 2;
    }

    // Away entries and separators share the away row view.
    @Override
    public int getItemViewType(int position){
        int kind = entries.get(position).type;
        return (kind==2 || kind==3) ?  1 : 0;
    }

    private class QueueJobItemView extends LinearLayout {
        private TextView            fromView;
        private TextView            toView;
        private TextView            whenView;
        private TextView passengerView;
        private LinearLayout        toLayout;
        private LinearLayout        infoLayout;
        private TextView            infoView;

        /**
         * Takes only the job id. bind resolves the Job from queueSource each time, so a redraw
         * shows the manager's current copy.
         */
        public QueueJobItemView(Context context, long jobId) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            inflate(context, R.layout.item_queue_job, this);

            setBackgroundResource(R.drawable.queue_job_item_bg);

            fromView = (TextView)findViewById(R.id.from);
            toView = (TextView)findViewById(R.id.to);
            whenView = (TextView)findViewById(R.id.when);
            passengerView = (TextView)findViewById(R.id.passenger);
            infoView = (TextView)findViewById(com.fenvevo.merchant.R.id.info);
            toLayout = (LinearLayout)findViewById(R.id.qj_item_to_layout);
            infoLayout = (LinearLayout)findViewById(R.id.qj_item_info_layout);

            bind(jobId);
        }

        public void bind(long jobId) {
            Job job = queueSource.getJobById(jobId);
            // An id the manager no longer knows leaves the row showing its previous content.
            if(job!=null){
                fromView.setText(job.route.fromText);
                toView.setText(job.route.toText);
                // Hides the destination line when the destination location is not valid, and hides
                // the info block when the info text is empty.
                toLayout.setVisibility(job.route.toLocation.isValid() ? View.VISIBLE : View.GONE);
                whenView.setText(TimeFormatter.formatDateTime(job.pickupTime));
                passengerView.setText(job.passenger.name);
                infoView.setText(job.getInfo().text );
                infoLayout.setVisibility((job.getInfo().text.length()>0) ? View.VISIBLE:View.GONE);
            }
        }
    }

    private class QueueAwayRowView extends LinearLayout {
        private TextView            whenView;
        private TextView            durationView;

        public QueueAwayRowView(Context context, AwayEntry item) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            inflate(context, R.layout.item_queue_away, this);

            setBackgroundResource(R.drawable.queue_away_item_bg);

            whenView = (TextView)findViewById(R.id.queue_away_item_when_tv);
            durationView = (TextView)findViewById(R.id.queue_away_item_when_duration_tv);

            bind(item);
        }

        public void bind(AwayEntry entry) {
            whenView.setText(TimeFormatter.formatDateTime(entry.time));
            durationView.setText(TimeFormatter.formatDurationShort(entry.duration));
        }
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent){
        Entry entry = entries.get(position);
        switch (entry.type){
            case 1:
                JobEntry job = (JobEntry)entry;
                // A recycled view here must be a QueueJobItemView. This holds because
                // getItemViewType returns 0 for type 1 entries.
                if(convertView==null){
                    convertView = new QueueJobItemView(context, job.jobId);
                }else{
                    ((QueueJobItemView)convertView).bind(job.jobId);
                }
                return convertView;

            case 2:
                AwayEntry away = (AwayEntry)entry;
                if(convertView==null){
                    convertView = new QueueAwayRowView(context, away);
                }else{
                    ((QueueAwayRowView)convertView).bind(away);
                }
                return convertView;

            case 3:
                // Type 3 entries carry no data of their own, so a new fixed AwayEntry is built on
                // each bind and shown in the same away row view.
                away = new AwayEntry(0,1,0,0);
                if(convertView==null){
                    convertView = new QueueAwayRowView(context, away);
                }else{
                    ((QueueAwayRowView)convertView).bind(away);
                }
                return convertView;
            default:
                return null;
        }
    }

}
