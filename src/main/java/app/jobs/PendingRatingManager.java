/*
 * Keeps a per-user queue of jobs waiting for a passenger rating and persists it in shared
 * preferences as a JSON array stored under the user id. It prompts the driver with a dialog on the
 * last activity in the activities list. refresh runs at construction and on every session state
 * change: it reloads the queue when the user id changes and empties it when there is no session.
 * The dialog offers rate (opens the rating screen for the first job), never (drops that job) and
 * later (offers again after 15 s). Removing a job saves the queue and prompts for the next one.
 * Nothing here adds to the activities list, so prompts appear only once other code has put an
 * activity in it.
 */
package app.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.activity.PassengerRatingActivity;

import java.util.ArrayList;

import model.Job;
import net.ApiContext;
import net.ResponseCallback;
import server.api.DispatchApi;

public class PendingRatingManager implements SessionManager.StateListener {
    private DriverApp app;
    private DispatchApi ratingService;
    private SessionManager session;

    /**
     * Null means no session. Loading, saving and removal do nothing while it is null.
     */
    public Integer userId = null;
    /**
     * Guarded by synchronizing on this list itself. The dialog always concerns the entry at index
     * 0.
     */
    public ArrayList<Job> pendingRatings = new ArrayList<Job>();
    /**
     * Treated as a stack: the last element is the activity used to show dialogs.
     */
    public ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Bound to the main looper so the delayed re-offer runs on the UI thread whichever thread
     * created the manager.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single shared instance, so that removeCallbacks can cancel a re-offer posted by "later".
     */
    private Runnable showDialogTask = new Runnable() {

        @Override
        public void run() {
            showPendingRatingDialog();
        }
    };

    public PendingRatingManager(DriverApp app, SessionManager session, ApiContext provider) {
        this.app = app;
        this.session = session;
        session.addListener(this);
        this.ratingService = new DispatchApi(provider);

        // Refreshing here loads the queue and prompts at once if a session already exists.
        refresh();
    }

    @Override
    public void onStateChanged(int state, Object data) {
        refresh();
    }

    public Activity getTopActivity() {
        if(activities.size() > 0) {
            return activities.get(activities.size() - 1);
        } else {
            return null;
        }
    }

    public interface RatingCallback {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Returns without effect when no activity is registered or the queue is empty. The dialog is
     * built on that activity's UI thread.
     */
    public void showPendingRatingDialog() {
        // Currently just using the top activity.

        final Activity top = getTopActivity();

        if(top != null && pendingRatings != null && pendingRatings.size() > 0) {
            top.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                Log.d("TEST", "removeCallbacks in positiveClick");
                                // Cancels a pending "later" re-offer so the dialog does not pop up
                                // again over the rating screen.
                                handler.removeCallbacks(showDialogTask);
                            }
                            try {
                                Intent i = new Intent(top, DriverApp.resolveClass(PassengerRatingActivity.class));
                                // The first job is passed as a JSON string extra. If it cannot be
                                // serialized, the job is dismissed instead so it does not block
                                // the queue.
                                i.putExtra("job", pendingRatings.get(0).toJson().toString());
                                top.startActivity(i);
                            } catch (json.JsonException e) {
                                dismissCurrentRating();
                            }
                        }
                    };

                    DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "Never" removes the first job, saves the queue and offers the next
                            // job straight away.
                            dismissCurrentRating();
                        }
                    };

                    DialogInterface.OnClickListener neutralClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                Log.d("TEST", "removeCallbacks in neutralClick");
                                handler.removeCallbacks(showDialogTask);
                                Log.d("TEST", "postDelayed in neutralClick");
                                // Removing before posting keeps at most one re-offer queued; it
                                // fires after 15000 ms.
                                handler.postDelayed(showDialogTask, 15000);
                            }
                        }
                    };


                    // The builder matches the activity type. Both branches set the same message,
                    // buttons and cancel behaviour.
                    if (top instanceof AppCompatActivity) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(top);
                        builder.setMessage(R.string._alert_pending_rating_message);
                        builder.setPositiveButton(R.string._alert_pending_rating_yes, positiveClick);
                        builder.setNegativeButton(R.string._alert_pending_rating_never, negativeClick);
                        builder.setNeutralButton(R.string._alert_pending_rating_later, neutralClick);
                        // Back and outside taps cannot cancel the dialog, so the cancel listener
                        // only acts on a programmatic cancel, which it treats like "later".
                        builder.setCancelable(false);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                neutralClick.onClick(dialog, 0);
                            }
                        });
                        builder.show();
                    } else {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(top);
                        builder.setMessage(R.string._alert_pending_rating_message);
                        builder.setPositiveButton(R.string._alert_pending_rating_yes, positiveClick);
                        builder.setNegativeButton(R.string._alert_pending_rating_never, negativeClick);
                        builder.setNeutralButton(R.string._alert_pending_rating_later, neutralClick);
                        builder.setCancelable(false);
                        builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                neutralClick.onClick(dialog, 0);
                            }
                        });
                        builder.show();
                    }
                }
            });
        }
    }

    /**
     * The queue is cleared first, so with no user the queue stays empty. Each array element is the
     * JSON string of one job, read under the key of the user id, with "[]" as the default. A parse
     * error stops the loop, and jobs read before it are kept.
     */
    public void loadPendingRatings() {
        // load pending ratings
        synchronized (pendingRatings) {
            pendingRatings.clear();

            if(userId != null) {
                SharedPreferences prefs = app.getSharedPreferences("user_pending_ratings", Context.MODE_PRIVATE);

                try {
                    json.JsonArray2 pr = new json.JsonArray2(prefs.getString(Integer.toString(userId), "[]"));
                    for(int i = 0; i < pr.length(); i++) {
                        Job job = new Job(new json.JsonObject2(pr.getString(i)));
                        pendingRatings.add(job);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The rating screen closed: a re-offer posted by "later" is dropped (the next refresh offers again). */
    public void clear() {
        if (handler != null) {
            handler.removeCallbacks(showDialogTask);
        }
    }

    /**
     * Removes the first pending rating from the list, saves the list and shows the next pending rating.
     */
    public void dismissCurrentRating() {
        synchronized (pendingRatings) {
            if(userId != null) {
                // Requires a non-empty queue: it removes the job the dialog just offered.
                this.pendingRatings.remove(0);
                savePendingRatings();
                // Showing the next prompt only posts work to the UI thread, so calling it while
                // holding the lock does not run the dialog code here.
                showPendingRatingDialog();
            }
        }
    }

    /**
     * Alternative for removing a rating from the list, call when rating has been submitted.
     */
    public void removeRating(long id) {
        // Matches by job id and removes only the first match. If no job has that id, nothing is
        // saved and no dialog is shown.
        synchronized (pendingRatings) {
            if(userId != null) {
                for (int i = 0; i < pendingRatings.size(); i++) {
                    if (pendingRatings.get(i).id == id) {
                        pendingRatings.remove(i);
                        savePendingRatings();
                        showPendingRatingDialog();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rewrites the user's whole array. A job that fails to serialize is left out of the saved copy
     * but stays in memory. commit writes synchronously.
     */
    public void savePendingRatings() {
        synchronized (pendingRatings) {
            if(userId != null) {
                SharedPreferences prefs = app.getSharedPreferences("user_pending_ratings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                json.JsonArray2 pr = new json.JsonArray2();
                for (Job job : pendingRatings) {
                    try {
                        pr.put(job.toJson().toString());
                    } catch (json.JsonException e) {
                        e.printStackTrace();
                    }
                }
                editor.putString(Integer.toString(userId), pr.toString());
                editor.commit();
            }
        }
    }

    /**
     * On success the caller is told first, then the job is removed by id, which saves the queue
     * and prompts for the next job. The error path returns 0 and leaves the queue unchanged.
     */
    public void submitRating(final long id, final int rating, final String comment, final RatingCallback callback) {
        this.ratingService.ratePassengerJob(id, rating, comment, new ResponseCallback() {
            @Override
            public int onError(String url, Object response, int error) {
                callback.onFailure();
                return 0;
            }

            @Override
            public void onResponse(String url, Object response, json.JsonObject2 json) {
                callback.onSuccess();
                removeRating(id);
            }
        });
    }

    /**
     * Reloads only when the user changes. With userId 7, another event for user 7 does nothing; a
     * switch to user 9 loads user 9's list and prompts.
     */
    public void refresh() {
        synchronized (pendingRatings) {
            if(session.hasSession() && session.getSession() != null) {
                if(userId == null || userId != session.getSession().userId) {
                    userId = session.getSession().userId;
                    loadPendingRatings();
                    showPendingRatingDialog();
                }
            } else {
                // The memory copy is cleared without saving, so the stored list remains for the
                // user's next session.
                userId = null;
                pendingRatings.clear();
            }
        }
    }
}
