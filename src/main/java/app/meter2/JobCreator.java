/*
 * Builds a placeholder job at the vehicle's last known position and hands it to a listener.
 * createJob refreshes location tracking and reads the last location. When the point is valid, it
 * asks the shared state for a maps lookup and uses the first result's formatted address. With no
 * result, a failed lookup or an invalid point, it uses a zone label or a generic string instead.
 * saveJob fills in the job details, one passenger and a fare quote of type 0 in the booking
 * extras, then calls the listener.
 */
package app.meter2;

import android.location.Location;

import app.geofence.ZoneRegion;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.dispatch.x.R;
import com.cyridor.driver.app.DriverApp;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResponse;
import com.cyridor.driver.app.geo.maps.data.MapsServiceResult;
import com.cyridor.geo.data.MapsProxyMeta;

import json.JsonException;
import json.JsonObject2;

import geo.GeoPoint;
import geo.GeoPoint2;
import model.Job;
import model.JobDetails;

import util.JsonMapper;

import maps.MapsCallback;

public class JobCreator {
    private final DriverApp app;
    final JobCreatedListener listener;
    int passengers=1;
    /**
     * Thirty minutes, 1800 seconds, used as the duration of both the job and its details.
     */
    int durationSeconds=30*60;

    public interface JobCreatedListener {
        void onCreated(Job job);
    }

    public JobCreator(DriverApp app, JobCreatedListener listener) {
        this.app=app;
        this.listener=listener;
    }

    public void createJob(){
        app.getLocationTracker().refresh();

        Location location = app.getLocationService().getLastLocation();
        // With no fix, a default GeoPoint is used, and its validity decides below whether a lookup
        // happens. Longitude goes first in this constructor.
        final GeoPoint point=location==null?new GeoPoint():new GeoPoint(location.getLongitude(),location.getLatitude());
        final String fallback;
        // address used when no lookup result is available: the zone, else a generic label
        ZoneRegion zr=app.getZoneCheckInManager().findZoneAt(new GeoPoint2(point));
        // For example, a zone with id 12 named North gives the text "12, North".
        if(zr!=null)fallback=Integer.toString(zr.id)+", "+zr.name;
        else fallback=app.getResources().getString(R.string.hailed);
        if(point.isValid()){
            final MapsProxyMeta meta = DriverApp.getMapsProxyMeta("job-creator-from", DriverApp.getInstance().getSessionManager().getSession().id);
            DriverApp.getSharedState().requestTiles(point.lat, point.lon, meta, new MapsCallback(){
                @Override
                public void onResult(MapsServiceResponse response) {
                    // The result path and the error path both end in saveJob, so a job is still
                    // created when the lookup finds nothing or fails.
                    if(response.results.size()>0) {
                        MapsServiceResult result = response.results.get(0);
                        saveJob(point, result.formatted_address);
                    }else{
                        saveJob(point, fallback);
                    }
                }
                @Override
                public void onError(int errorCode, int httpCode, String reason) {
                    saveJob(point, fallback);
                }
            });
        }else{
            saveJob(point, fallback);
        }
    }

    void saveJob(GeoPoint point, String fallback){
        try {
            Job current = new Job(-1, 0, durationSeconds, point);
            current.customer.name=app.getResources().getString(R.string.unknown);

            JobDetails ld = current.details;
            ld.location = point;
            ld.address = fallback;
            ld.radius = 1000;
            ld.duration = durationSeconds;

            JsonObject2 extras=new JsonObject2();
            extras.putInt("passengers", passengers);

            FareQuote fareQuote=new FareQuote();
            // Type 0 makes FareController.shouldShowFare skip its destination check for this job.
            fareQuote.type= 0;
            extras.putObject("fare", JsonMapper.toJson(fareQuote));
            current.getBooking().setExtras(extras);
            listener.onCreated(current);
        } catch (JsonException e) {
            e.printStackTrace();
        }
    }
}
