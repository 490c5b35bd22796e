/*
 * Holds a polygon read from a flat JSON array of alternating x and y numbers, each divided by
 * GeoPoint2.coordinateScale. loadBoundary is the entry point: it fills the vertex array, then
 * computeBounds and computeArea refresh the cached bounding box, area and centroid that the
 * getters return. containsPoint first rejects points outside the cached box, then runs an even-odd
 * crossing test over the edges, so loadBoundary must run before any point test.
 */
package app.geofence;

import json.JsonArray2;
import json.JsonException;

import geo.GeoPoint2;

public class Geofence {

    private Vertex[] vertices = new Vertex[]{};
    double area = 0;
    /**
     * The corners stay null until computeBounds runs, which is why loadBoundary must come before
     * containsPoint.
     */
    BoundingBox bounds = new BoundingBox();
    Vertex centroid = new Vertex();

    public Geofence() {

    }

    /**
     * With no vertices, min stays above max, so the box contains no point and containsPoint
     * returns false at once.
     */
    private void computeBounds() {
        // start with an inverted box outside the valid coordinate range
        this.bounds.min = new Vertex(200, 90);
        this.bounds.max = new Vertex(-200, -90);
        Vertex v;
        for (int k = 0; k < this.vertices.length; ++k) {
            v = this.vertices[k];
            this.bounds.min.x = v.x < this.bounds.min.x ? v.x : this.bounds.min.x;
            this.bounds.min.y = v.y < this.bounds.min.y ? v.y : this.bounds.min.y;
            this.bounds.max.x = v.x > this.bounds.max.x ? v.x : this.bounds.max.x;
            this.bounds.max.y = v.y > this.bounds.max.y ? v.y : this.bounds.max.y;
        }
    }

    /**
     * Area is the absolute shoelace sum over every edge, including the closing edge from the last
     * vertex back to the first. For example, the unit square (0,0),(1,0),(1,1),(0,1) sums to 2,
     * giving 1. Fewer than three vertices gives 0. The centroid is the plain mean of the vertices,
     * not an area-weighted centroid.
     */
    public double computeArea() {
        int k;
        this.area = 0;
        if (vertices.length > 2) {
            int n = vertices.length - 1;

            // shoelace formula
            for (k = 0; k < n; ++k) {
                this.area += this.vertices[k].x * this.vertices[k + 1].y - this.vertices[k + 1].x * this.vertices[k].y;
            }
            this.area += this.vertices[n].x * this.vertices[0].y - this.vertices[0].x * this.vertices[n].y;
            this.area /= 2.0;
            if (this.area < 0) {
                this.area *= -1;
            }
        }

        // Starts from the origin each call, so an empty fence reports a centroid of (0,0).
        this.centroid = new Vertex(0, 0);
        if (this.vertices.length > 0) {

            for (k = 0; k < this.vertices.length; ++k) {
                this.centroid.x += this.vertices[k].x;
                this.centroid.y += this.vertices[k].y;
            }
            this.centroid.x /= this.vertices.length;
            this.centroid.y /= this.vertices.length;
        }

        return this.area;
    }

    public boolean containsPoint(Vertex p_) {
        if (!this.bounds.contains(p_)) {
            return false;
        }
        // ray casting: count edge crossings to the left of the point
        double a = p_.x;
        double b = p_.y;
        int len = this.vertices.length;
        int i = 0;
        int j = len - 1;
        boolean c = false;
        while (i < len) {
            // An edge counts when it straddles the horizontal line through the point and its
            // crossing x lies strictly left of the point. One end must be strictly below and the
            // other at or above, so a vertex exactly on the line is counted once. A straddling
            // edge always has distinct y values, so the division never divides by zero.
            if ((this.vertices[i].y < b && this.vertices[j].y >= b || this.vertices[j].y < b && this.vertices[i].y >= b) && (this.vertices[i].x <= a || this.vertices[j].x <= a) && this.vertices[i].x + (b - this.vertices[i].y) / (this.vertices[j].y - this.vertices[i].y) * (this.vertices[j].x - this.vertices[i].x) < a) {
                c = !c;
            }
            // j trails i, so each pass tests edge (j,i), starting with the closing edge from the
            // last vertex to the first.
            j = i++;
        }
        return c;

    }

    public void loadBoundary(JsonArray2 array) {
        if (array != null) {
            try {
                // Integer division drops a trailing unpaired number when the array length is odd.
                this.vertices = new Vertex[array.length() / 2];

                for (int k = 0; k < this.vertices.length; ++k) {
                    Vertex v = new Vertex(array.getDouble(k * 2) / GeoPoint2.coordinateScale, array.getDouble(k * 2 + 1) / GeoPoint2.coordinateScale);
                    this.vertices[k] = v;
                }
                computeBounds();
                computeArea();
                return;
            } catch (JsonException e) {
                final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(getClass());
                logger.error("JSONException: " + e.toString());
            }
        }

        // Null input or a parse error leaves the fence with no vertices and an empty bounds box;
        // area and centroid are not recomputed here.
        this.vertices = new Vertex[]{};
        computeBounds();
    }

    public double getArea() {
        return this.area;
    }

    public BoundingBox getBounds() {
        return this.bounds;
    }

    public Vertex getCentroid() {
        return this.centroid;
    }

    /**
     * Returns the internal array itself. Editing it does not update the cached bounds, area or
     * centroid.
     */
    public final Vertex[] getVertices() {
        return this.vertices;
    }
}
