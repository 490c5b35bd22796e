/*
 * Keeps per-zone vehicle queues, per-zone summaries and reservation statuses built from server
 * replies. updateZoneQueue applies full or delta queue replies, and updateZoneSummary applies
 * summary replies with reservation changes; each applies a reply only if it is newer than the
 * stored timestamp. Vehicle entries live in one map keyed by id and are shared by the queue lists
 * that hold them. Public methods are synchronized, and readers receive data by having it added to
 * collections they pass in.
 */
package app.jobs;

import app.geofence.ZoneRegion;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import model.ZoneStatus;
import reservation.Reservation;

public class ZoneQueueCache {
    /**
     * Wait time is kept in milliseconds: updateFrom turns "ws" 42 into 42000, and a missing "wi"
     * gives priority 0.
     */
    public static class VehicleEntry {
        public int vehicleId;
        public long waitMillis;
        public int seats;
        public int priority;

        public VehicleEntry(int vehicleId, long waitMillis, int seats, int priority) {
            this.vehicleId = vehicleId;
            this.waitMillis = waitMillis;
            this.seats = seats;
            this.priority = priority;
        }

        void updateFrom(JsonObject2 json) {
            this.waitMillis = json.getLong("ws") * 1000L;
            this.seats = json.getInt("vs");
            this.priority = json.optInt("wi", 0);
        }
    }

    /**
     * A zone's vehicles in order across two lists; timestamp is the server time of the last
     * applied reply.
     */
    public class ZoneState {
        long timestamp;
        LinkedList<VehicleEntry> inQueue = new LinkedList<>();
        LinkedList<VehicleEntry> outQueue = new LinkedList<>();


        void addVehicle(VehicleEntry entry, boolean inQueue) {
            // Make sure vehicle entry belongs only to one queue
            removeVehicle(entry);

            if (inQueue) {
                this.inQueue.add(entry);
            } else {
                this.outQueue.add(entry);
            }
        }

        /**
         * Since getOrCreateVehicle hands out one object per id, removing that object finds it in
         * whichever list holds it.
         */
        void removeVehicle(VehicleEntry entry) {
            inQueue.remove(entry);
            outQueue.remove(entry);
        }
    }

    private HashMap<Integer, ZoneState> zoneStates;
    /**
     * One entry per vehicle id for the whole cache, so a reply for one zone also updates the
     * object seen in other zones' lists.
     */
    private HashMap<Integer, VehicleEntry> vehicles;
    private HashMap<Integer, Reservation> statuses;
    private long summaryTimestamp;
    private HashMap<Integer, ZoneStatus> zoneSummaries;
    /**
     * Holds the same objects as zoneSummaries, sorted by ascending zone id for copySummaries.
     */
    private ArrayList<ZoneStatus> summaryList;

    public ZoneQueueCache() {
        this.summaryTimestamp = 0L;
        this.zoneStates = new HashMap<>();
        this.vehicles = new HashMap<>();
        this.statuses = new HashMap<>();
        this.zoneSummaries = new HashMap<>();
        this.summaryList = new ArrayList<>();
    }

    private VehicleEntry getOrCreateVehicle(int vehicleId) {
        VehicleEntry entry = this.vehicles.get(vehicleId);
        if (entry == null) {
            entry = new VehicleEntry(vehicleId, 0, 0, 0);
            this.vehicles.put(vehicleId, entry);
        }
        return entry;
    }

    /**
     * A linear scan inserts the new summary before the first one with an equal or larger id: ids
     * [3, 7] plus 5 insert at index 1, giving [3, 5, 7].
     */
    private ZoneStatus getOrCreateZoneSummary(int zoneId) {
        ZoneStatus summary = this.zoneSummaries.get(zoneId);
        if (summary == null) {
            summary = new ZoneStatus();
            summary.zoneId = zoneId;
            this.zoneSummaries.put(zoneId, summary);

            int i = 0;
            for (; i < this.summaryList.size(); ++i) {
                if (this.summaryList.get(i).zoneId >= zoneId) {
                    break;
                }
            }
            this.summaryList.add(i, summary);
        }
        return summary;
    }

    /**
     * A deleted status drops the stored one with its id; any other status replaces it.
     */
    private void applyStatus(Reservation status) {
        if (status.isDeleted()) {
            this.statuses.remove(status.getId());
        } else {
            this.statuses.put(status.getId(), status);
        }
    }

    /**
     * An entry that fails to parse throws and stops the loop, leaving earlier entries applied.
     */
    private void applyStatuses(JsonArray2 ss) throws JsonException {
        for (int i = 0; i < ss.length(); ++i) {
            Reservation status = new Reservation(ss.getObject(i));
            applyStatus(status);
        }
    }

    public synchronized void clear() {
        zoneStates.clear();
        vehicles.clear();
        statuses.clear();
        summaryTimestamp = 0;
        zoneSummaries.clear();
        summaryList.clear();
    }

    synchronized public long getZoneTimestamp(int zoneId) {
        ZoneState state = zoneStates.get(zoneId);
        return state != null ? state.timestamp : 0;
    }

    synchronized public long getSummaryTimestamp() {
        return summaryTimestamp;
    }

    synchronized public void copyStatuses(Map<Integer, Reservation> statuses) {
        statuses.putAll(this.statuses);
    }

    public synchronized void copySummaries(ArrayList<ZoneStatus> summaries) {
        summaries.addAll(summaryList);
    }

    public synchronized void copyZoneVehicles(int zoneId, ArrayList<VehicleEntry> vehicles) {
        ZoneState state = zoneStates.get(zoneId);
        if (state != null) {
            vehicles.addAll(state.inQueue);
            vehicles.addAll(state.outQueue);
        }
    }

    public synchronized void ensureSummaries(ArrayList<ZoneRegion> zones) {
        for (ZoneRegion z : zones) {
            getOrCreateZoneSummary(z.id);
        }
    }

    synchronized public void updateZoneQueue(int zoneId, long requestTimestamp, JsonObject2 response) {
        try {
            long responseTimestamp = response.getLong("ts");
            // A zero value means that the zone queue no longer exists.
            if (responseTimestamp == 0) {
                zoneStates.remove(zoneId);
                return;
            }

            ZoneState state = zoneStates.get(zoneId);
            // The state does not exist or this is a full queue update (requestTimestamp == 0)
            if (state == null || requestTimestamp == 0) {
                state = new ZoneState();
                zoneStates.put(zoneId, state);
            }

            // Replies that are not newer are ignored. Leavers are removed first, then queued and
            // out-of-queue vehicles are added. Each array is walked from its end and appended, so
            // inq [a, b, c] ends as [c, b, a], and a vehicle already listed moves to the end.
            if (responseTimestamp > state.timestamp) {
                JsonArray2 lft = response.getArray("lft");
                if (lft != null) {
                    for (int i = 0; i < lft.length(); ++i) {
                        state.removeVehicle(getOrCreateVehicle(lft.getInt(i)));
                    }
                }
                JsonArray2 inq = response.getArray("inq");
                if (inq != null) {
                    for (int i = inq.length() - 1; i >= 0; --i) {
                        JsonObject2 inqVehicle = inq.getObject(i);
                        VehicleEntry entry = getOrCreateVehicle(inqVehicle.getInt("vid"));
                        entry.updateFrom(inqVehicle);
                        state.addVehicle(entry, true);
                    }
                }
                JsonArray2 oq = response.getArray("oq");
                if (oq != null) {
                    for (int i = oq.length() - 1; i >= 0; --i) {
                        JsonObject2 oqVehicle = oq.getObject(i);
                        VehicleEntry entry = getOrCreateVehicle(oqVehicle.getInt("vid"));
                        entry.updateFrom(oqVehicle);
                        state.addVehicle(entry, false);
                    }
                }
                // The timestamp advances only after all three arrays are applied; a parse error
                // keeps earlier changes but the old timestamp, so requestZoneQueue asks from that
                // time again.
                state.timestamp = responseTimestamp;
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each "zsm" item is an array whose element 0 is the zone id, and an unknown zone gets a new
     * summary; "zft" carries reservation statuses. A reply not newer than summaryTimestamp is
     * ignored.
     */
    public synchronized void updateZoneSummary(JsonObject2 response) {
        try {
            long responseTimestamp = response.getLong("ts");
            if (responseTimestamp > summaryTimestamp) {
                JsonArray2 zsm = response.getArray("zsm");
                if (zsm != null) {
                    for (int i = 0; i < zsm.length(); ++i) {
                        JsonArray2 item = zsm.getArray(i);
                        int zoneId = item.getInt(0);
                        ZoneStatus zoneSummary = getOrCreateZoneSummary(zoneId);
                        if (zoneSummary != null) {
                            zoneSummary.update(item);
                        }
                    }
                }

                JsonArray2 zft = response.getArray("zft");
                if (zft != null) {
                    applyStatuses(zft);
                }
                summaryTimestamp = responseTimestamp;
            }
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }
}
