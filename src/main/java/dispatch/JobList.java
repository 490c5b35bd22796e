package dispatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import json.JsonArray2;
import json.JsonException;
import model.Job;

/**
 * The company's jobs a dispatcher sees ("companyjobs"), by id, kept only when the filter lets them
 * through; a job with status -1 is removed.
 */
public class JobList {
    /** Which jobs the list keeps. */
    public abstract static class JobFilterBase {
        public abstract boolean matches(Job job);
    }

    private final LinkedHashMap<Long, Job> jobs = new LinkedHashMap<>();
    private JobFilterBase filter;

    public synchronized void setFilter(JobFilterBase filter) {
        this.filter = filter;
    }

    public synchronized void clear() {
        jobs.clear();
    }

    public synchronized void update(JsonArray2 list) throws JsonException {
        for (int i = 0; list != null && i < list.length(); i++) {
            Job job = new Job(list.getJSONObject(i));
            if (job.status.code == -1 || (filter != null && !filter.matches(job))) {
                jobs.remove(job.id);
            } else {
                jobs.put(job.id, job);
            }
        }
    }

    /** The jobs whose dispatch state is the given type. */
    public synchronized Collection<Job> getByType(int type) {
        ArrayList<Job> out = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.dispatchState.code == type) {
                out.add(job);
            }
        }
        return out;
    }
}
