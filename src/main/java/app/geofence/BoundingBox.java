/*
 * Axis-aligned rectangle held as min and max corner vertices. Both contains and intersects count
 * points and boxes on an edge as inside, and setBounds builds the max corner by adding width and
 * height to the given origin.
 */
package app.geofence;

public class BoundingBox {
    public Vertex min;
    public Vertex max;

    public BoundingBox() {

    }

    public boolean contains(Vertex v_) {
        return (v_.y >= this.min.y && v_.x >= this.min.x && v_.y <= this.max.y && v_.x <= this.max.x);
    }

    public boolean intersects(BoundingBox box_) {
        // Boxes that only touch along an edge or at a corner count as intersecting.
        return !(this.max.x < box_.min.x || this.min.x > box_.max.x || this.max.y < box_.min.y || this.min.y > box_.max.y);
    }

    public void setBounds(double x_, double y_, double width_, double height_) {
        this.min = new Vertex(x_, y_);
        this.max = new Vertex(x_ + width_, y_ + height_);
    }

    public void setCorners(Vertex min_, Vertex max_) {
        this.min = min_;
        this.max = max_;
    }

    public BoundingBox(Vertex min_, Vertex max_) {
        super();
        this.setCorners(min_, max_);
    }
}
