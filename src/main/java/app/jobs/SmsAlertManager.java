/*
 * Texts the customer of the current job when the job's state code has a rule whose send type is 1.
 * Rules and phone prefixes come from loadRules. Job list action 1 and controller event 1 both call
 * notifyLatestEvent. When the driver state is 1, it takes the first queue entry and, if that is a
 * job entry, passes its id to notifyEvent. sentEvents stops a state code from being sent twice for
 * the same job until the job id changes or rules are reloaded.
 */
package app.jobs;

import android.content.Context;

import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.dispatch.ui.MessageSource;
import messaging.SmsMessageBuilder;
import model.Job;
import model.JobQueue;

public class SmsAlertManager implements JobManager.JobListener, JobController.StateListener {
    JobManager eventStore;
	JobController session;
	SmsMessageBuilder messageBuilder;

	/**
	 * Keyed by each rule's "ev" field, not by its key inside "evs".
	 */
	HashMap<Integer, AlertRule> rulesByEvent = new HashMap<Integer, AlertRule>();
    /**
     * An empty list means no prefix restriction.
     */
    ArrayList<String> prefixes = new ArrayList<String>();

    long lastEventId = 0;
    /**
     * State codes already texted for the job in lastEventId.
     */
    HashSet<Integer> sentEvents = new HashSet<Integer>();
	Context context;

	public SmsAlertManager(SessionManager auth, JobManager eventStore, JobController session,  Context ctx, DriverApp app) {
		this.eventStore = eventStore;
		this.session = session;
		this.messageBuilder = new SmsMessageBuilder(app, auth, session);
		this.context = ctx;

		this.eventStore.addListener(this);
		this.session.addListener(this);
	}

	public void notifyEvent(long eventId) {
        Job ev = this.eventStore.getStoredJob(eventId);

		if(ev != null) {
			int eid = ev.state.code;
			AlertRule rule = rulesByEvent.get(eid);
			if ((rule != null) && (rule.sendType == 1)) {
				// Moving to another job forgets what was sent for the previous one. If job 5 sends
				// state 3, then job 6 is notified, returning to job 5 can send state 3 again.
				if(eventId != this.lastEventId) {
					this.lastEventId = eventId;
					this.sentEvents.clear();
				}
				// has not sent already for this event id:
				if (!this.sentEvents.contains(eid)) {
					// The message is built before the prefix check. sentEvents is updated only on
					// a match, so a non-matching phone is checked again on every notification.
					String message = messageBuilder.build(rule, ev, context);
					if(this.matchesPrefix(ev.customer.phone)) {
						// Marked before sending, so a send that throws is not retried for this
						// state.
						this.sentEvents.add(eid);
						try {
							MessageSource.instance.send(ev.customer.phone, message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public void notifyLatestEvent() {
		if(this.session.getDriverState() == 1) {
			JobQueue state = this.session.getShiftState();

			if (!state.entries.isEmpty()) {
				// The entry at index 0 is treated as the latest.
				JobQueue.Entry last = state.entries.get(0);
				if (last.type == 1) {
					this.notifyEvent(((JobQueue.JobEntry) last).jobId);
				}
			}
		}
	}

	public class AlertRule {
		/**
		 * Reads the keys "msg", "send" and "ev".
		 */
		public void parse(json.JsonObject2 json) {
			this.message = json.getString("msg");
			this.sendType = json.getInt("send");
            this.eventId = json.getInt("ev");
		}
		public int eventId;
		public String message;
		public int sendType;
	}

	public void loadRules(json.JsonObject2 src) {
        // Reloading also resets the duplicate tracking.
        this.rulesByEvent.clear();
        this.prefixes.clear();
        this.lastEventId = 0;
        this.sentEvents.clear();

		if (src != null) {
			try {
				json.JsonObject2 rules_obj = src.getJSONObject("evs");
				Iterator<String> iter = rules_obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					json.JsonObject2 rule_obj = rules_obj.getJSONObject(key);
					AlertRule rule = new AlertRule();
					rule.parse(rule_obj);
					this.rulesByEvent.put(rule.eventId, rule);
				}
                // Prefixes are read after all rules, so a JsonException while reading rules leaves
                // the prefix list empty.
                json.JsonArray2 prefixes = src.getJSONArray("pfx");
                if(prefixes != null) {
                    for(int i = 0; i < prefixes.length(); i++) {
                        String prefix = prefixes.getString(i);
                        if (prefix != null) {
                            this.prefixes.add(prefix);
                        }
                    }
                }
			} catch (json.JsonException e) {
				e.printStackTrace();
			}
		}
	}

    public boolean matchesPrefix(String phone) {
        // Only digits are kept. For example, "+1 (555) 123" becomes "1555123", which has more than
        // 4 digits and is eligible; with the prefix list ["44"] the result is false.
        phone = phone.replaceAll("[^\\d]", "");

        boolean sms = phone.length() > 4;

        if (!this.prefixes.isEmpty()) {
            boolean match = false;

            for(String prefix : this.prefixes) {
                // Once a prefix matches, match stays true for the rest of the loop.
                if(match || phone.startsWith(prefix)) {
                    match = true;
                }
            }

            return sms && match;
        }

        return sms;
    }

	@Override
	public void onJobsChanged(int action) {
		if(action == 1) {
			this.notifyLatestEvent();
		}
	}

	@Override
	public void onUpdate(int event, Object state) {
		switch(event) {
			case 1:
				this.notifyLatestEvent();
				break;
		}
	}
}
