/*
 * Queues offer indexes and launches them one at a time, at least five seconds apart. An offer is
 * shown as a full-screen notification when the app is in the background on API 29+, and otherwise
 * by starting the offer activity. enqueue() adds an index and schedules launchRunnable on the
 * Handler. The runnable does nothing while an offer is active; otherwise it drops queued offers
 * that are missing from the OfferRegistry or past expiresAt, and launches the first one left.
 * activate() and deactivate() claim and release the single activeIndex slot. Every public method
 * and the runnable synchronize on the launcher, because they share queue, activeIndex and the
 * timing fields.
 */
package app.offers;

import app.jobs.OfferTracker;
import app.jobs.SessionManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.cyridor.dispatch.activity.JobOfferActivity;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import joboffer.JobOffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferLauncher
{
  private static final Logger log = LoggerFactory.getLogger(OfferLauncher.class);

  OfferRegistry offers;
  Handler handler;
  DriverApp app;
  private NotificationManager notificationManager;
  OfferTracker offerTracker;
  /**
   * pruneQueue drops queued indexes lower than this one.
   */
  int lastLaunchedIndex = 0;
  /**
   * 0 means no offer is active, so index 0 can never hold the slot.
   */
  int activeIndex = 0;
  /**
   * Device-clock time in milliseconds; before it, launchOffer only reschedules itself.
   */
  long nextLaunchTime = 0;
  LinkedList<Integer> queue = new LinkedList<>();


  public OfferLauncher(OfferRegistry offers, DriverApp app, OfferTracker offerTracker)
  {
    this.offers = offers;
    this.handler = new Handler();
    this.app = app;
    this.offerTracker = offerTracker;
    // Below API 26 notificationManager stays null; cancelNotification checks for that, and
    // showNotification is only reached on API 29+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      this.notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      String channel = "tc-job-offers";
      // createNotificationChannel cannot raise the importance of a channel that already exists, so
      // deleting the channel first makes the high importance set here take effect.
      this.notificationManager.deleteNotificationChannel(channel);
      CharSequence name = "job offers";
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel = new NotificationChannel(channel, name, importance);
      mChannel.setDescription("incoming job offers");
      this.notificationManager.createNotificationChannel(mChannel);
    }
  }


  private void cancelNotification()
  {
    if (this.notificationManager != null)
    {
      // Id 99 is the same id that showNotification posts under.
      this.notificationManager.cancel(99);
    }
  }
  private void scheduleLaunch(long ms)
  {
    // Removing first keeps at most one launch pending, and the newest delay replaces the old one,
    // even if it is longer.
    handler.removeCallbacks(this.launchRunnable);
    handler.postDelayed(this.launchRunnable, ms);
  }
  Runnable launchRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      synchronized (OfferLauncher.this)
      {
        // While an offer holds the slot, nothing launches; deactivate() for offerType 1,
        // removeFromQueue() and enqueue() schedule later runs.
        if (activeIndex != 0)
        {
          log.info("not launching anything, offer index: {} is active", activeIndex);
          return;
        }
        Iterator<Integer> iter = queue.iterator();
        while (iter.hasNext())
        {
          int ind = iter.next();
          Offer offer = offers.getOffer(ind);
          if (offer == null)
          {
            iter.remove();
            log.info("removed deleted offer from launch queue, index: {}", ind);
            continue;
          }
          // Expiry is checked against server time, while launch spacing uses the device clock.
          if (SessionManager.currentServerTime() > offer.job.expiresAt)
          {
            iter.remove();
            log.info("removed timed out offer from launch queue, index: {}, type: {}, id: {}", offer.index, offer.job.offerType, offer.job.offerId);
            continue;
          }
          // The launched index stays in the queue; only removeFromQueue, pruneQueue or reset take
          // it out, so isFinished stays false after a launch.
          launchOffer(offer.index);
          return;
        }
        log.info("no more offers to launch");
      }
    }

    // launches are spaced at least 5 seconds apart
    private void launchOffer(int index)
    {
      // Example: a launch at time T sets nextLaunchTime to T+5000; a run at T+1200 sees remaining
      // 3800 and reschedules itself 3800 ms later.
      long remaining = nextLaunchTime - System.currentTimeMillis();
      if (remaining <= 0)
      {
        Offer offer = offers.getOffer(index);
        if (offer != null)
        {
          JobOffer job = offer.job;
          offerTracker.trackOffer(job);
          lastLaunchedIndex = index;
          nextLaunchTime = System.currentTimeMillis() + 5000;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !app.isInForeground())
          {
            showNotification(index, job);
          } else
          {
            launchActivity(index, job);
          }
        } else
        {
          log.info("couldn't launch offer index: {}, no such offer", index);
        }
        // The extra 500 ms puts the next run past nextLaunchTime, so that run doesn't just
        // reschedule; this happens even when the offer was missing.
        scheduleLaunch(5000 + 500);
      } else
      {
        scheduleLaunch(remaining);
        log.info("delaying offer launch with {} ms", remaining);
      }
    }
  };

  private synchronized void pruneQueue()
  {
    Iterator<Integer> iter = queue.iterator();
    while (iter.hasNext())
    {
      int ind = iter.next();
      // Example: with lastLaunchedIndex 7, the queue [5, 7, 9] becomes [7, 9].
      if (ind < lastLaunchedIndex)
      {
        iter.remove();
      }
    }
  }

  public synchronized boolean activate(int index)
  {
    // Only one offer can hold the slot; calling activate a second time with the same index also
    // returns false.
    if (activeIndex == 0)
    {
      this.activeIndex = index;
      log.info("activated offer index: {}", index);
      // The offer is now being handled, so its pending notification is withdrawn.
      cancelNotification();
      return true;
    } else
    {
      log.info("couldn't activate offer index: {} as offer index {} is already active", index, activeIndex);
      return false;
    }
  }

  public synchronized void writeStatus(HashMap<String, String> state)
  {
    state.put("jobOfferActiveIndex", Integer.toString(this.activeIndex));
    state.put("jobOfferCount", Integer.toString(this.queue.size()));
    for (Integer id : queue)
    {
      Offer offer = offers.getOffer(id);
      if (offer != null)
      {
        state.put("offer_" + id + "_state", Integer.toString(offer.getState()));
        state.put("offer_" + id + "_id", Long.toString(offer.job.offerId));
        // The ttl becomes negative once the offer has expired by server time.
        state.put("offer_" + id + "_ttl", Long.toString(offer.job.expiresAt - SessionManager.currentServerTime()));
      } else
      {
        state.put("offer_" + id + "_state", "MISSING");
      }
    }
  }

  /** The offer has left the launch queue: nothing more will be launched for it. */
  public synchronized boolean isFinished(int index)
  {
    // Also true for an index that was never enqueued.
    return !queue.contains(index);
  }

  public synchronized int getLastLaunchedIndex()
  {
    return this.lastLaunchedIndex;
  }

  public synchronized boolean hasNewerPending(int index)
  {
    for (Integer id : queue)
    {
      Offer off = offers.getOffer(id);
      if (off == null)
      {
        continue;
      }
      // Only queued offers with a higher index that are still registered and unexpired count.
      if (off.index > index)
      {
        if (SessionManager.currentServerTime() < off.job.expiresAt)
        {
          return true;
        }
      }
    }
    return false;
  }
  public synchronized void deactivate(int index)
  {
    // Index 0 is ignored because 0 means that no offer is active.
    if (index != 0 && this.activeIndex == index)
    {
      this.activeIndex = 0;
      log.info("inactivated offer index: {}", index);
      Offer offer = offers.getOffer(index);
      if (offer != null)
      {
        // Only offerType 1 triggers a new launch 5000 ms later; for other types the queue waits
        // for the next enqueue() or removeFromQueue() call.
        if (offer.job.offerType == 1)
        {
          scheduleLaunch(5000);
        }
      }
      cancelNotification();
    } else
    {
      log.info("couldn't inactivate offer index {}, as offer index {} is already active", index, activeIndex);
    }
  }


  void showNotification(int index, JobOffer job)
  {
    Intent openIntent = new Intent(this.app.getApplicationContext(), DriverApp.resolveClass(JobOfferActivity.class));
    // Used as the PendingIntent request code; with FLAG_UPDATE_CURRENT, each notification reuses
    // the same PendingIntent.
    int flags = 0;
    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    int mutableFlag = 0;
    // FLAG_IMMUTABLE exists from API 23 onward, so older versions pass no mutability flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      mutableFlag = PendingIntent.FLAG_IMMUTABLE;
    }
    PendingIntent pending = PendingIntent.getActivity(this.app, flags, openIntent, mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT);

    // The channel id must match the channel created in the constructor, or the notification is not
    // shown on API 26+.
    Notification v = new NotificationCompat.Builder(this.app, "tc-job-offers")
        .setSmallIcon(R.drawable.status_icon_free)
        .setContentTitle(this.app.getString(R.string.Incoming_Job))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .setFullScreenIntent(pending, true)
        .build()
        ;

    this.notificationManager.notify(99, v);
    log.info("notifying offer, index: {}, type: {}, id: {}", index, job.offerType, job.offerId);

  }

  public synchronized void enqueue(int index)
  {
    this.queue.add(index);

    Offer active = null;
    if (this.activeIndex != 0)
    {
      active = offers.getOffer(activeIndex);
      if (active != null)
      {
        // An expired active offer is removed, which clears activeIndex; active stays non-null, so
        // no launch is scheduled here, but removeFromQueue schedules one in 1000 ms because the
        // queue now holds the new index.
        if (SessionManager.currentServerTime() > active.job.expiresAt)
        {
          removeFromQueue(this.activeIndex);
        }
      }
      // If activeIndex points to an offer no longer in the registry, the slot is freed and a
      // launch is scheduled 1 ms later.
      if (active == null)
      {
        log.info("active offer doesn't exist, index: {}", this.activeIndex);
        this.activeIndex = 0;
      }
    }
    if (active == null)
    {
      scheduleLaunch(1);
    }
    // This runs while the lock is still held, so the scheduled runnable always sees the pruned
    // queue.
    pruneQueue();
  }

  public synchronized void removeFromQueue(int offerIndex)
  {
    // Boxing selects remove(Object), which removes the value; remove(int) would remove by position
    // instead.
    this.queue.remove(new Integer(offerIndex));
    if (this.activeIndex == offerIndex)
    {
      this.activeIndex = 0;
    }
    if (!this.queue.isEmpty())
    {
      scheduleLaunch(1000);
    }
  }

  /**
   * A pending launchRunnable is not cancelled; with the queue empty, it only logs.
   */
  public synchronized void reset()
  {
    this.lastLaunchedIndex = 0;
    this.activeIndex = 0;
    this.nextLaunchTime = 0L;
    this.queue.clear();
  }

  void launchActivity(int index, JobOffer job)
  {
    Intent openIntent = new Intent(this.app.getApplicationContext(), DriverApp.resolveClass(JobOfferActivity.class));

    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_FROM_BACKGROUND);

    this.app.startActivity(openIntent);
    log.info("launching offer, index: {}, type: {}, id: {}", index, job.offerType, job.offerId);
  }
}
