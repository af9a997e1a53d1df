/*
 * Drives the FDStation MIDlet end to end inside a headless MicroEmulator. A class setup boots it
 * and waits for its game canvas, then numbered steps, kept in name order, fire commands and keys
 * through DisplayAccess and poll the MIDlet's private fields by reflection until the expected
 * state shows. The steps share the static station, display, canvas, parser and state handles, and
 * each starts on the screen the one before left, so they cannot run alone or reordered. Later
 * steps switch BlueCove to its emulated stack and spawn AATDriver processes in child JVMs, which
 * the class teardown destroys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// ---------------------------------------------------------------------------
// FDStationTest runs FDStation in headless MicroEmulator, on BlueCove's
// emulated radio, with AATDriver stand-ins joined; the steps run in order
// ---------------------------------------------------------------------------
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FDStationTest {

    /**
     * Static because JUnit builds a new instance for each test, while all steps must share one
     * running MIDlet.
     */
    private static MIDlet station;
    private static DisplayAccess access;
    private static Canvas canvas;
    /**
     * The objects behind FDStation's parser field and the parser's state field, fetched once and
     * read only through field().
     */
    private static Object parser, state;
    /**
     * Child JVMs started in step 4; they stay null until then, which stopUnits checks.
     */
    private static Process unit, headset;

    @BeforeClass
    public static void startStation() throws Exception {
        // The polls that follow wait until FDStation is the current MIDlet and then until its
        // canvas shows, before any later step uses these handles.
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "FDStation" });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("FDStation");
            }
        });
        station = MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(station).getDisplayAccess();
        parser = field(station, "parser");
        state = field(parser, "state");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return access.getCurrent() instanceof GameCanvas;
            }
        });
        // Later steps compare the current displayable against this instance by identity.
        canvas = (Canvas) access.getCurrent();
    }

    @AfterClass
    public static void stopUnits() {
        if (unit != null) unit.destroy();
        if (headset != null) headset.destroy();
    }

    @Test(timeout = 20000)
    public void step1StartShowsThePanelAndBothViewsPaintAFix() throws Throwable {
        // labels() prints the commands in the order the Displayable's vector holds them, so this
        // also checks their order.
        assertEquals("[Exit, Search]", labels(canvas));
        // 240 is the canvas width of the large device profile passed to Headless above.
        assertEquals(240, canvas.getWidth());

        // a method handle: reflection's generated accessors don't load in the MIDlet's class loader
        MethodHandle feedByte = MethodHandles.lookup().unreflect(parser.getClass().getMethod("feedByte", byte.class));
        // HOME first sets home, then the second frame is a fix away from it; PacketParserTest
        // expects the same 261 from this pair.
        int[][] frames = { PacketParserTest.HOME, PacketParserTest.HOME_NORTH_EAST };
        for (int f = 0; f < frames.length; f++)
            for (int i = 0; i < frames[f].length; i++)
                feedByte.invoke(parser, (byte) frames[f][i]);
        // field() boxes the int into an Integer, so the literal is boxed to Integer as well and
        // equals compares the values.
        assertEquals(261, field(parser, "distance"));

        // each LEFT is read by the loop only after it painted the view before
        pressLeft(false);
        // The first LEFT switches to the compass view (showPanel false), the second back to the
        // panel.
        pressLeft(true);
    }

    @Test(timeout = 20000)
    public void step2SearchWithoutBluetoothAlerts() throws Exception {
        // No Bluetooth stack properties are set yet, so Search fails during init and FDStation
        // shows an alert.
        access.commandAction(command(canvas, "Search"), canvas);
        Alert alert = waitForAlert();
        assertEquals("Bluetooth init error", alert.getString());
        access.commandAction(Alert.DISMISS_COMMAND, alert);
        // Confirms the dismissed alert returned to the same canvas before the next step acts on
        // it.
        waitForCurrent(canvas);
    }

    @Test(timeout = 40000)
    public void step3SearchWithNoUnitUpFindsNothing() throws Exception {
        // Set only now, after step 2 has seen the failure without them; AATDriver connects to this
        // JVM's registry through its rmiRegistryHost setting.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emulator.properties", "stubs/devices.properties");
        access.commandAction(command(canvas, "Search"), canvas);
        Alert alert = waitForAlert();
        // No AATDriver process runs yet, so the inquiry finds none.
        assertEquals("Can not find AATDriver", alert.getString());
        // The list's title is read while the alert is still current.
        assertEquals("Device Not found", deviceList().getTitle());
        access.commandAction(Alert.DISMISS_COMMAND, alert);
        waitForCurrent(canvas);
    }

    @Test(timeout = 60000)
    public void step4SearchListsTheUnits() throws Throwable {
        // startUnit blocks until each unit prints its joined line, so both are on the radio before
        // the search begins.
        unit = startUnit("0B1000000001");
        headset = startUnit("0B1000000002");
        access.commandAction(command(canvas, "Search"), canvas);
        // The list shows while the inquiry still runs; its title changes once the search ends,
        // which the wait below relies on.
        waitForCurrent(deviceList());
        // a device whose name can't be read is not listed, nor kept
        MethodHandles.lookup().unreflect(station.getClass().getMethod("deviceDiscovered", RemoteDevice.class,
                DeviceClass.class)).invoke(station, new RemoteDevice("0B1000000009") {
                    // No unit runs at this address; overriding the name lookup to throw is all
                    // this device does.
                    public String getFriendlyName(boolean alwaysAsk) throws IOException {
                        throw new IOException("no name");
                    }
                }, null);
        // Waiting for the final title makes sure the search is over before rows are counted.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return deviceList().getTitle().equals("Select a device");
            }
        });
        // Two rows for the two started units; the injected device added none.
        assertEquals(2, deviceList().size());
        // select returns the row it chose, so reading that row back checks the name matched
        // exactly.
        assertEquals("AATDriver-01", deviceList().getString(select("AATDriver-01")));
        assertEquals(2, ((Vector) field(station, "devices")).size());
        // The list keeps its rows, so steps 5 and 6 select on it without searching again.
        access.commandAction(command(deviceList(), "Cancel"), deviceList());
        waitForCurrent(canvas);
    }

    @Test(timeout = 20000)
    public void step5ConnectOnAnotherNameIsUnknown() throws Exception {
        // Sets the List's selection directly even though the canvas, not the list, is current.
        select("Headset");
        access.commandAction(command(deviceList(), "Connect"), deviceList());
        assertEquals("Unknown device", waitForAlert().getString());
        assertNull(field(station, "worker"));
    }

    @Test(timeout = 30000)
    public void step6ConnectStreamsTheTrack() throws Exception {
        select("AATDriver-01");
        // The unit sends one frame a second from the top of its track, so home and a later fix
        // arrive within a few seconds.
        access.commandAction(command(deviceList(), "Connect"), deviceList());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // distance stays 0 until a fix differs from home, so both checks together mean at
                // least two frames were parsed.
                return ((Integer) field(parser, "distance")).intValue() > 0
                        && field(state, "homeSet").equals(Boolean.TRUE);
            }
        });
        // degrees is a short field, so it must be compared with a Short; an Integer 48 would not
        // be equal.
        assertEquals(new Short((short) 48), field(field(field(state, "home"), "latitude"), "degrees"));
        assertEquals(new Short((short) 11), field(field(field(state, "current"), "longitude"), "degrees"));
        waitForCurrent(canvas);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // While linked, the canvas shows DisConnect in place of Search.
                return labels(canvas).equals("[Exit, DisConnect]");
            }
        });
    }

    @Test(timeout = 20000)
    public void step7DisconnectEndsTheReader() throws Exception {
        access.commandAction(command(canvas, "DisConnect"), canvas);
        // Read with no wait, so the DisConnect handler must clear worker before commandAction
        // returns.
        assertNull(field(station, "worker"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return labels(canvas).equals("[Exit, Search]");
            }
        });
        // each frame would step the star
        Object star = field(parser, "starFrame");
        // 2.5 s spans at least two of the unit's one-second send intervals.
        Thread.sleep(2500);
        assertEquals(star, field(parser, "starFrame"));
    }

    @Test(timeout = 20000)
    public void step8ExitEndsTheMidlet() throws Exception {
        access.commandAction(command(canvas, "Exit"), canvas);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An identity test: null or any other MIDlet ends the wait.
                return MIDletBridge.getCurrentMIDlet() != station;
            }
        });
    }

    private static void pressLeft(final boolean panel) throws Exception {
        // The pause lets the canvas loop run frames between presses; PacketParserTest shows a held
        // LEFT does not toggle back at once.
        Thread.sleep(700);
        access.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        access.keyReleased(canvas.getKeyCode(Canvas.LEFT));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until showPanel holds the requested value; equals compares the Boolean
                // values.
                return field(state, "showPanel").equals(Boolean.valueOf(panel));
            }
        });
    }

    private static Process startUnit(String address) throws Exception {
        // Same java binary and class path as this JVM, so the child finds AATDriver and BlueCove.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "AATDriver", address).redirectErrorStream(true).start();
        // stderr is merged into stdout, so the joined line is found whichever stream it is written
        // to.
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // If the child exits first, readLine returns null and the loop ends with a dead process.
        for (String line; (line = out.readLine()) != null && !line.startsWith("AATDriver joined");)
            ;
        return p;
    }

    private static List deviceList() {
        return (List) field(station, "deviceList");
    }

    /**
     * Picks the first row whose label matches exactly; an AssertionError fails the step naming the
     * missing device.
     */
    private static int select(String name) {
        List list = deviceList();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(name)) {
                list.setSelectedIndex(i, true);
                return i;
            }
        throw new AssertionError(name + " not listed");
    }

    private static Alert waitForAlert() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return access.getCurrent() instanceof Alert;
            }
        });
        return (Alert) access.getCurrent();
    }

    private static void waitForCurrent(final Displayable d) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return access.getCurrent() == d;
            }
        });
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones;
     * failures are rethrown unchecked so Callable.call bodies can use it.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the commands on a displayable, as its soft buttons show them
    private static Vector commands(Displayable d) {
        try {
            // getCommands is not public API, so it is looked up on Displayable itself and made
            // accessible.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String labels(Displayable d) {
        Vector commands = commands(d), labels = new Vector();
        for (int i = 0; i < commands.size(); i++)
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        // Vector.toString gives the "[Exit, Search]" form the steps compare against.
        return labels.toString();
    }

    /**
     * Returns the Command object the displayable holds, and commandAction is then called with that
     * object.
     */
    private static Command command(Displayable d, String label) {
        Vector commands = commands(d);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        throw new AssertionError(label + " not on " + d);
    }

    /**
     * Polls every 50 ms with no limit of its own; only a step's timeout ends a wait that never
     * succeeds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        while (!condition.call().booleanValue())
            Thread.sleep(50);
    }
}
