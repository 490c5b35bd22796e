/*
 * Lets the driver pick one tariff from TariffOptions in a vertical list and reports the choice.
 * setSelectedTariff records a preselection and shows the dialog, and setUpViews hands that
 * preselection and the tariff list to the adapter and wires the buttons. OK closes the dialog and
 * passes the adapter's current selection, with the schedule description for the current server
 * time, to the listener. If nothing is selected, OK blinks the title instead, and cancel only
 * calls cancelDialog.
 */
package com.cyridor.driver.app.quanetro.activity.components;

import app.jobs.SessionManager;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cyridor.common.data.schedule.ScheduleStack;
import com.cyridor.common.data.tariff.Tariff;
import com.cyridor.common.data.tariff.TariffOptions;
import com.cyridor.dispatch.x.R;

import dialogs.BaseAlertDialog;

import soldenor.SoldeNorAdapter;

public class SoldeNorAlertDialog extends BaseAlertDialog {

    @BindView(R.id.tariffRecyclerView)
    RecyclerView tariffRecyclerView;

    @BindView(R.id.titleText)
    TextView titleText;

    @BindView(R.id.cancelButton)
    TextView cancelButton;

    @BindView(R.id.okButton)
    TextView okButton;

    private TariffOptions tariffOptions;

    private SoldeNorAdapter adapter;

    private SoldeNorListener listener;

    private Tariff selectedTariff;

    public SoldeNorAlertDialog(Activity activity, TariffOptions tariffOptions, SoldeNorListener listener) {
        super(activity, R.layout.alert_dialog_tariff_selection);
        this.tariffOptions = tariffOptions;
        this.listener = listener;
    }

    @Override
    protected void bindViews(View v) {
        ButterKnife.bind(this, v);
    }

    @Override
    protected void setUpViews() {

        adapter = new SoldeNorAdapter(getActivity());
        adapter.setTariffs(tariffOptions.tariffs);
        adapter.setSelectedTariff(selectedTariff);

        // A zero change duration makes selection changes redraw at once instead of cross-fading.
        tariffRecyclerView.getItemAnimator().setChangeDuration(0);
        tariffRecyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        tariffRecyclerView.setLayoutManager(mLayoutManager);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDialog();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the adapter's current choice, which may differ from the preselection field
                // this local shadows.
                Tariff selectedTariff = adapter.getSelectedTariff();
                if (adapter.getSelectedTariff() != null) {
                    // closeDialog runs before the listener is told, so the listener is called
                    // after the dismissal request.
                    closeDialog();
                    ScheduleStack.ScheduleDescription scheduleDescription = tariffOptions.schedules.getSceduleDescription(SessionManager.currentServerTime());
                    listener.onTariffSelected(selectedTariff, scheduleDescription);
                } else {
                    playErrorAnimation();
                }
            }
        });

    }

    /**
     * The stored value is what setUpViews gives the adapter as its initial selection; this method
     * is also what displays the dialog.
     */
    public void setSelectedTariff(Tariff t) {
        this.selectedTariff = t;
        super.show();
    }

    @Override
    protected void onShowing() {

    }

    @Override
    protected void onHiding() {

    }

    /**
     * Cancelling a running blink lets a repeated failed OK restart it from full opacity.
     */
    public void clearTitleAnimation() {
        if (titleText.getAnimation() != null) {
            titleText.getAnimation().cancel();
        }
    }

    public void playErrorAnimation() {


        clearTitleAnimation();

        // Fades between full and half opacity at 200 ms per pass. A repeat count of 5 gives six
        // passes, 1200 ms in all, and with the even number of reversals it ends at full opacity.
        AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.5f);
        animation1.setInterpolator(new AccelerateDecelerateInterpolator());
        animation1.setDuration(200);
        animation1.setRepeatMode(Animation.REVERSE);
        animation1.setRepeatCount(5);

        titleText.startAnimation(animation1);
    }

    /**
     * Receives the chosen tariff together with the schedule description current when OK was
     * pressed.
     */
    public interface SoldeNorListener {

        public void onTariffSelected(Tariff tariff, ScheduleStack.ScheduleDescription schedule);
    }
}
