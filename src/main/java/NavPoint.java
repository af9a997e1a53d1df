// ---------------------------------------------------------------------------
// NavPoint stores the navigation state
// ---------------------------------------------------------------------------
public final class NavPoint {
   
    /**
     * Each axis has its own GeoFix object from construction.
     */
    public GeoFix longitude = new GeoFix(), latitude = new GeoFix();
    /**
     * radius turns latitude radians into north distance, and parallelRadius turns longitude
     * radians into east distance.
     */
    public double radius;
    public double parallelRadius;
    public short altitude;
}
