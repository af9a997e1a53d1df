/*
 * Unit-tests PacketParser without an emulator by feeding literal frame bytes through feedByte and
 * calling handleKeys with GameCanvas key bits, then reading the parser's fields and its NavState.
 * JUnit makes a new instance, and with it a new parser, for each test, so no state carries between
 * them. The frame arrays and feed are package-visible so FDStationTest can replay HOME and
 * HOME_NORTH_EAST into the running MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

// ---------------------------------------------------------------------------
// PacketParserTest feeds literal AATDriver frames and keys to PacketParser
// ---------------------------------------------------------------------------
public class PacketParserTest {

    // 4807.1234 N, 01131.5678 E, 520.0 m, 7 satellites, heading 300, 36 km/h
    static final int[] GOOD = { 0xCC, 0x00, 0x42, 0x82, 0xDD, 0x02, 0xDE,
            0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x24, 0x94, 0xB9, 0x5F };
    // the same fix at 204 km/h: the speed byte 0xCC goes stuffed, at position 12
    static final int[] STUFFED = { 0xCC, 0x01, 0x0C, 0x42, 0x82, 0xDD, 0x02,
            0xDE, 0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x94, 0xF7, 0x38 };
    // home: 4807.0000 N, 01131.0000 E, 500.0 m, heading 90, home flag set
    static final int[] HOME = { 0xCC, 0x00, 0x70, 0x7D, 0xDD, 0x02, 0xB0,
            0x93, 0xAC, 0x00, 0x68, 0xC5, 0x78, 0x5A, 0x00, 0xD5, 0xDA, 0x22 };
    // 4806.9000 N, 01130.8502 E, 530.0 m, 20 km/h: home lies north-east, 262 m off
    static final int[] HOME_NORTH_EAST = { 0xCC, 0x00, 0x88, 0x79, 0xDD, 0x02,
            0xD6, 0x8D, 0xAC, 0x00, 0x94, 0xC6, 0x38, 0x5A, 0x14, 0x29, 0x05, 0x2E };

    private final PacketParser parser = new PacketParser();

    /**
     * Bytes above 0x7F wrap to negative Java bytes in the cast, which feedByte receives.
     */
    static void feed(PacketParser parser, int[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            parser.feedByte((byte) bytes[i]);
    }

    @Test
    public void goodFrameDecodesTheFix() {
        feed(parser, GOOD);
        NavState s = parser.state;
        // Raw latitude is ddmm.mmmm times 10000: 4807.1234 gives 48071234.
        assertEquals(48071234, s.latRaw);
        assertEquals(11315678, s.lonRaw);
        // Altitude is kept in tenths of a metre: 520.0 m gives 5200.
        assertEquals(5200, s.current.altitude);
        assertEquals(7, s.satellites);
        assertEquals(300, s.heading);
        assertEquals(36, s.speedRaw);
        assertEquals(48, s.current.latitude.degrees);
        assertEquals(7, s.current.latitude.minutes);
        // The 0.1234 fractional minutes times 60 give 7.404 seconds.
        assertEquals(7.404, s.current.latitude.seconds, 0.001);
        assertTrue(s.current.latitude.positive && s.current.longitude.positive);
        assertEquals(1, s.signal);
        assertEquals(1, parser.starFrame);
        assertFalse(s.homeSet);

        feed(parser, STUFFED);
        // The stuffed byte is put back into the payload, so the speed reads 204 while latitude is
        // unchanged and the signal count rises to 2.
        assertEquals(204, s.speedRaw);
        assertEquals(48071234, s.latRaw);
        assertEquals(2, s.signal);
    }

    @Test
    public void badChecksumHeaderStuffingOrCrcChangesNothing() {
        feed(parser, GOOD);
        // the same fix at 50 km/h: checksum off by one bit
        feed(parser, new int[] { 0xCC, 0x00, 0x42, 0x82, 0xDD, 0x02, 0xDE,
                0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x32, 0x15, 0x77, 0x07 });
        // header type 0x80
        feed(parser, new int[] { 0xCC, 0x80, 0x42, 0x82, 0xDD, 0x02, 0xDE,
                0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x32, 0x15, 0x77, 0x86 });
        // a stuffed position past the payload, checksum right
        feed(parser, new int[] { 0xCC, 0x01, 0x0F, 0x42, 0x82, 0xDD, 0x02, 0xDE,
                0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x24, 0x94, 0xE8 });
        // CRC off by one bit, checksum right
        feed(parser, new int[] { 0xCC, 0x00, 0x42, 0x82, 0xDD, 0x02, 0xDE,
                0xA9, 0xAC, 0x00, 0x30, 0xC6, 0xB7, 0x2C, 0x32, 0x14, 0x77, 0x07 });
        // After the four rejected frames every value matches GOOD alone: speed 36, signal 1,
        // starFrame 1.
        assertEquals(36, parser.state.speedRaw);
        assertEquals(1, parser.state.signal);
        assertEquals(1, parser.starFrame);

        feed(parser, GOOD);
        // One more good frame counts as the second, so the parser picks up the next sync after
        // rejected frames.
        assertEquals(2, parser.state.signal);
    }

    @Test
    public void signalCountStopsAtTenAndFallsEvery400ms() throws Exception {
        for (int i = 0; i < 12; i++)
            feed(parser, GOOD);
        assertEquals(10, parser.state.signal);
        // Twelve good frames push the count past its cap of 10.
        assertEquals(2, parser.starFrame);

        parser.handleKeys(0, 240, 266);
        parser.handleKeys(0, 240, 266);
        // Two back-to-back calls lower the signal only once, 10 to 9, so the drop follows elapsed
        // time, not the number of calls.
        assertEquals(9, parser.state.signal);
        Thread.sleep(450);
        parser.handleKeys(0, 240, 266);
        assertEquals(8, parser.state.signal);
    }

    @Test
    public void homeThenMovedFixGivesDistanceAndBearing() {
        feed(parser, HOME);
        NavState s = parser.state;
        assertTrue(s.homeSet && s.settingHome);
        assertEquals(0, parser.distance);

        feed(parser, HOME_NORTH_EAST);
        assertFalse(s.settingHome);
        // The parser's distance and the one kept in NavState agree.
        assertEquals(261, parser.distance);
        assertEquals(261, s.distance);
        assertEquals(45, parser.bearing);
        // pointerAngle is 90 below the bearing in both cases: 45 gives 315 (wrapped from -45), and
        // 135 gives 45.
        assertEquals(315, s.pointerAngle);
        // 530.0 m minus 500.0 m gives 300 in tenths.
        assertEquals(300, s.current.altitude - s.home.altitude);

        // 4807.1000 N, 01130.8502 E: home lies south-east
        feed(parser, new int[] { 0xCC, 0x00, 0x58, 0x81, 0xDD, 0x02, 0xD6,
                0x8D, 0xAC, 0x00, 0x94, 0xC6, 0x38, 0x5A, 0x14, 0xB4, 0x4A, 0xD4 });
        // Both fixes lie 0.1 minute off home's latitude on the same longitude, one on each side,
        // so the distance stays 261 while the bearing turns from 45 to 135.
        assertEquals(261, parser.distance);
        assertEquals(135, parser.bearing);
        assertEquals(45, s.pointerAngle);
    }

    @Test
    public void keysScrollZoomToggleAndTurn() {
        parser.handleKeys(0, 240, 266);
        // handleKeys records the screen size it is given.
        assertEquals(240, parser.screenWidth);
        assertEquals(266, parser.screenHeight);

        // the panel scrolls 10 a step, from 0 down to -150
        for (int i = 0; i < 20; i++)
            parser.handleKeys(GameCanvas.DOWN_PRESSED, 240, 266);
        // Twenty steps of 10 would reach -200; the scroll stops at -150.
        assertEquals(-150, parser.scroll);
        parser.handleKeys(GameCanvas.UP_PRESSED, 240, 266);
        assertEquals(-140, parser.scroll);

        // RIGHT turns the panel and resets the scroll; held, it waits
        parser.handleKeys(GameCanvas.RIGHT_PRESSED, 240, 266);
        assertTrue(parser.landscape);
        assertEquals(0, parser.scroll);
        // A second RIGHT while it is held does not turn the panel back.
        parser.handleKeys(GameCanvas.RIGHT_PRESSED, 240, 266);
        assertTrue(parser.landscape);

        // LEFT toggles to the compass view; held, it does not toggle back at once
        for (int i = 0; i < 4; i++)
            parser.handleKeys(0, 240, 266);
        // LEFT is pressed only after four keyless calls, as the zoom below is.
        parser.handleKeys(GameCanvas.LEFT_PRESSED, 240, 266);
        assertFalse(parser.state.showPanel);
        parser.handleKeys(GameCanvas.LEFT_PRESSED, 240, 266);
        assertFalse(parser.state.showPanel);

        // in the compass view UP/DOWN zoom, one step each two frames, 1 to 2048
        for (int i = 0; i < 4; i++)
            parser.handleKeys(0, 240, 266);
        parser.handleKeys(GameCanvas.UP_PRESSED, 240, 266);
        parser.handleKeys(GameCanvas.UP_PRESSED, 240, 266);
        // Two UP calls give one zoom step, doubling the scale from 1 to 2.
        assertEquals(2, parser.state.scale);
        for (int i = 0; i < 40; i++)
            parser.handleKeys(GameCanvas.UP_PRESSED, 240, 266);
        // Forty calls would give 20 doublings; the scale stops at 2048.
        assertEquals(2048, parser.state.scale);
        for (int i = 0; i < 40; i++)
            parser.handleKeys(GameCanvas.DOWN_PRESSED, 240, 266);
        // Forty DOWN calls give 20 halvings; eleven reach 1, and it stays there.
        assertEquals(1, parser.state.scale);
        // The zoom keys leave the scroll at 0, where RIGHT reset it.
        assertEquals(0, parser.scroll);
    }
}
