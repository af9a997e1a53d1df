/**
 * Holds the navigation values shared by PacketParser and the views: raw fix, heading, speed,
 * satellites, home point, signal level, and the derived pointer angle and distance. Fields are
 * public and unsynchronised. The constructor starts scale at 1 and showPanel as true, leaving the
 * rest zero or false.
 */
public final class NavState
{
    public NavPoint     current;
    public NavPoint     home;
    public boolean      homeSet;
    public boolean      settingHome;
    public int          latRaw;
    public int          lonRaw;
    public short        heading;
    public short        speedRaw;
    public byte         satellites;
    public long         homeTime;
    public int          pointerAngle;
    public int          distance;
    public byte         signal;
    public boolean      showPanel;
    public int          scale;

    public NavState()
    {
        current        = new NavPoint();
        home           = new NavPoint();
        homeSet        = false;
        settingHome    = false;
        latRaw         = 0;
        lonRaw         = 0;
        heading        = 0;
        speedRaw       = 0;
        satellites     = 0;
        homeTime       = 0L;
        pointerAngle   = 0;
        distance       = 0;
        signal         = 0;
        showPanel      = true;
        scale          = 1;
    }
}
