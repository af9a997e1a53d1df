// ---------------------------------------------------------------------------
// NavPoint stores the navigation state
// ---------------------------------------------------------------------------
public final class NavPoint {
   
    public GeoFix previous = new GeoFix(), current = new GeoFix();
    public double speed;
    public double heading;
    public short fixQuality;
}
