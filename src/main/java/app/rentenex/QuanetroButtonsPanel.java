/*
 * Manages a RecyclerView that shows the quanetro control buttons in a single grid row. The buttons
 * list is shared with the adapter, so refresh clears and refills it in place and then notifies the
 * adapter. The list is built from the job source's quanetro, then either a deliver button is
 * appended in job mode or buttons that the config marks as disabled are removed. Clicks from the
 * adapter are delivered on the main thread to each button's onClick until dispose is called.
 */
package app.rentenex;

import app.jobs.JobController;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.config.menu.JobButton;
import com.cyridor.common.data.config.menu.MenuButton;
import com.cyridor.common.data.config.menu.QuanetroButton;
import com.cyridor.driver.app.context.DriverAppActivity;
import com.cyridor.driver.app.quanetro.QuanetroButtonsRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import observer.AtomicDisposableObserver;
import util.ErrorLog;
import io.reactivex.schedulers.Schedulers;
import rentenex.AbstractQuanetro;
import io.reactivex.android.schedulers.AndroidSchedulers;
import jobsource.JobSource;
import labels.LabelFormatter;
import buttons.ButtonSource;
import buttons.ButtonControl;

/**
 * Shows the quanetro buttons as a single-row grid. Each refresh rebuilds the row from the job
 * source's quanetro state, then adds a deliver button in job mode or drops disabled custom
 * buttons otherwise.
 */
public class QuanetroButtonsPanel {

    private RecyclerView                      recyclerView;

    private boolean                           jobMode;
    private DriverAppActivity                 activity;

    private ButtonSource                      buttonSource;
    private List<ButtonControl>                 buttons;
    private GridLayoutManager                 layoutManager;
    private QuanetroButtonsRecyclerAdapter   adapter;
    private AtomicDisposableObserver<ButtonControl> observer;

    private HashMap<Object, ButtonControl> buttonMap;
    private JobController   jobService;

    public QuanetroButtonsPanel(
            DriverAppActivity activity,
            RecyclerView recyclerView,
            JobController jobService,
            boolean jobMode) {

        this.activity = activity;
        this.recyclerView = recyclerView;
        this.jobService = jobService;
        this.jobMode = jobMode;

        buttonMap = new HashMap<>();
        buttons = new ArrayList<>();

        this.buttonSource = new ButtonSource(new QuanetroButtonLabels(activity), new LabelFormatter(activity));
        // The adapter holds this same list instance; replacing the field would cut it off from
        // later refreshes.
        adapter = new QuanetroButtonsRecyclerAdapter(buttonSource, buttons);
        recyclerView.setAdapter(adapter);

        // Errors and completion are ignored, so a failed click stream silently stops dispatching.
        observer = new AtomicDisposableObserver<ButtonControl>() {
            @Override public void onNext(ButtonControl control) {
                control.onClick();
            }
            @Override public void onError(Throwable e) {}
            @Override public void onComplete() {}
        };

        // Clicks are observed on the main thread, so each onClick can touch views and the activity
        // directly.
        adapter.getClicks()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( observer );



    }

    private void addButton(ButtonControl button) {
        buttons.add(button);
    }

    private void addStateButtons(JobSource source) {
        AbstractQuanetro t = source.getQuanetro();
        // With no quanetro, no state buttons are added, and in job mode only the deliver button
        // remains.
        if ( t != null) {
            t.addButtons(jobMode, buttons);
        }
    }

    private void removeButtonsById(Object id, List<ButtonControl> buttons ) {
        // The index advances only when nothing was removed, so adjacent matches are not skipped:
        // for keys [a, x, x, b] with id x, both x entries go and [a, b] is left.
        for (int i = 0; i < buttons.size(); ) {
            if ( buttons.get(i).getLabelKey().equals(id) ) {
                buttons.remove(i);
            } else {
                ++i;
            }
        }
    }

    private void removeDisabledButtons(DriverAppConfig config) {
        // A missing menus, quanetro or custom_buttons object throws here and ends the removal
        // early, leaving the remaining buttons in place.
        try {
            for (MenuButton b : config.menus.quanetro.custom_buttons) {
                if (b instanceof QuanetroButton) {
                    QuanetroButton tmb = (QuanetroButton) b;
                    if (!tmb.enabled)
                        removeButtonsById(tmb.id, buttons);
                }
            }
        } catch ( NullPointerException e ) {
            // The exception is printed rather than rethrown, so refresh still lays out whatever
            // buttons remain.
            e.printStackTrace();
        }
    }

    public void dispose() {
        // Once disposed, clicks on the panel no longer reach any button.
        observer.dispose();
    }

    public int getItemCount() {
        return buttons.size();
    }

    public void refresh(final DriverAppConfig config,


                        final JobSource source) {

        // The list is rebuilt from scratch on every call, so custom buttons removed earlier come
        // back if the config now enables them.
        buttons.clear();
        addStateButtons(source);
        if ( jobMode ) {
            addButton(new ButtonControl(JobButton.JobControl.deliver) {
                @Override public void onClick() {
                    try {
                        // The quanetro is read at click time rather than at refresh time, so the
                        // trip id reflects the source's current state.
                        AbstractQuanetro quanetro = source.getQuanetro();
                        if ( quanetro == null ) {
                            return;
                        }
                        // A JobException from completing the job is logged and the button stays
                        // usable.
                        jobService.completeJob(activity, quanetro.getTripId(), false);
                    } catch ( JobController.JobException e ) {
                        ErrorLog.log(e);
                    }
                }
            });
        } else {
            removeDisabledButtons(config);
        }

        // The span count equals the number of buttons so all of them share one row; the minimum of
        // 1 keeps the span valid when the list is empty.
        layoutManager = new GridLayoutManager(activity, Math.max(getItemCount(), 1));
        recyclerView.setLayoutManager(layoutManager);
        adapter.notifyDataSetChanged();
    }
}
