package com.cyridor.taximeterconnection.obd.bt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import task.Job;

/**
 * A bound service that runs queued OBD jobs one at a time on a worker thread of its own.
 */
public abstract class AbstractGatewayService extends Service {
    public class GatewayBinder extends Binder {
        public AbstractGatewayService getService() {
            return AbstractGatewayService.this;
        }
    }

    private final IBinder binder = new GatewayBinder();
    protected final BlockingQueue<Job> jobsQueue = new LinkedBlockingQueue<>();
    protected volatile boolean isRunning;
    private long queueCounter;
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRunning) {
                        executeJob(jobsQueue.take());
                    }
                } catch (InterruptedException ignored) {
                    // shut down
                }
            }
        }, "obd-gateway");
        worker.start();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public synchronized void queueJob(Job job) {
        job.setRequestId(++queueCounter);
        if (!jobsQueue.offer(job)) job.setState(Job.JobState.QUEUE_ERROR);
    }

    protected abstract void executeJob(Job job);

    public void shutdown() {
        isRunning = false;
        jobsQueue.clear();
        if (worker != null) worker.interrupt();
        stopSelf();
    }
}
