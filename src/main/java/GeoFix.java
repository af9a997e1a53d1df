// ---------------------------------------------------------------------------
// GeoFix stores a simplified snapshot of latitude or longitude
// ---------------------------------------------------------------------------
public final class GeoFix {
    /**
     * Angle parts are stored as magnitudes. The hemisphere sign lives in positive, which
     * CompassView applies to radians.
     */
    public double decimalDegrees, radians, seconds;
    public short degrees, minutes;
    public boolean positive = true;

    /**
     * Copies all six fields by value, so the two fixes stay independent afterwards.
     */
    public final void copyFrom(GeoFix aGeo) {
        decimalDegrees = aGeo.decimalDegrees;
        degrees = aGeo.degrees;
        minutes = aGeo.minutes;
        seconds = aGeo.seconds;
        radians = aGeo.radians;
        positive = aGeo.positive;
    }
}
