/*
 * Records a route as two compact strings. Each accepted point appends signed coordinate deltas to
 * one buffer and an unsigned time delta to the other, both through PolylineEncoder. A point is
 * kept only when it is both farther and later than the thresholds from the last kept point. reset
 * starts again from (0,0) at time 0.
 */
package workshift.trace;

import com.cyridor.common.data.workshift.TraceData;

import geo.GeoPoint;

import encoding.PolylineEncoder;

import geo.GeoUtils;

public class RouteTraceRecorder {


    private StringBuffer ptsBuffer;
    private StringBuffer tdltBuffer;
    private GeoPoint lastPoint;
    private int lastLatQ;
    private int lastLonQ;
    int lastTime;


    public RouteTraceRecorder() {
        reset();
    }


    public void addPoint(GeoPoint point, int time) {

        double d = GeoUtils.distance(point, lastPoint);

        int td = time - lastTime;

        // Both thresholds must pass. A rejected point is dropped and does not move the reference,
        // so later points are measured from the last kept one.
        if (d > 50 && td > 5) {
            // Coordinates are quantized to one tenth of the coordinate unit, truncated toward zero;
            // deltas are taken between quantized values.
            int latQ = (int) (point.lat * 1e6) / 10;
            // For example, a latitude of 12.3456789 gives 12345678 / 10 = 1234567. The first kept
            // point's delta is its whole quantized value, because lastLatQ starts at 0.
            int lati = latQ - lastLatQ;
            PolylineEncoder.encodeSigned( lati, ptsBuffer );
            int lonQ = (int) (point.lon * 1e6) / 10;
            int loni = lonQ - lastLonQ;
            PolylineEncoder.encodeSigned( loni, ptsBuffer );
            lastLatQ = latQ;
            lastLonQ = lonQ;

            PolylineEncoder.encodeUnsigned(td, tdltBuffer);
            lastPoint = point;
            lastTime = time;
        }

    }

    /**
     * Does not clear the buffers, so call reset to begin a new segment.
     */
    public TraceData.RouteSegment toSegment() {
        TraceData.RouteSegment segment = new TraceData.RouteSegment();

        segment.pts = ptsBuffer.toString();
        segment.tdlt = tdltBuffer.toString();
        return segment;
    }


    public void reset() {

        ptsBuffer = new StringBuffer();
        tdltBuffer = new StringBuffer();
        lastPoint = new GeoPoint(0,0);
        lastLatQ = 0;
        lastLonQ = 0;
        lastTime = 0;

    }
}
