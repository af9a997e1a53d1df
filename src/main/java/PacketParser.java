/*
 * Decodes the byte stream from the Bluetooth link into navigation values and also handles key
 * input, sharing results with the views through public fields and a NavState. feedByte runs a
 * state machine that waits for a 0xCC sync byte, gathers a 16-byte block and checks an inverted
 * XOR checksum. It then rebuilds the 15-byte payload by restoring the 0xCC bytes sent as a
 * position list, verifies a CRC-16 and only then updates position, home and bearing. handleKeys
 * adjusts scroll, zoom and layout, ages the signal level and reports connection changes to the
 * owning FDStation.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class PacketParser
{
    private byte        index;
    private byte        count;
    private int         length;
    private int         checksum;
    private int         remaining;
    /**
     * State 1 waits for sync, 2 reads the header, 3 the 0xCC positions, 4 the data bytes and 5 the
     * checksum byte.
     */
    private byte        parseState;
    private byte[]      buffer;
    private byte[]      frame;
    public int          rxCrc;
    public boolean      connected;
    public boolean      lastConnected;
    public FDStation    owner;
    public NavState     state;
    public int          calcCrc;
    private boolean     lonPositive;
    private boolean     latPositive;
    private short       altitude;
    private long        lastTick;
    public int          screenWidth;
    public int          screenHeight;
    public int          scroll;
    public int          starFrame;
    public boolean      landscape;
    /**
     * Key repeat countdown, counted in handleKeys calls: 2 after a zoom step, 5 after a toggle;
     * nothing fires until it reaches 0.
     */
    private int         timer;
    public int          distance;
    public int          bearing;

    public PacketParser()
    {
        index         =  0;
        count         =  0;
        length        =  0;
        checksum      =  0;
        remaining     =  0;
        parseState    =  1;
        buffer        =  new byte[16];
        frame         =  new byte[17];
        connected     =  false;
        lastConnected =  false;
        owner         =  null;
        state         =  new NavState();
        screenWidth   =  0;
        screenHeight  =  0;
        scroll        =  0;
        starFrame     =  0;
        landscape     =  false;
        timer         =  0;
        distance      =  0;
        bearing       =  0;
    }

    /**
     * Acts on at most one direction per call, checked as up, down, right, left. With the panel
     * shown, up and down scroll between 0 and -150 in steps of 10. Otherwise they double or halve
     * scale, which thus stays between 1 and 2048, since 1024 still passes the < 2000 test.
     */
    public void handleKeys (int keyBits, int width, int height)
    {
        screenWidth = width;
        screenHeight = height;

        if ((keyBits & GameCanvas.UP_PRESSED) != 0)
        {
            if (state.showPanel)
            {
                if (scroll < 0)
                    scroll = scroll + 10;
            }
            else
            {
                if (state.scale < 2000 && timer == 0)
                {
                    state.scale = state.scale << 1;
                    timer = 2;
                }
            }
        }

        else if ((keyBits & GameCanvas.DOWN_PRESSED) != 0)
        {
            if (state.showPanel)
            {
                if (scroll > -150)
                    scroll = scroll - 10;
            }
            else
            {
                if (state.scale > 1 && timer == 0)
                {
                    state.scale = state.scale >>> 1;
                    timer = 2;
                }
            }
        }

        else if ((keyBits & GameCanvas.RIGHT_PRESSED) != 0)
        {
            if (timer == 0)
            {
                timer = 5;
                scroll = 0;
                landscape = !landscape;
            }
        }

        else if ((keyBits & GameCanvas.LEFT_PRESSED) != 0)
        {
            if (timer == 0)
            {
                timer = 5;
                state.showPanel = !state.showPanel;
            }
        }

        if (timer > 0)
            timer--;

        // Drops the signal level by one each 400 ms while feedByte adds one per accepted frame, so
        // the level fades when frames stop.
        if (System.currentTimeMillis() - lastTick > 400)
        {
            if (state.signal > 0)
                state.signal--;
            lastTick = System.currentTimeMillis();
        }

        // owner must be set before connected first changes.
        if (lastConnected != connected)
        {
            owner.updateCommands (connected);
            lastConnected = connected;
        }
    }

    /**
     * Turns both points into signed radians and then into metre offsets from the current point to
     * home: x east using the parallel radius, y north using the meridian radius. Distance is their
     * length, truncated. The table angle for |x/y| is then placed in its quadrant, clockwise from
     * north.
     */
    void computeBearing (long t1, long t2)
    {
        double homeEast  = state.home.longitude.radians
                           * (state.home.longitude.positive ? 1 : -1);
        double homeNorth = state.home.latitude.radians
                           * (state.home.latitude.positive ? 1 : -1);
        double nowEast   = state.current.longitude.radians
                           * (state.current.longitude.positive ? 1 : -1);
        double nowNorth  = state.current.latitude.radians
                           * (state.current.latitude.positive ? 1 : -1);
        double x = (homeEast - nowEast) * state.current.parallelRadius;
        double y = (homeNorth - nowNorth) * state.current.radius;
        distance = (int) Math.sqrt (x * x + y * y);

        // Within a centimetre of home the previous bearing is kept, while distance is still
        // updated.
        if (Math.abs (x) < 0.01 && Math.abs (y) < 0.01)
            return;

        try
        {
            bearing = AngleTable.angleFromTangent (Math.abs (x / y));
        }
        catch (Exception ex)
        {
            bearing = 90;
        }

        // Example: a table angle of 30 gives 150 for home to the south-east, 210 south-west and
        // 330 north-west, and stays 30 north-east.
        if (x > 0.0 && y <= 0.0)
            bearing = 90 - bearing + 90;
        else if (x <= 0.0 && y < 0.0)
            bearing = bearing + 180;
        else if (x < 0.0 && y >= 0.0)
            bearing = 90 - bearing + 270;
    }

    public void feedByte (byte b)
    {
        switch (parseState)
        {
            case 1:
            {
                // Any other byte is dropped while waiting for sync.
                if ((b & 0xFF) == 0xCC)
                {
                    index = 0;
                    parseState = 2;
                }
                break;
            }

            case 2:
            {
                buffer[index++] = b;
                length = b & 0xF;

                // Headers announcing more than 7 positions are rejected. Example: header 0x42
                // gives length 2 and remaining 13, so 2 positions and 13 data bytes follow, 16
                // bytes with the header; length 0 goes straight to the data.
                if (length <= 7)
                {
                    remaining = 15 - length;
                    count = 0;
                    parseState = length != 0 ? (byte) 3 : (byte) 4;
                }
                else
                    parseState = 1;
                break;
            }

            case 3:
            {
                buffer[index++] = b;
                count++;

                if (count >= length)
                {
                    count = 0;
                    parseState = 4;
                }
                break;
            }

            case 4: // read payload
            {
                buffer[index++] = b;
                count++;

                if (count >= remaining)
                {
                    checksum = 0;
                    for (byte k=0; k < 16; k++)
                        checksum ^= buffer[k]&0xFF;
                    checksum = (~checksum) & 0xFF;
                    parseState = 5;
                }
                break;
            }

            case 5: // verify payload
            {
                // A wrong checksum drops the block silently. stat records why a block that passed
                // is still refused: 1 unknown type nibble, 2 too many positions, 3 too few data
                // bytes, 4 CRC mismatch.
                if (checksum == (b & 0xFF))
                {
                    int   stat = 0;
                    byte stuffCount = 0;
                    byte replCount = 0;
                    byte dataIndex = 0;
                    // positions of the 0xCC bytes that were replaced in the frame
                    byte[] stuffPos = new byte[7];

                    frame[0]    = (byte) (buffer[0] & 0xF0);
                    int chk     = frame[0];

                    if (frame[0] != 0 && frame[0] != 0x40)
                        stat = 1;
                    else if ((stuffCount = (byte) (buffer[0]&0xF)) > 7)
                        stat = 2;
                    else
                    {
                        for (int idx = 0; idx < stuffCount; idx++)
                            stuffPos[idx]=buffer[idx+1];
                        // Each of the 15 payload slots listed among the unused positions gets
                        // 0xCC, and every other slot takes the next data byte. Example: header
                        // 0x41 with position byte 3 puts 0xCC in frame[4] and fills the other 14
                        // slots from buffer[2] to buffer[15].
                        for (int idx = 0; idx < 15; idx++)
                        {
                            int val = 0;
                            for (val=replCount; val < stuffCount; val++)
                            {
                                if (idx==stuffPos[val])
                                {
                                    frame[idx+1]=(byte)0xCC;
                                    chk ^= frame[idx+1];
                                    replCount++;
                                    break;
                                }
                            }
                            if (val==stuffCount)
                            {
                                // a position out of order or past the payload leaves no data byte to take
                                if (stuffCount+1+dataIndex > 15)
                                    stat = 3;
                                else
                                    frame[idx+1]=buffer[stuffCount+1+dataIndex];
                                dataIndex++;
                                chk ^= frame[idx+1];
                            }
                        }
                        frame[16] = (byte)((~chk)&0xFF);
                        // The CRC sits low byte first in frame[14..15] and covers frame[1] to
                        // frame[13]. It is a bitwise reflected CRC-16 with polynomial 0xA001,
                        // starting from the unset value of a new Defaults.
                        rxCrc=((frame[15]&0xFF)<<8)|(frame[14]&0xFF);
                        Defaults crcCtx = new Defaults();
                        for (int pos=0; pos < 13; pos++)
                        {
                            crcCtx.unset = crcCtx.unset ^ ((frame[pos+1] & 0xFF));
                            for (int n=0; n < 8; n++)
                            {
                                if ((crcCtx.unset & 1) != 0)
                                    crcCtx.unset = (crcCtx.unset >>> 1) ^ 0xA001;
                                else
                                    crcCtx.unset = crcCtx.unset >>> 1;
                            }
                            crcCtx.unset = crcCtx.unset & 0xFFFF;
                        }
                        calcCrc = crcCtx.unset;
                        if (calcCrc != rxCrc)
                            stat = 4;
                        else if (stat == 0)
                        {
                            state.settingHome = false;
                            // Coordinates are 32-bit little-endian values in frame[1..4] and
                            // frame[5..8]. Altitude is a little-endian short in frame[9..10] with
                            // 20000 added, wrapping as a short.
                            state.latRaw  = ((frame[4] &0xFF)<<24)|((frame[3]&0xFF)<<16)|((frame[2]&0xFF)<<8)|(frame[1]&0xFF);
                            state.lonRaw  = ((frame[8] &0xFF)<<24)|((frame[7]&0xFF)<<16)|((frame[6]&0xFF)<<8)|(frame[5]&0xFF);
                            altitude      = (short) ((frame[10]&0xFF)<<8|(frame[9]&0xFF));
                            altitude     += 20000;
                            // frame[11] packs satellites in bits 0-3, the latitude and longitude
                            // sign flags in bits 4 and 5, the set-home request in bit 6 and
                            // heading bit 8 in bit 7, so heading spans 0 to 511.
                            state.satellites = (byte)(frame[11]&0xF);
                            latPositive  = (frame[11]&0x10)!=0;
                            lonPositive  = (frame[11]&0x20)!=0;
                            state.settingHome = (frame[11]&0x40)!=0;
                            state.heading  = (short)(((frame[11]&0x80)<<1) + (frame[12]&0xFF));
                            state.speedRaw = (short)((frame[13]&0xFF));
                        }
                    }

                    if (stat == 0)
                    {
                        starFrame = starFrame + 1;

                        if (starFrame > 4)
                            starFrame = 0;

                        if (state.signal < 10)
                            state.signal = (byte)(state.signal + 1);

                        GeoFix latFix = new GeoFix();
                        GeoFix lonFix = new GeoFix();
                        // Raw values are degrees and minutes times 10000, magnitude only. Example:
                        // latRaw 48307500 gives degrees 48, minutes 30, seconds 45 and decimal
                        // degrees 48 + 30.75 / 60 = 48.5125.
                        latFix.degrees   = (short)(state.latRaw / 1000000);
                        lonFix.degrees   = (short)(state.lonRaw / 1000000);
                        latFix.decimalDegrees = latFix.degrees+((state.latRaw / 10000.0) - latFix.degrees*100)/60;
                        lonFix.decimalDegrees = lonFix.degrees+((state.lonRaw / 10000.0) - lonFix.degrees*100)/60;
                        latFix.minutes        = (short)(state.latRaw / 10000 - latFix.degrees*100);
                        latFix.seconds        = ((state.latRaw / 10000.0) - (state.latRaw / 10000)) * 60;
                        lonFix.minutes        = (short)(state.lonRaw / 10000 - lonFix.degrees*100);
                        lonFix.seconds        = ((state.lonRaw / 10000.0) - (state.lonRaw / 10000)) * 60;
                        latFix.radians        = Math.toRadians(latFix.decimalDegrees);
                        lonFix.radians        = Math.toRadians(lonFix.decimalDegrees);
                        latFix.positive  = latPositive;
                        lonFix.positive  = lonPositive;
                        state.current.latitude.copyFrom(latFix);
                        state.current.longitude.copyFrom(lonFix);
                        state.current.altitude = altitude;
                        // Meridian radius in metres, linear from 6378137 at the equator to 6356725
                        // at the pole; the parallel radius scales it by the cosine of latitude for
                        // computeBearing.
                        state.current.radius = 6356725.0+21412*(90-latFix.decimalDegrees)/90;
                        state.current.parallelRadius=state.current.radius*Math.cos(latFix.radians);
                        // A set-home frame makes the current point the home that every later frame
                        // measures against.
                        if (state.settingHome)
                        {
                            state.home.latitude.copyFrom(state.current.latitude);
                            state.home.longitude.copyFrom(state.current.longitude);
                            state.home.altitude = state.current.altitude;
                            state.home.radius=state.current.radius;
                            state.home.parallelRadius=state.current.parallelRadius;
                            state.homeSet=true;
                            state.homeTime  = System.currentTimeMillis();
                        }
                        if (state.homeSet)
                        {
                            computeBearing(0L, 0L);
                            // Gives the bearing relative to the heading. Example: bearing 90 and
                            // heading 30 give (90 + 360 - 30) % 360 = 60.
                            state.pointerAngle=(bearing+360-state.heading)%360;
                            state.distance = distance;
                        }
                   }
                }

                // Valid or not, every block ends with a return to sync search.
                parseState = 1;
                break;
            }
            case 6:
            {
                break;
            }
            default:
            {
                parseState = 1;
                break;
            }
        }
    }
}
