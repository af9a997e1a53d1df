// ---------------------------------------------------------------------------
// NavState2 stores the navigation state
// ---------------------------------------------------------------------------
public final class NavState2 {
   
    public GeoFix previous = new GeoFix(), current = new GeoFix();
    public double speed;
    public double heading;
    public short fixQuality;
}
