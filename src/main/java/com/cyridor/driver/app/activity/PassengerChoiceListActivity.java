/*
 * Lists the passengers of one job as choices so the driver can call one of them. The job id
 * arrives as the "job_id" extra set by createIntent and is resolved through the dispatch manager
 * in onCreate. loadItems then wraps each client info from FareQuoteHelper in a
 * PassengerChoiceItem. Rows with a phone are blue and callable, rows without one are gray and
 * ignore taps. Selecting a callable row starts the call through the app and closes the activity.
 */
package com.cyridor.driver.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.List;

import model.Job;
import util.FareQuoteHelper;

public class PassengerChoiceListActivity extends ChoiceListActivity {
    public static Intent createIntent(Activity activity, long jobId) {
        Intent intent = new Intent(activity, PassengerChoiceListActivity.class);
        intent.putExtra("job_id", jobId);
        return intent;
    }

    private Job job;

    private DriverApp app;

    public class JobClientInfoChoiceViewHolder extends ChoiceViewHolder {

        @BindView(R.id.card)
        CardView card;

        @BindView(R.id.nameText)
        TextView nameText;

        @BindView(R.id.phoneText)
        TextView phoneText;

        /**
         * Remembers the card's foreground while it has one, so a recycled row that lost it for a
         * phoneless passenger can get it back.
         */
        private Drawable defaultForeground;

        public JobClientInfoChoiceViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    public class PassengerChoiceItem implements ChoiceItem<JobClientInfoChoiceViewHolder> {

        private JobClientInfo clientInfo;

        public PassengerChoiceItem(JobClientInfo clientInfo) {
            this.clientInfo = clientInfo;
        }

        @Override
        public void bindTo(JobClientInfoChoiceViewHolder holder) {
            holder.nameText.setText(clientInfo.name);
            boolean hasPhone = (clientInfo.phone!=null && clientInfo.phone.length() > 0);

            // Captured only while non-null; after setForeground(null) the saved value survives for
            // later rebinds of this holder.
            if(holder.card.getForeground() != null)
                holder.defaultForeground = holder.card.getForeground();

            if(hasPhone) {
                holder.card.setForeground(holder.defaultForeground);
                holder.card.setCardBackgroundColor(getResources().getColor(R.color.blue_button_new));
                holder.phoneText.setText(clientInfo.phone);
            } else {
                holder.card.setForeground(null);
                holder.card.setCardBackgroundColor(getResources().getColor(R.color.gray));
                holder.phoneText.setText(R.string.No_number_available);
            }

            // When the session state's clPhone flag is false the phone text is blanked whichever
            // branch ran above; the color and tap behaviour stay as set.
            if (!app.getSessionManager().getSessionState().clPhone) {
                holder.phoneText.setText("");
            }
        }

        @Override
        public int getViewType() {
            // A single view type; getItemLayoutRes and createViewHolder ignore it.
            return 1;
        }
    }


    @Override
    protected List<? extends ChoiceItem> loadItems() {
        List<JobClientInfo> clientInfos = FareQuoteHelper.getClientInfos(job);
        List<ChoiceItem> result = new ArrayList<>();
        for(JobClientInfo info : clientInfos) {
            result.add(new PassengerChoiceItem(info));
        }
        return result;
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_passenger_phone;
    }

    @Override
    protected ChoiceViewHolder createViewHolder(View view, int viewType) {
        return new JobClientInfoChoiceViewHolder(view);
    }

    @Override
    protected void onItemSelected(ChoiceItem item) {
        // The cast holds because loadItems creates only PassengerChoiceItem rows.
        PassengerChoiceItem s_item = (PassengerChoiceItem)item;
        boolean hasPhone = (s_item.clientInfo.phone!=null && s_item.clientInfo.phone.length() > 0);

        // Without a phone the tap does nothing and the list stays open.
        if (hasPhone) {
            app.callClient(this, s_item.clientInfo.phone, s_item.clientInfo.name, job.id);
            finish();
        }
    }

    @Override
    protected void onCancel() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = DriverApp.fromActivity(this);
        if(!getIntent().hasExtra("job_id")) {
            // A missing extra throws, so the activity cannot start without a job id.
            throw new RuntimeException("Activity requires extra 'job_id'");
        }
        long jobId = getIntent().getExtras().getLong("job_id");
        job = app.getDispatchManager().getJobById(jobId);

        // An unknown id shows a toast and closes the activity; super.onCreate has already set up
        // the list by then.
        if(job==null) {
            Toast.makeText(this, R.string.Job_is_unavailable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
