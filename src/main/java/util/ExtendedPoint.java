package util;

/**
 * A point of Edwards25519 in extended coordinates (X, Y, Z, T), with x = X/Z, y = Y/Z and
 * x*y = T/Z. The coordinates are BigIntegers, read back with a cast.
 */
public final class ExtendedPoint {
    public final Object x;
    public final Object y;
    public final Object z;
    public final Object t;

    public ExtendedPoint(Object x, Object y, Object z, Object t) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.t = t;
    }
}
