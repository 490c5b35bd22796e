/*
 * Wraps one OBD command with a lifecycle state. The state is NEW on construction and changes only
 * through setState; the request id is set separately by the caller.
 */
package task;

import com.github.pires.obd.commands.ObdCommand;

public class Job {
    public enum JobState{NEW, RUNNING, FINISHED, EXECUTION_ERROR, BROKEN_PIPE, QUEUE_ERROR, NOT_SUPPORTED}

    private ObdCommand request;
    /**
     * Boxed, so it stays null until setRequestId is called.
     */
    private Long requestId;
    private JobState state;

    public Job(ObdCommand request){
        this.request = request;
        state = JobState.NEW;
    }

    public ObdCommand getRequest() { return request;
    }

    public JobState getState() { return state;
    }

    public void setRequestId(Long requestId) { this.requestId = requestId;
    }

    public void setState(JobState state) { this.state = state;
    }
}
