package task;

import queue.JobRequest;

/**
 * Starts in NEW. State and request id are set from outside, with no checks on transitions.
 */
public class Job {
    public enum JobState{NEW, RUNNING, FINISHED, EXECUTION_ERROR, BROKEN_PIPE, QUEUE_ERROR, NOT_SUPPORTED}

    private JobRequest request;
    private Long requestId;
    private JobState state;

    public Job(JobRequest request){
        this.request = request;
        state = JobState.NEW;
    }

    public JobRequest getRequest() { return request;
    }

    public JobState getState() { return state;
    }

    public void setRequestId(Long requestId) { this.requestId = requestId;
    }

    public void setState(JobState state) { this.state = state;
    }
}
