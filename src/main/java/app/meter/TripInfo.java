/*
 * Mutable set of trip figures: distance with its unit, fare, trip count, duration, waiting time,
 * rank and passenger count, plus string extras. Each figure is a plain field behind a setter, with
 * no checks on the values stored.
 */
package app.meter;

import java.util.HashMap;
import java.util.Map;

public class TripInfo {
    public enum DistanceUnit {
        /**
         * toString returns these labels, so a unit prints as "mi" or "Km" rather than its constant
         * name.
         */
        MILES("mi"), KM("Km");

        private String label;

        DistanceUnit(String s) {
            this.label = s;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Distances are in kilometres until setUnit says otherwise.
     */
    private DistanceUnit unit = DistanceUnit.KM;
    private int distance;
    private int fare;
    private int tripCount;
    private long duration;
    private int waiting;
    /**
     * Starts at -1, so a rank never set differs from a real rank of 0.
     */
    private int rank = -1;
    private int passengers;
    final Map<String, String> extras = new HashMap<>();

    public int getDistance() { return this.distance; }

    public DistanceUnit getUnit() {
        return unit;
    }

    public int getFare() {
        return fare;
    }

    public int getTripCount() {
        return tripCount;
    }

    public int getWaiting() {
        return waiting;
    }

    public int getPassengers() {
        return passengers;
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public void setDistance(int value) {
        this.distance = value;
    }

    public void setUnit(DistanceUnit value) {
        this.unit = value;
    }

    public void setFare(int cents) {
        this.fare = cents;
    }

    public void setTripCount(int count) {
        this.tripCount = count;
    }

    public void setDuration(long millis) {
        this.duration = millis;
    }

    public void setWaiting(int millis) {
        this.waiting = millis;
    }

    public void setRank(int value) { this.rank = value; }

    public void setPassengers(int value) { this.passengers = value; }
}
