/*
 * The constructor registers listeners on the job controller and the job manager, and each update
 * from either of them runs a non-forced refresh. refresh gets the meter and the active job. When
 * the job's fare is shown and differs from the meter's trip, refresh starts a trip and may apply a
 * tariff, then updateState sends the status command. TariffState is shared between these steps and
 * remembers the last job id and status acted on, so each change sends at most one command unless
 * forced. onTariffChanged applies a tariff chosen from outside for the active job and then forces
 * a refresh.
 */
package app.meter2;

import app.dispatch.ui.JobTabListener;
import app.jobs.JobController;
import app.jobs.JobManager;
import app.jobs.SessionManager;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.payment.PaymentOptions;
import com.cyridor.common.data.schedule.ScheduleStack;
import com.cyridor.common.data.tariff.Tariff;
import com.cyridor.common.data.tariff.TariffModel;
import com.cyridor.common.data.tariff.TariffUtils;
import com.cyridor.common.data.quanetro.QuanetroConfiguration;
import com.cyridor.common.quanetro.core.CoreMeterState;
import com.cyridor.dispatch.activity.JobViewTabActivity;

import model.Job;
import model.JobDetails;

import json.JsonObject2;

import util.JsonMapper;

import tariff.TariffSelector;

import rentenex.AbstractQuanetro;

import jobsource.JobSource;

/**
 * Keeps the quanetro in step with the active job. It starts a trip, applies a tariff and sends
 * WAIT or START as the job status changes, and it re-checks on every job controller or job manager
 * update.
 */
public class FareController {
    final JobTabListener tabListener;
    final JobSource meterSource;
    final JobController quanetroService;
    final JobManager meterEvents;
    final TariffCallback priceCallback;

    /**
     * A fresh instance, with job 0 and status -1, matches no real status code, so the next
     * updateState check fires.
     */
    static class TariffState{
        long lastJobId=0;
        long lastFareId=-1;
    }

    public interface TariffCallback{
        void onJobSelected(long jobId);
    }

    TariffState tariffState=new TariffState();


    JobController.StateListener stateListener = new JobController.StateListener() {
        @Override
        public void onUpdate(int what, Object arg) {
            onChange();
        }
    };

    JobManager.JobListener meterListener = new JobManager.JobListener() {
        @Override
        public void onJobsChanged(int event) {
            onChange();
        }
    };

    public FareController(JobTabListener tabListener, JobSource meterSource, JobController quanetroService, JobManager meterEvents, TariffCallback priceCallback) {
        this.tabListener = tabListener;
        this.meterSource = meterSource;
        this.quanetroService = quanetroService;
        this.meterEvents = meterEvents;
        this.priceCallback = priceCallback;

        this.quanetroService.addListener(this.stateListener);
        this.meterEvents.addListener(this.meterListener);

    }

    private void updateState(AbstractQuanetro meter, Job job, boolean force) {
        // only act when the job or its state changed, unless forced
        if (this.tariffState.lastJobId != job.id || job.status.code != this.tariffState.lastFareId || force) {
            AbstractQuanetro.CommandResult result = null;
            int fareState = job.status.code;
            // Status 2 sends WAIT and status 3 sends START. Any other status sends nothing, but it
            // is still recorded below, so the same status is not checked again.
            switch (fareState) {
                case 2:
                    result = meter.sendCommand(AbstractQuanetro.QuanetroCommand.WAIT);
                    break;
                case 3:
                    result = meter.sendCommand(AbstractQuanetro.QuanetroCommand.START);
                    break;
                default:
            }
            if (result != null) {
                // The meter has no tariff yet, so the callback is asked to pick one for this job
                // instead of switching to the quanetro tab.
                if (result.result == AbstractQuanetro.CommandResultCode.TARIFF_NOT_SET) {
                    if (this.priceCallback != null) {
                        this.priceCallback.onJobSelected(job.id);
                    }
                } else if (result.command == AbstractQuanetro.QuanetroCommand.START) {
                    this.tabListener.onJobTabSelected(JobViewTabActivity.JobTab.QUANETRO);
                }
            }
            // Recorded even when no command was sent or the tariff was missing, so TARIFF_NOT_SET
            // is not retried until the job or status changes or a refresh is forced.
            this.tariffState.lastJobId = job.id;
            this.tariffState.lastFareId = job.status.code;
        }
    }

    private void refresh(boolean force) {
        AbstractQuanetro meter = this.meterSource.getQuanetro();
        if (meter != null) {
            Job job = this.quanetroService.getActiveJob();
            if (job != null && this.shouldShowFare(job)) {
                // A job that differs from the meter's trip gets a new trip, and possibly a forced
                // tariff, before its status command is sent.
                if (job.id != meter.getTripId()) {
                    this.applyForcedTariff(meter, job);
                }

                this.updateState(meter, job, force);
            }

            // Checked again after the steps above. With no active job, or when the meter's trip id
            // still differs from the job, the trip is cleared and the memo reset, so the next job
            // starts from scratch.
            if (job == null || job.id != meter.getTripId()) {
                meter.clearTrip();
                this.tariffState = new TariffState();
            }
        }
    }

    /**
     * Needs both a tariff and a schedule, and the tariff must have an entry for that schedule's
     * id; otherwise the meter is left unchanged.
     */
    private void applyTariff(AbstractQuanetro meter, TariffSelector.SoldeNor selection, Job job) {
        if (selection.tariff != null && selection.schedule != null) {
            Tariff.Entry entry = selection.tariff.getEntryForSchedule(selection.schedule.id);
            if (entry != null) {
                TariffModel model = entry.model;
                meter.setTariff(selection.tariff.category_id, selection.tariff.name, selection.schedule.name, model.formula, model.wait_formula, job.meterParams);
            }
        }

    }

    /**
     * Returns false when the payment type's setting hides the fare or when the job is not metered.
     * Otherwise a fare quote of type 0 skips the destination check and returns true. With no fare
     * or another type, a valid destination makes the result false.
     */
    private boolean shouldShowFare(Job job) {
        JsonObject2 fare = job.getBooking().getExtras().optObject("fare");
        boolean hideFare;
        if (fare!=null&&JsonMapper.fromJson(fare, FareQuote.class).type == 0) {
            hideFare = true;
        } else {
            hideFare = false;
        }

        boolean hideTypeFare = false;
        PaymentOptions options = this.quanetroService.getPaymentOptions();
        if (options != null&&options.types!=null) {
            PaymentOptions.TypeSetting setting = options.types.get(job.getBooking().paymentType);
            if (setting != null) {
                hideTypeFare = setting.hide_fare;
            }
        }

        if (hideTypeFare || !job.isMetered()) {
            return false;
        } else {
            if (!hideFare) {
                JobDetails ld = job.details;
                if (ld != null && ld.to!=null && ld.to.isValid()) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Acts only when the meter accepts the new trip. Forcing defaults to true, and a missing
     * configuration or options, which raises a NullPointerException, keeps that default.
     */
    private void applyForcedTariff(AbstractQuanetro meter, Job job) {
        boolean tripStarted = meter.startTrip(job.id);
        if (tripStarted) {
            boolean forced = true;
            try {
                QuanetroConfiguration config = this.quanetroService.getQuanetroConfig();
                forced = config.options.force_tariff;
            } catch (NullPointerException ex) {
            }

            if (forced) {
                this.applyTariff(meter, this.resolveTariff(job), job);
            }
        }

    }

    /**
     * When the configuration has no tariffs, returns a selection with a null tariff and schedule,
     * which applyTariff ignores. Otherwise selects by job, tariff options and the current server
     * time.
     */
    TariffSelector.SoldeNor resolveTariff(Job job) {
        QuanetroConfiguration config = this.quanetroService.getQuanetroConfig();
        return !TariffUtils.hasQuanetroConfigurationAnyTariffs(config) ? new TariffSelector.SoldeNor(null, null) : TariffSelector.selectTariff(job, config.tariff_options, SessionManager.currentServerTime());
    }

    /**
     * Applies a tariff picked for the active job, for example after TariffCallback.onJobSelected.
     * It is skipped when there is no meter, when the meter runs another job's trip, or when the
     * active trip is not in stop mode. The forced refresh then resends the status command, even
     * though the job and status are unchanged.
     */
    public void onTariffChanged(Tariff ts, ScheduleStack.ScheduleDescription sd, long job_id) {
        Job job = this.quanetroService.getActiveJob();
        if (job != null && job_id == job.id) {
            AbstractQuanetro meter = this.meterSource.getQuanetro();
            if (meter == null) {
                return;
            }

            if (meter.isTripActive() && meter.getTripId() != job_id) {
                return;
            }

            if (meter.isTripActive() && meter.getTrip().getMode() != CoreMeterState.Mode.stop) {
                return;
            }

            this.applyTariff(meter, new TariffSelector.SoldeNor(ts, sd), job);
            this.refresh(true);
        }

    }

    public void onChange() {
        this.refresh(false);
    }
}
