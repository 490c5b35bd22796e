/*
 * Mutable pair of double coordinates; the no-argument constructor leaves both at zero.
 */
package app.geofence;

public class Vertex {
    public double x;
    public double y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vertex() {

    }
}
