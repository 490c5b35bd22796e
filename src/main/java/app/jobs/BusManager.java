/*
 * Caches bus lines, line details, timetables, runs and bookings fetched through DispatchApi, with
 * every reply handled by the single responseHandler. Getters return what is cached at once and
 * start a request when it is missing, so callers first get null or placeholder data and the result
 * later through a BusListener event. Bookings are merged with line details and BusService data in
 * applyBookingLine, and each stored line detail or BusService refresh reapplies this to all
 * bookings. reset empties everything; JobController event 3 drops only the bookings.
 */
package app.jobs;

import com.cyridor.driver.app.DriverApp;

import java.util.ArrayList;
import java.util.HashMap;

import server.api.DispatchApi;
import bus.BookingLocation;
import bus.BusLineDetails;
import bus.Timetable;
import cache.TimedCache;
import commands.ApiCommand;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import model.ResultCodes;
import net.ResponseCallback;
import schedule.BusBookings;
import schedule.BusRuns;

public class BusManager implements BusService.RefreshListener, JobController.StateListener {
	public static class BusLine {
		public int lineId;
		public String lineNumber;
		public String lineName;
		public int lineType;
		
		public BusLine(int id, String num, String name, int type) {
			this.lineId = id;
			this.lineNumber = num;
			this.lineName = name;
			this.lineType = type;
		}
	}
	
	public interface BusListener {
		public static final int EVENT_RUNS = 1;
		public static final int EVENT_TIMETABLE = 2;
		public static final int EVENT_LINES = 3;
		public static final int EVENT_LINES_MERGED = 4;
		
		public void onUpdate(int eventType);
	}

	DispatchApi sender;
	SessionManager state;
	JobController dataSource;
	BusService busService;

	/**
	 * getLineDetails requests a line only while this cache reports it neither pending nor
	 * exhausted, and onError counts failed attempts here.
	 */
	TimedCache<Integer, BusLineDetails> lineCache = new TimedCache<>();
	TimedCache<Integer, Timetable> timetableCache = new TimedCache<>();
	/**
	 * Replaced with a new map by reset; parseLines adds or overwrites entries by line id.
	 */
	HashMap<Integer, BusLine> lines;
	/**
	 * Keyed by run id; getBookings stores an empty BusBookings before fetching, so repeated calls
	 * do not fetch again.
	 */
	HashMap<Integer, BusBookings> bookings = new HashMap<>();
	
	/**
	 * Holds the earliest time for the next runs request, not the time of the last one.
	 */
	long lastRefresh = 0L;

	BusRuns runs = null;

	ArrayList<BusListener> listeners = new ArrayList<>();

	
	public BusManager(DriverApp app) {
		this.sender = new DispatchApi(app.getNetworkManager());
		this.state = app.getSessionManager();
		this.busService = new BusService(app);
		this.busService.addListener(this);
		
		this.dataSource = app.getDriverManager();
		this.dataSource.addListener(this);
		
		// reset also creates the lines map that getRuns and parseLines use; busService must be set
		// before it because reset clears it.
		this.reset();
	}

	private void notifyListeners(int eventType) {
		// Iterates over a copy so a listener may add or remove listeners from inside onUpdate.
		for (BusListener listener : new ArrayList<>(this.listeners)) {
			listener.onUpdate(eventType);
		}
	}

	/**
	 * A missing field throws JsonException and stops the loop; lines put before it stay in the
	 * map.
	 */
	private void parseLines(JsonArray2 jarr) throws JsonException {

		for (int i = 0; i < jarr.length(); i++) {
			JsonObject2 li = jarr.getObject(i);

			BusLine line = new BusLine(
				li.getInt("id"),
				li.getString("num"),
				li.getString("name"),
				li.getInt("type")
			);

			this.lines.put(line.lineId, line);
		}
	}


	@Override
	public void onRefreshNeeded(int eventType) {
		this.refreshAll();
	}
	
	/**
	 * Returns cached details or null; on null with a session it sends at most one request at a
	 * time, and the result later arrives as EVENT_LINES.
	 */
	public BusLineDetails getLineDetails(Integer lineId) {
		BusLineDetails cacheEntry = this.lineCache.get(lineId);
		
		if (cacheEntry == null && this.state.hasSession()) {
			if (!this.lineCache.isPending(lineId) && !this.lineCache.isExhausted(lineId)) {
				this.lineCache.registerAttempt(lineId);
				this.sender.getBusLine(lineId, this.responseHandler, lineId);
			}
		}
		
		return cacheEntry;
	}
	
	public BusLine getBusLine(Integer lineId) {
		return this.lines.get(lineId);
	}
	
	public Timetable getTimetable(Integer lineId) {
		Timetable cacheEntry = this.timetableCache.get(lineId);
		
		if (cacheEntry == null && this.state.hasSession()) {
			if (!this.timetableCache.isPending(lineId) && !this.timetableCache.isExhausted(lineId)) {
				this.timetableCache.registerAttempt(lineId);
				this.sender.getBusTimetable(lineId, this.responseHandler, lineId);
			}
		}
		
		return cacheEntry;
	}

	public BusRuns getRuns() {
		long currentTs = System.currentTimeMillis();
		
		if (currentTs > this.lastRefresh && this.state.hasSession()) {
			// Example: a call at 100000 ms sets lastRefresh to 115000, so calls up to that moment
			// return the cached runs without a request.
			this.lastRefresh = currentTs + 15 * 1000; // 15 second refresh rate
			this.sender.getBusRuns(this.responseHandler, null);

			if (this.lines.isEmpty()) {
				// Lines are fetched only while none are known.
				this.sender.getBusLines(this.responseHandler, null);
			}
		}

		return this.runs;
	}
	
	/**
	 * The first call for a run returns an empty placeholder and sends the request; with no session
	 * an unknown run yields null.
	 */
	public BusBookings getBookings(Integer runId) {
		BusBookings cacheEntry = this.bookings.get(runId);
		
		if (cacheEntry == null && this.state.hasSession()) {
			cacheEntry = new BusBookings(runId);
			this.bookings.put(runId, cacheEntry);
			this.requestBookings(runId);
		}
		
		return cacheEntry;
	}
	
	/**
	 * Refetches only runs that already have an entry, and only when its timestamp is older than
	 * ts.
	 */
	public void refreshIfStale(int runId, long ts) {
		BusBookings booking = this.bookings.get(runId);
		if (booking != null && booking.timestamp < ts) {
			this.requestBookings(runId);
		}
	}
	
	public void requestBookings(Integer runId) {
		BusBookings booking = this.bookings.get(runId);
		
		if (booking != null && this.state.hasSession()) {
			// The run id is the callback data, which is how the reply finds its entry.
			this.sender.getBusBookings(booking.runId, booking.timestamp, this.responseHandler, runId);
		}
	}

	public void requestBookingsIfOld(Integer runId) {
		BusBookings booking = this.bookings.get(runId);

		// only refresh every three minutes
		if (booking != null && this.state.hasSession()) {
			// Example: at server time 1000000 the threshold is 820000, so a booking stamped 800000
			// is refetched and one stamped 900000 is not.
			if (booking.timestamp < SessionManager.currentServerTime() - 3 * 60 * 1000) {
				this.sender.getBusBookings(booking.runId, booking.timestamp, this.responseHandler, runId);
			}
		}
	}

	public void reset() {
		this.lines = new HashMap<>();
		this.lineCache.clear();
		this.timetableCache.clear();
		this.bookings.clear();
		this.busService.clear();
	}

	@Override
	public void onUpdate(int eventId, Object data) {
		// Event 3 drops all bookings; the next getBookings recreates them and fetches again.
		if (eventId == 3) {
			bookings.clear();
		}
	}

	protected void storeLineDetails(JsonObject2 line) {
		BusLineDetails result = new BusLineDetails(line);
		this.lineCache.put(result.id, result);
		this.refreshAll();
	}
	
	public void addListener(BusListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Bookings whose pickup stopId is 0 are skipped; a missing line detail starts a fetch, and its
	 * arrival reapplies through storeLineDetails and refreshAll.
	 */
	protected void applyBookingLine(BusBookings booking) {
		BookingLocation pickup = booking.pickup;
		
		if (pickup.stopId != 0) {
			BusLineDetails details = this.getLineDetails(pickup.lineId);
			
			if (details != null) {
				booking.applyLineDetails(details);
				booking.applyService(this.busService);
			}
		}
	}
	
	void refreshAll() {
		for (BusBookings booking : this.bookings.values()) {
			this.applyBookingLine(booking);
		}
		
		this.notifyListeners(BusListener.EVENT_LINES_MERGED);
	}
	
	public void removeListener(BusListener listener) {
		this.listeners.remove(listener);
	}
	
	// this gets multiplexed
    ResponseCallback responseHandler = new ResponseCallback() {
		
		// The data argument is the line id for line and timetable requests and the run id for
		// booking requests.
		@Override
		public void onResponse(String r, Object data, JsonObject2 response) {
			
			try {
				switch (ApiCommand.fromName(r)) {
				case GET_BUSLINES:
					parseLines(response.getArray("lines"));
					notifyListeners(BusListener.EVENT_LINES);
					break;
				case GET_BUSLINE: {
					// storeLineDetails already notifies EVENT_LINES_MERGED, so listeners get that
					// event before EVENT_LINES.
					storeLineDetails(response.getObject("line"));
					notifyListeners(BusListener.EVENT_LINES);
					break;
				}
				case GET_BUSTIMETABLE:
					Timetable line = new Timetable();
					line.parse(response.getObject("timetable"));
					// Keyed by the line id parsed from the reply, not by the request's data.
					timetableCache.put(line.lineId, line);
					notifyListeners(BusListener.EVENT_TIMETABLE);
					break;
				case GET_BUSRUNS:
					runs = new BusRuns(response);
					notifyListeners(BusListener.EVENT_RUNS);
					break;
				case GET_BUSBOOKINGS:
					Integer lineId = (Integer) data;
					BusBookings booking = bookings.get(lineId);

					// The entry may have been dropped by reset or event 3 while the request was
					// out; listeners still hear EVENT_RUNS.
					if (booking != null) {
						booking.parse(response);
						applyBookingLine(booking);
					}

					notifyListeners(BusListener.EVENT_RUNS);
					break;
				}
			} catch (JsonException e) {
				e.printStackTrace();
			}
		
		}

		@Override
		public int onError(String r, Object data, int statusCode) {

			if (!state.hasSession())
				return statusCode;

			switch (ApiCommand.fromName(r)) {

			case GET_BUSLINES:
				if (ResultCodes.isRetryable(statusCode)) {
					sender.getBusLines(responseHandler, null);
				}
				break;

			case GET_BUSLINE:
				if (data != null && data instanceof Integer) {
					Integer lineId = (Integer) data;
					// Only non-retryable failures count as attempts; a retryable failure is resent
					// without adding one.
					if (!ResultCodes.isRetryable(statusCode)) {
						lineCache.registerAttempt(lineId);
					}

					if (!lineCache.isExhausted(lineId)) {
						// retry
						sender.getBusLine(lineId, responseHandler, lineId);
					}
				}
				break;

			case GET_BUSTIMETABLE:
				if (data != null && data instanceof Integer) {
					Integer lineId = (Integer) data;
					if (!ResultCodes.isRetryable(statusCode)) {
						timetableCache.registerAttempt(lineId);
					}

					if (!timetableCache.isExhausted(lineId)) {
						// retry
						sender.getBusTimetable(lineId, responseHandler, lineId);
					}
				}
				break;

			case GET_BUSRUNS:
				if (ResultCodes.isRetryable(statusCode)) {
					sender.getBusRuns(responseHandler, null);
				}
				break;
				
			case GET_BUSBOOKINGS:
				if (ResultCodes.isRetryable(statusCode)) {
					// requestBookings resends only while the run still has an entry and a session
					// exists.
					Integer runId = (Integer) data;
					requestBookings(runId);
				}
				break;
			}

			return statusCode;
		}
	};
    
}
