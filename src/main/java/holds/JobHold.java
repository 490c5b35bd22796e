package holds;

import model.Job;

/**
 * Keeps a job while the driver's requests about it wait (an assignment, a finish): the copy the
 * driver works on stays even when the server's list drops it. Reasons are kept as bits; reason 0
 * releases the job.
 */
public class JobHold {
    private Job job;
    private int reasons = 0;

    public JobHold(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void addHold(int reason) {
        if (reason <= 0) {
            reasons = 0;
        } else {
            reasons |= 1 << reason;
        }
    }

    public boolean hasHolds() {
        return reasons != 0;
    }
}
