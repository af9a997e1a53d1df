public final class NavState
{
    public NavPoint     current;
    public NavPoint     previous;
    public boolean      fixed;
    public boolean      pending;
    public int          latRaw;
    public int          lonRaw;
    public short        heading;
    public short        speedRaw;
    public byte         satellites;
    public long         timestamp;
    public int          altitudeRaw;
    public int          lastAltitude;
    public byte         warnings;
    public boolean      enabled;
    public int          scale;

    public NavState()
    {
        current        = new NavPoint();
        previous       = new NavPoint();
        fixed          = false;
        pending        = false;
        latRaw         = 0;
        lonRaw         = 0;
        heading        = 0;
        speedRaw       = 0;
        satellites     = 0;
        timestamp      = 0L;
        altitudeRaw    = 0;
        lastAltitude   = 0;
        warnings       = 0;
        enabled        = true;
        scale          = 1;
    }
}
