package model;

import geo.GeoPoint;
import json.JsonException;
import json.JsonObject2;

/**
 * A dispatch job as the server's job queue carries it: its id and details (route, category,
 * price). The record it was read from is kept, so a copy or a re-send carries every field.
 */
public class Job {
    public long id;
    public JobDetails details = new JobDetails();
    private JsonObject2 data = new JsonObject2();
    /** The client riding; customer and clientInfo name the same one. */
    public final Client passenger = new Client();
    public final Client customer = passenger;
    public final Client clientInfo = passenger;
    /** The job's status code (2 assigned, 3 picked up, 64 finished). */
    public final Status status = new Status();
    public final Times times = new Times();
    public final Times timing = times;
    public final Route route = new Route();
    public final Booking booking = new Booking();
    public final Info info = new Info();
    public final Place location = new Place();
    public final AccountInfo account = new AccountInfo();
    public final Fare fare = new Fare();
    public final Waiting waiting = new Waiting();
    private final Options options = new Options();
    public long pickupTime;
    public long bookedTime;
    /** The meter's grace time (ms) before waiting is charged. */
    public long meterParams;

    /** What a booking asks for beside its route: the driver's info text and its data (passengers, bags), kept in the extras. */
    public class Options {
        public String info = "";

        public JsonObject2 getData() {
            return extras;
        }

        public void setData(JsonObject2 data) {
            extras.merge(data);
        }
    }

    public Options getOptions() {
        return options;
    }

    public static class Client {
        public String name = "";
        public String phone = "";
        public long accountId;
        public String accountNumber = "";
    }

    public static class Status {
        public int code;
        /** The step reached: 1 call-out, 2 waiting, 3 passenger on board. */
        public int stage;
    }

    /** Times of the job's steps, ms of server time (0 when not reached). */
    public static class Times {
        public long startedTime;
        public long pickedUpTime;
        public long dropOffTime;
        public long finishTime;
        public long finished;
        public long closedTime;
        public long cancelledAt;
        public long arrived;
        public long arrivedTime;
        public long pickedUp;
        public long pobTime;
    }

    /** Where the job goes: pickup and destination texts and points. */
    public static class Route {
        public String fromText = "";
        public String toText = "";
        public String pickUpAddress = "";
        public String destinationAddress = "";
        public GeoPoint destination = new GeoPoint();
        public GeoPoint toLocation = destination;
        public GeoPoint pickup;
        public GeoPoint dropoff;
        /** Pickup and destination (the details' points), and the route line: latitude, longitude pairs in millionths of a degree. */
        public GeoPoint from = new GeoPoint();
        public GeoPoint to = destination;
        public final java.util.List<Integer> points = new java.util.ArrayList<>();
    }

    /** How the job was booked: payment type (-1 none, 0 cash, 10 account), its extras and quote. */
    public class Booking {
        public int paymentType = -1;
        public int type = -1;

        public JsonObject2 getExtras() {
            return extras;
        }

        public JsonObject2 getQuote() {
            return extras.optObject("quote");
        }

        public JsonObject2 getFare() {
            return extras.optObject("fare");
        }

        public void setExtras(JsonObject2 extras) {
            Job.this.extras = extras;
        }
    }

    public static class Info {
        public String text = "";
        /** The dispatch point the job belongs to (0 none). */
        public int dpIdx;
    }

    public static class Place {
        public String name = "";
    }

    public static class Fare {
        public long total;
        /** Offer status (2 answered), when the offer expires (server ms), the pickup ETA and the paying account. */
        public int status;
        public long expiresAt;
        public long etaMillis;
        public long accountId;
    }

    public static class Waiting {
        public long start;
        public long end;
    }

    private JsonObject2 extras = new JsonObject2();

    public Job() {
    }

    public Job(JsonObject2 json) {
        data = json;
        id = json.optLong("id", 0);
        JsonObject2 d = json.optObject("details");
        details = d != null ? new JobDetails(d) : new JobDetails();
        status.code = json.optInt("status", 0);
        JsonObject2 c = json.optObject("passenger");
        if (c != null) {
            passenger.name = c.optString("name", "");
            passenger.phone = c.optString("phone", "");
            passenger.accountId = c.optLong("account_id", 0);
            passenger.accountNumber = c.optString("account_number", "");
        }
        JsonObject2 t = json.optObject("times");
        if (t != null) {
            times.startedTime = t.optLong("started", 0);
            times.pickedUpTime = t.optLong("picked_up", 0);
            times.dropOffTime = t.optLong("dropped_off", 0);
            times.finishTime = times.finished = t.optLong("finished", 0);
            times.closedTime = t.optLong("closed", 0);
            times.cancelledAt = t.optLong("cancelled", 0);
            times.arrived = times.arrivedTime = t.optLong("arrived", 0);
            times.pickedUp = times.pobTime = times.pickedUpTime;
        }
        route.fromText = route.pickUpAddress = details.fromName;
        route.toText = route.destinationAddress = details.toName;
        route.destination.lat = details.to.lat;
        route.destination.lon = details.to.lon;
        route.pickup = details.from.isValid() ? details.from : null;
        route.dropoff = details.to.isValid() ? details.to : null;
        route.from = details.from;
        route.to = details.to;
        state.stage = json.optInt("stage", 0);
        dispatchState.code = json.optInt("dispatch_state", 0);
        statusInfo.flags = json.optInt("flags", 0);
        scheduledAt = scheduledTime = json.optLong("scheduled", 0);
        createdAt = createdTime = json.optLong("created", 0);
        address.name = details.fromName;
        address.coords = details.from;
        JsonObject2 o = json.optObject("origin");
        if (o != null) {
            origin.type = o.optInt("type", 0);
            origin.requestedTime = o.optLong("requested", 0);
            origin.creatorId = o.optInt("creator_id", 0);
            origin.accountId = o.optLong("account_id", 0);
        }
        JsonObject2 f = json.optObject("fare");
        if (f != null) {
            fare.status = f.optInt("status", 0);
            fare.expiresAt = f.optLong("expires", 0);
            fare.etaMillis = f.optLong("eta", 0) * 1000;
            fare.accountId = f.optLong("account_id", 0);
        }
        extra.readJson(json.optObject("client"));
        booking.paymentType = booking.type = json.optInt("payment_type", -1);
        JsonObject2 e = json.optObject("extras");
        if (e != null) extras = e;
        info.text = options.info = json.optString("info", "");
        info.dpIdx = json.optInt("dp_idx", 0);
        fare.total = json.optLong("fare_total", 0);
        pickupTime = json.optLong("pickup_time", 0);
        bookedTime = json.optLong("booked_time", 0);
    }

    /** A job made on the device (street job): id, category, estimated duration (s) and pickup. */
    public Job(long id, int categoryId, int duration, GeoPoint pickup) {
        this.id = id;
        details.categoryId = categoryId;
        details.duration = duration;
        details.from = pickup;
    }

    public Booking getBooking() {
        return booking;
    }

    public Booking getPayment() {
        return booking;
    }

    public Booking getPaymentInfo() {
        return booking;
    }

    public JsonObject2 getExtras() {
        return extras;
    }

    public Info getInfo() {
        return info;
    }

    /** Assigned to this driver and not yet finished. */
    public boolean isActive() {
        return status.code >= 2 && status.code < 64;
    }

    /** The job's price and currency. */
    public JobDetails getPricing() {
        return details;
    }

    public boolean isStarted() {
        return status.code >= 3 && status.code < 64;
    }

    /** Charged by the meter rather than at a flat (quoted) price. */
    public boolean isMetered() {
        JsonObject2 quote = extras.optObject("fare");
        return quote == null || quote.optInt("type", 0) == 0;
    }

    /** The job as the server's active-job update takes it. */
    public JsonObject2 toActiveJob() throws JsonException {
        return toJsonObject();
    }

    public static Job create() {
        return new Job();
    }

    /** A copy of the job's record with the current id and details. */
    public JsonObject2 copyData() {
        return new JsonObject2(toJsonObject().toString());
    }

    public JsonObject2 toJsonObject() {
        return new JsonObject2(data.toString()).put("id", id).put("details", details.toJson()).put("status", status.code)
                .put("passenger", new JsonObject2().put("name", passenger.name).put("phone", passenger.phone).put("account_id", passenger.accountId).put("account_number", passenger.accountNumber))
                .put("payment_type", booking.paymentType).put("extras", extras)
                .put("info", options.info).put("pickup_time", pickupTime);
    }

    public JsonObject2 toJson() {
        return toJsonObject();
    }

    // Members the job backbone (JobController, JobManager, offers, auto states) reads.
    /** The job's state: the same code as status, and the step reached. */
    public final Status state = status;
    /** 2 when dispatch took the job back. */
    public final Status dispatchState = new Status();
    public final StatusInfo statusInfo = new StatusInfo();
    public final Origin origin = new Origin();
    public final Address address = new Address();
    /** The client as a job offer carries it. */
    public final ActiveJob.ClientInfo2 extra = new ActiveJob.ClientInfo2();
    public long scheduledAt;
    public long scheduledTime;
    public long createdAt;
    public long createdTime;
    public String note = "";

    public static class StatusInfo {
        /** Bit 32: the job is only offered, not assigned. */
        public int flags;
    }

    /** Who made the job: source type, when it was requested, the creating user and the account. */
    public static class Origin {
        public int type;
        public long requestedTime;
        public int creatorId;
        public long accountId;
    }

    /** The pickup address: name and point. */
    public static class Address {
        public String name = "";
        public GeoPoint coords = new GeoPoint();
    }

    public boolean hasFlag(int flag) {
        return (statusInfo.flags & flag) == flag;
    }

    /** Assigned to this vehicle (not only offered) and not finished. */
    public boolean isAssigned() {
        return !hasFlag(32) && status.code >= 0 && status.code < 64;
    }

    /** Only offered: the driver has not taken it yet. */
    public boolean isPending() {
        return hasFlag(32);
    }

    public boolean isValid() {
        return id > 0;
    }

    public Status getStatus() {
        return status;
    }

    public JobDetails getDetails() {
        return details;
    }

    /** The job's record as the server sent it. */
    public JsonObject2 getJson() {
        return data;
    }

    public Job getActiveJob() {
        return this;
    }

    /** Takes a newer copy's values (the job store keeps one instance per id). */
    public void merge(Job other) {
        load(other.toJsonObject());
    }

    public void load(JsonObject2 json) {
        Job read = new Job(json);
        data = read.data;
        id = read.id;
        bookedTime = read.bookedTime;
        route.fromText = route.pickUpAddress = read.route.pickUpAddress;
        route.toText = route.destinationAddress = read.route.destinationAddress;
        route.destination.lat = read.route.destination.lat;
        route.destination.lon = read.route.destination.lon;
        details = read.details;
        route.from = details.from;
        route.to = details.to;
        status.code = read.status.code;
        status.stage = read.status.stage;
        dispatchState.code = read.dispatchState.code;
        statusInfo.flags = read.statusInfo.flags;
        passenger.name = read.passenger.name;
        passenger.phone = read.passenger.phone;
        passenger.accountId = read.passenger.accountId;
        passenger.accountNumber = read.passenger.accountNumber;
        times.startedTime = read.times.startedTime;
        times.pickedUpTime = times.pickedUp = times.pobTime = read.times.pickedUpTime;
        times.arrived = times.arrivedTime = read.times.arrived;
        times.dropOffTime = read.times.dropOffTime;
        times.finishTime = times.finished = read.times.finishTime;
        times.closedTime = read.times.closedTime;
        times.cancelledAt = read.times.cancelledAt;
        route.pickup = read.route.pickup;
        route.dropoff = read.route.dropoff;
        fare.status = read.fare.status;
        fare.etaMillis = read.fare.etaMillis;
        fare.accountId = read.fare.accountId;
        origin.type = read.origin.type;
        origin.requestedTime = read.origin.requestedTime;
        origin.creatorId = read.origin.creatorId;
        origin.accountId = read.origin.accountId;
        fare.expiresAt = read.fare.expiresAt;
        fare.total = read.fare.total;
        scheduledAt = scheduledTime = read.scheduledAt;
        createdAt = createdTime = read.createdAt;
        address.name = read.address.name;
        address.coords = read.address.coords;
        booking.paymentType = booking.type = read.booking.paymentType;
        extras = read.extras;
        info.text = options.info = read.info.text;
        info.dpIdx = read.info.dpIdx;
        pickupTime = read.pickupTime;
    }
}
