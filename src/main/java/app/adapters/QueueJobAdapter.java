/*
 * Lists jobs in time order, using the same row layout as the queue's job rows. setJobs keeps the
 * caller's list, sorts it in place and notifies. The sort key is the pickup time, or the origin's
 * requested time when the pickup time is 0. Rows bind directly to the Job object, and getJob
 * returns the job at a position.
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
import java.util.Collections;
import java.util.Comparator;

import model.Job;
import app.util2.TimeFormatter;

public class QueueJobAdapter extends BaseAdapter {

    private Context context = null;

    ArrayList<Job> jobs = new ArrayList<Job>();

    public QueueJobAdapter(Context context){
        this.context = context;
    }

    public Job getJob(int position){
        return jobs.get(position);
    }

    public void setJobs(ArrayList<Job> jobs){
        this.jobs = jobs;
        // Sorting in place also reorders the caller's list, because it is the same object.
        Collections.sort(jobs, new Comparator<Job>() {
            @Override
            public int compare(Job lhs, Job rhs) {
                // A pickupTime of 0 falls back to requestedTime for ordering only; the row still
                // shows pickupTime.
                long ldt = ((lhs.pickupTime==0) ? lhs.origin.requestedTime : lhs.pickupTime);
                long rdt = ((rhs.pickupTime==0) ? rhs.origin.requestedTime : rhs.pickupTime);
                // Divides the difference by 1000 and truncates it. For example, 5000 against 2000
                // gives 3, while 1500 against 1000 gives 0. Times less than 1000 apart therefore
                // compare as equal and keep their order.
                return (int)((ldt-rdt)/1000);
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return jobs.size();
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
    public int getViewTypeCount(){return 1;}

    private class QueueJobRowView extends LinearLayout {
        private TextView            fromView;
        private TextView            toView;
        private TextView            whenView;
        private TextView passengerView;
        private LinearLayout        toLayout;
        private LinearLayout        infoLayout;
        private TextView            infoView;

        public QueueJobRowView(Context context, Job job) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            inflate(context, R.layout.item_queue_job, this);

            setBackgroundResource(R.drawable.queue_job_item_bg);

            fromView = (TextView)findViewById(R.id.from);
            toView = (TextView)findViewById(R.id.to);
            whenView = (TextView)findViewById(R.id.when);
            passengerView = (TextView)findViewById(R.id.passenger);
            infoView = (TextView)findViewById(R.id.info);
            toLayout = (LinearLayout)findViewById(R.id.qj_item_to_layout);
            infoLayout = (LinearLayout)findViewById(R.id.qj_item_info_layout);

            bind(job);
        }

        public void bind(Job jobItem) {
            Job job = jobItem;
            // A null job leaves the row showing its previous content.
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

    @Override
    public View getView(int position,View convertView, ViewGroup parent){
        Job item = jobs.get(position);
        if(convertView==null){
            // New slots build a row bound to the job; recycled rows are rebound, which relies on
            // the single view type.
            convertView = new QueueJobRowView(context, item);
        }else{
            ((QueueJobRowView)convertView).bind(item);
        }
        return convertView;
    }

}
