/*
 * Receives the server's reply to a GET_ACCOUNT request made by JobInfoUpdater.showJob and stores
 * the account in the updater's cachedAccount. If the job the request was made for is still on
 * screen, it posts a rerun of showJob. On that rerun the cached account matches the job, so the
 * account section is drawn rather than fetched again.
 */
package com.cyridor.dispatch.activity.util;

import json.JsonException;
import json.JsonObject2;

import model.AccountInfo;
import model.Job;
import model.Vehicle;

import net.ResponseCallback;

import commands.ApiCommand;

/**
 * Captures the job, vehicle and assigned flag that showJob received, so the rerun uses the same
 * arguments as the original call.
 */
class AccountFetchCallback implements ResponseCallback {
	private final Job job;
	private final Vehicle vehicle;
	private final boolean assigned;
	final JobInfoUpdater outer;

	AccountFetchCallback(JobInfoUpdater outer, Job job, Vehicle vehicle, boolean assigned) {
        this.outer = outer;
        this.job = job;
        this.vehicle = vehicle;
        this.assigned = assigned;
    }

    @Override
    public int onError(String command, Object caller, int code) {
        return 0;
    }

    @Override
    public void onResponse(String command, Object caller, JsonObject2 obj) {
        if (command.equals(ApiCommand.GET_ACCOUNT.path)) {
            try {
                AccountInfo acc = new AccountInfo();
                JsonObject2 json = obj.getObject("account");
                acc.load(json);
                // The account is compared with the job currently shown, not the captured one, so a
                // reply for a job that was replaced is not cached.
                if (acc.id == this.outer.job.origin.accountId)
                    this.outer.cachedAccount = acc;
            } catch (JsonException e) {
                e.printStackTrace();
            }
            // Posting through the updater's Handler runs showJob on the thread that built the
            // updater, not on the network callback's thread.
            if (this.outer.cachedAccount != null && this.outer.job == job)
                this.outer.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        outer.showJob(job, vehicle, assigned);
                    }
                });
        }
    }
}
