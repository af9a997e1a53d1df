// ---------------------------------------------------------------------------
// GeoFix stores a simplified snapshot of latitude or longitude
// ---------------------------------------------------------------------------
public final class GeoFix {
    public double timestamp, distance, minutes;
    public short degrees, altitude;
    public boolean positive = true;

    public final void copyFrom(GeoFix aGeo) {
        timestamp = aGeo.timestamp;
        degrees = aGeo.degrees;
        altitude = aGeo.altitude;
        minutes = aGeo.minutes;
        distance = aGeo.distance;
        positive = aGeo.positive;
    }
}
