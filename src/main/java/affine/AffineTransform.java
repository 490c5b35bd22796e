package affine;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * A 2D affine transform, stored as the matrix
 * <pre>
 *      [ scaleX  shearX  translateX ]
 *      [ shearY  scaleY  translateY ]
 *      [   0       0         1      ]
 * </pre>
 * A point (x, y) is mapped to
 * (scaleX * x + shearX * y + translateX, shearY * x + scaleY * y + translateY).
 */
public class AffineTransform implements Cloneable, Serializable {

    /**
     * Value of {@link #type} for a transform that only translates.
     */
    static final int TYPE_TRANSLATION = 1;

    /**
     * The rate of change of the X coordinate along the X axis in the destination space with respect to the source space.
     */
    double scaleX;

    /**
     * The rate of change of the Y coordinate along the Y axis in the destination space with respect to the source space.
     */
    double scaleY;

    /**
     * The rate of change of the X coordinate along the Y axis in the destination space with respect to the source space,
     *  also known as the X axis shear.
     */
    double shearX;

    /**
     * The rate of change of the Y coordinate along the X axis in the destination space with respect to the source space,
     *  also known as the Y axis shear.
     */
    double shearY;

    /**
     * The X coordinate translation component in the destination space.
     */

    double translateX;

    /**
     * The Y coordinate translation component in the destination space.
     */
    double translateY;

    // 0 for the identity, TYPE_TRANSLATION for a pure translation, -1 when not known.
    transient int type;

    /**
     * Constructs an identity transform.
     */
    public AffineTransform() {
        // Identity; type 0 is also what setTranslation(0, 0) sets, so both ways of getting an
        // identity agree.
        type = 0;
        scaleY = 1.0;
        scaleX = 1.0;
        translateY = 0.0;
        translateX = 0.0;
        shearX = 0.0;
        shearY = 0.0;
    }

    /**
     * Returns a new transform that translates by (<code>x</code>,&nbsp;<code>y</code>).
     */
    public static AffineTransform translation(double x, double y) {
        // Starts as identity; setTranslation then sets all six elements and type.
        AffineTransform T = new AffineTransform();
        T.setTranslation(x, y);
        return T;
    }

    /**
     * Copies the matrix into <code>matrix</code> as
     * { scaleX, shearY, shearX, scaleY } followed by
     * { translateX, translateY } when the array has room for them.
     */

    public void getMatrix(double[] matrix) {
        // Column order: first column (scaleX, shearY), then second column (shearX, scaleY). The
        // array needs at least 4 slots; indices 4 and 5 get the translation only when it is longer
        // than 5.
        matrix[0] = scaleX;
        matrix[1] = shearY;
        matrix[2] = shearX;
        matrix[3] = scaleY;
        if (matrix.length > 5) {
            matrix[4] = translateX;
            matrix[5] = translateY;
        }
    }


    /**
     * Creates a new object of the same class and with the
     * same contents as this object.
     * @return     a clone of this instance.
     */
    @Override
    public Object clone() {
        try {
            // A shallow copy is enough because every field is a primitive. The transient type is
            // copied too, since clone is not serialization.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // this should never happen, since we are Cloneable
            throw new InternalError();
        }
    }


    /**
     * Sets this transform to a translation transformation with
     * translation amounts (<code>tx</code>,&nbsp;<code>ty</code>).
     * @param tx the distance by which coordinates are translated in the X axis direction
     * @param ty the distance by which coordinates are translated in the Y axis direction
     */
    public void setTranslation(double tx, double ty) {
        scaleX = 1;
        scaleY = 1;
        shearY = 0;
        shearX = 0;
        this.translateX = tx;
        this.translateY = ty;
        // Exact comparison, and -0.0 == 0.0 holds, so a zero translation of either sign gives type
        // 0.
        if (tx == 0.0 && ty == 0.0) {
            type = 0 ;
        } else {
            type = TYPE_TRANSLATION;
        }
    }


    /**
     * Transforms the point <code>ptSrc</code> and stores the result in <code>ptDst</code>.
     * @return     <code>ptDst</code>
     */
    public PointF transform(PointF ptSrc, PointF ptDst) {
        // Both source coordinates are read before ptDst is written, so ptSrc and ptDst may be the
        // same object. The math runs in double and is narrowed to float once at the end.
        float x = ptSrc.x;
        float y = ptSrc.y;
        ptDst.set((float) (x * scaleX + y * shearX + translateX), (float) (x * shearY + y * scaleY + translateY));
        return ptDst;
    }


    /**
     * Compares only the six matrix elements. type is left out because equal matrices can have
     * different types, for example 0 and -1 for an identity built by the float constructor. A NaN
     * element makes a transform unequal to any other one, though obj == this still returns true.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AffineTransform)) {
            return false;
        }

        AffineTransform other = (AffineTransform) obj;
        return ((scaleX == other.scaleX) &&
                (shearX == other.shearX &&
                translateX == other.translateX) &&
                (shearY == other.shearY) &&
                (scaleY == other.scaleY) &&
                (translateY == other.translateY));

    }

    /**
     * Hashes the six matrix elements consistently with {@link #equals(Object)}; adding 0.0 maps
     * -0.0 to 0.0, since equals treats them as equal.
     */
    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(scaleX + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(shearX + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(translateX + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(shearY + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(scaleY + 0.0);
        bits = bits * 31 + Double.doubleToLongBits(translateY + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    /**
     * Converts this <code>AffineTransform</code> object to a
     * <code>String</code> representation.
     *
     * @return     a <code>String</code> that is a
     *             representation of this <code>AffineTransform</code>.
     */
    @Override
    public String toString() {
        // An identity prints as "affine.AffineTransform[[1.0, 0.0, 0.0], [0.0, 1.0, 0.0]]", row by
        // row.
        return (getClass().getName()
                + "[["+scaleX+", "+shearX+", "+translateX+"]"
                + ", ["+shearY+", "+scaleY+", "+translateY+"]]");
    }

    /**
     * Creates a transform from the given matrix elements.
     * @param scaleX
     * @param shearY
     * @param shearX
     * @param scaleY
     * @param translateX
     * @param translateY
     */

    public AffineTransform(float scaleX, float shearY, float shearX, float scaleY,
                                                       float translateX, float translateY) {
        // The parameter order matches getMatrix. The float values are widened to double.
        this.scaleX = scaleX;
        this.shearY = shearY;
        this.shearX = shearX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
        // Marked unknown even when the values form an identity or a pure translation.
        this.type = -1;
    }

}
