/*
 * Repeatedly asks a RemoteJobService for a connection to one address, using declineOffer when
 * useNotify is set and acceptOffer otherwise, with callbacks that ignore the connection. The
 * constructor posts the first poll at once, and each poll posts the next one after intervalMs
 * until stop clears running. The offer calls only post work, so the interval sets when requests
 * start, not when they finish.
 */
package com.cyridor.dongle.service;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import driver.rpc.RemoteJobService;

final class PeriodicReader {

    private final RemoteJobService service;
    private final mb.LooperThread handler;
    private final UUID primaryUuid;
    private final UUID secondaryUuid;
    private final UUID tertiaryUuid;
    private final boolean useNotify;
    private final String address;

    private long intervalMs;

    private final AtomicBoolean running = new AtomicBoolean(true);



    public PeriodicReader(String address, long intervalMs, UUID primaryUuid, UUID secondaryUuid, UUID tertiaryUuid, boolean useNotify, RemoteJobService service, mb.LooperThread handler) {
        this.address = address;
        this.intervalMs = intervalMs;
        this.primaryUuid = primaryUuid;
        this.secondaryUuid = secondaryUuid;
        this.tertiaryUuid = tertiaryUuid;
        this.useNotify = useNotify;
        this.service = service;
        this.handler = handler;
        handler.getHandler().post(this::poll);
    }

    public void setInterval(long millis) {
        // Takes effect from the next poll that is posted; the poll already posted keeps its old
        // delay.
        intervalMs = millis;
    }

    public long getInterval() {
        return intervalMs;
    }

    public void stop() {
        synchronized (running) {
            running.set(false);
        }
    }

    public void poll() {
        synchronized (running) {
            if (running.get()) {
                if (useNotify) {
                    service.declineOffer(address, primaryUuid, secondaryUuid, tertiaryUuid, PeriodicReader::ignoreNotify);
                } else {
                    service.acceptOffer(address, primaryUuid, secondaryUuid, tertiaryUuid, PeriodicReader::ignoreRead);
                }
                handler.getHandler().postDelayed(this::poll, intervalMs);
            }
        }
    }

    private static void ignoreNotify(DeviceConnection connection) {

    }

    private static void ignoreRead(DeviceConnection connection) {

    }
}
