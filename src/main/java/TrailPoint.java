// ---------------------------------------------------------------------------
// TrailPoint stores trail co-ordinates
// ---------------------------------------------------------------------------
public final class TrailPoint {
    /**
     * Offsets from home in the units of the radii used to compute them; CompassView.drawTrail
     * reads them directly.
     */
    double east, north;

    public TrailPoint(double aEast, double aNorth) {
        east = aEast;
        north = aNorth;
    }
}
