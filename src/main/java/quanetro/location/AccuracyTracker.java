/*
 * Accumulates location accuracy samples into two buckets, included and excluded, plus a count of
 * fixes without accuracy. It hands out the shared AccuracyStats on snapshot.
 */
package quanetro.location;

import com.cyridor.common.quanetro.driver.AccuracyStats;

public class AccuracyTracker {
    final AccuracyStats stats=new AccuracyStats();
    private static void updateStats(double accuracy, AccuracyStats.Stats stats) {
        // Rebuilds the running total from average and count: an average of 10 over 2 samples, plus
        // 16, gives sum 20, count 3 and average 12.
        double sum=stats.average*stats.count;
        stats.min=Math.min(stats.min,accuracy);
        stats.max=Math.max(stats.max,accuracy);
        stats.count++;
        stats.average=(sum+accuracy)/stats.count;

    }



    public void addSample(double accuracy,boolean included) {
        AccuracyStats.Stats target=included?stats.included:stats.excluded;
        if(target==null) {
            target=new AccuracyStats.Stats();
            if(included) {
                stats.included=target;
            } else {
                stats.excluded=target;
            }
        }
        updateStats(accuracy,target);
    }
    public void countNoAccuracy() {
        stats.no_accuracy_count++;
    }

    public AccuracyStats snapshot() {
        if(stats.excluded==null || stats.excluded.count==0) {
            // Drops an empty excluded bucket; the same object is returned, not a copy.
            stats.excluded=null;
        }

        return stats;
    }

}
