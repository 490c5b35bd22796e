package zones;

import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.List;

import app.geofence.ZoneRegion;
import geo.GeoPoint2;
import model.User;
import model.Job;
import reservation.Reservation;
import app.jobs.SessionManager;

/**
 * Looks ahead at the company's booked jobs for a zone reservation: how many start in the
 * reservation's zone before a time (by seats: passengers in the booking's extras; wheelchairs),
 * whether the reservation still holds then (reserved) or jobs wait there for the driver
 * (qualified), and how long until the first of them.
 */
public class JobScheduler {
    private final User driver;
    private final List<Job> jobs;

    public JobScheduler(User driver, List<Job> jobs) {
        this.driver = driver;
        this.jobs = jobs != null ? jobs : new ArrayList<Job>();
    }

    private static long startOf(Job job) {
        return job.scheduledAt != 0 ? job.scheduledAt : job.pickupTime;
    }

    /** The jobs starting in the reservation's zone no later than until. */
    private List<Job> upcoming(Reservation reservation, long until) {
        List<Job> found = new ArrayList<>();
        if (reservation == null || reservation.isDeleted()) {
            return found;
        }
        for (Job job : jobs) {
            long start = startOf(job);
            if (start == 0 || start > until) continue;
            ZoneRegion zone = DriverApp.getInstance().getZoneCheckInManager().findZoneAt(new GeoPoint2(job.details.from));
            if (zone != null && zone.id == reservation.zoneId()) {
                found.add(job);
            }
        }
        return found;
    }

    /** Jobs for minSeats..maxSeats passengers (-1: no bound). */
    public int countJobs(Reservation reservation, int minSeats, int maxSeats, long until) {
        int count = 0;
        for (Job job : upcoming(reservation, until)) {
            int seats = job.getExtras().optInt("passengers", 1);
            if ((minSeats < 0 || seats >= minSeats) && (maxSeats < 0 || seats <= maxSeats)) {
                count++;
            }
        }
        return count;
    }

    public int countWheelchairJobs(Reservation reservation, long until) {
        int count = 0;
        for (Job job : upcoming(reservation, until)) {
            if (job.getExtras().optInt("wheelchairs", 0) > 0) {
                count++;
            }
        }
        return count;
    }

    public boolean isReserved(Reservation reservation, long until) {
        return reservation != null && !reservation.isDeleted() && reservation.isActiveAt(until);
    }

    public boolean isQualified(Reservation reservation, long until) {
        return !upcoming(reservation, until).isEmpty();
    }

    /** Milliseconds until the first upcoming job starts (0 or less: now); until when there is none. */
    public long getTimeUntilAvailable(Reservation reservation, long until) {
        long first = Long.MAX_VALUE;
        for (Job job : upcoming(reservation, until)) {
            first = Math.min(first, startOf(job));
        }
        return first == Long.MAX_VALUE ? until : first - SessionManager.currentServerTime();
    }
}
