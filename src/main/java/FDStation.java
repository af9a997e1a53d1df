/*
 * Runs a MIDlet that finds a Bluetooth device, opens a serial-port stream to it and feeds every
 * received byte into a shared PacketParser, while a GameLoop draws the compass and info overlays
 * from that parser. Search starts an inquiry that fills a selection list. Connect starts a worker
 * thread whose read loop lasts until the stream ends, fails or stopReader stops it. The parser
 * keeps a reference back to this MIDlet, so a change of its connected flag can swap the Search and
 * DisConnect commands through updateCommands.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class FDStation
    extends MIDlet
    implements Runnable, DiscoveryListener, CommandListener
{
    private GameLoop          gameLoop;
    private Display           display;
    private InfoPanel         infoPanel;
    private CompassView       compassView;
    private Command           exitCommand;
    private Command           searchCommand;
    private Command           disconnectCommand;
    private Command           connectCommand;
    private Command           cancelCommand;
    /**
     * Holds the discovered devices in the order their names were appended to deviceList, so a list
     * index picks its device directly.
     */
    private Vector            devices        = new Vector();
    private List              deviceList     = new List ("Searching...", List.IMPLICIT);
    private RemoteDevice      selectedDevice = null;
    /**
     * Set by stopReader and polled by the worker between reads; it is volatile so the worker
     * thread sees the change.
     */
    private volatile boolean  stopRequested  = false;
    private Thread            worker         = null;
    private LocalDevice       localDevice;
    private DiscoveryAgent    discoveryAgent;
    private StreamConnection  connection      = null;
    private DataInputStream   inputStream     = null;
    private PacketParser      parser;

    public FDStation()
    {
        display           = Display.getDisplay (this);
        parser            = new PacketParser();
        infoPanel         = new InfoPanel (parser);
        compassView       = new CompassView (parser);
        gameLoop          = new GameLoop (parser, 10);
        // Lets handleKeys call updateCommands when the connected flag changes.
        parser.owner      = this;
        Displayable scr   = gameLoop.getDisplayable();
        scr.setCommandListener (this);
        gameLoop.addOverlay (compassView);
        gameLoop.addOverlay (infoPanel);
        // add search / disconnect commands

        searchCommand     = new Command ("Search", Command.SCREEN, 2);
        // Not added here; updateCommands shows it in place of Search once a connection is
        // reported.
        disconnectCommand = new Command ("DisConnect", Command.SCREEN, 2);
        scr.addCommand (searchCommand);
        exitCommand     = new Command ("Exit", Command.EXIT, 1);
        scr.addCommand (exitCommand);
        connectCommand  = new Command ("Connect",Command.OK, 1);
        deviceList.addCommand (connectCommand);
        cancelCommand   = new Command ("Cancel", Command.CANCEL, 1);
        deviceList.addCommand (cancelCommand);
        deviceList.setCommandListener (this);

    }

    protected void startApp()
    {
        display.setCurrent (gameLoop.getDisplayable());
        gameLoop.startLoop();
    }

    public void commandAction (Command command, Displayable displayable)
    {
        if (displayable == deviceList)
        {
            if (command == connectCommand)
            {
                // Stops discovery first so callbacks no longer grow the list while the chosen
                // index is used.
                discoveryAgent.cancelInquiry (this);
                int itemIndex  = deviceList.getSelectedIndex();
                String devName = deviceList.getString (itemIndex);

                if (devName.startsWith ("AATDriver"))
                {
                    selectedDevice = (RemoteDevice) devices.elementAt (itemIndex);
                    display.setCurrent (gameLoop.getDisplayable());
                    // Ends any running reader before a new worker starts, so only one worker uses
                    // the stream fields at a time. The flag must be cleared afterwards, or the new
                    // worker would exit at once.
                    stopReader();
                    stopRequested = false;
                    worker = new Thread (this);
                    worker.start();
                }
                else
                {
                    Alert clientAlert = new Alert ("Error");
                    clientAlert.setTimeout (Alert.FOREVER);
                    clientAlert.setString ("Unknown device");
                    display.setCurrent (clientAlert);
                }
            }

            else if (command == cancelCommand)
            {
                discoveryAgent.cancelInquiry (this);
                display.setCurrent (gameLoop.getDisplayable());
            }
        }

        else
        {
            if (command == exitCommand)
            {
                stopReader();
                notifyDestroyed();
            }

            else if (command == searchCommand)
            {
                try
                {
                    localDevice    = LocalDevice.getLocalDevice();
                    discoveryAgent = localDevice.getDiscoveryAgent();
                    // The vector and the list are cleared together so their indexes stay aligned.
                    devices.removeAllElements();
                    deviceList.deleteAll();
                    deviceList.setTitle ("Searching...");
                    display.setCurrent (deviceList);
                    discoveryAgent.startInquiry (DiscoveryAgent.GIAC, this);
                }
                catch(Exception ex)
                {
                    Alert fdAlert = new Alert ("FDStation");
                    fdAlert.setTimeout (Alert.FOREVER);
                    fdAlert.setString ("Bluetooth init error");
                    display.setCurrent (fdAlert);
                }
            }

            else if (command == disconnectCommand)
            {
                stopReader();
                localDevice    = null;
                discoveryAgent = null;
                System.gc();
            }
       }
    }

    protected void destroyApp (boolean unconditional)
    {
    }

    protected void pauseApp()
    {
    }

    public void deviceDiscovered (RemoteDevice remoteDev, DeviceClass devClass)
    {
        try
        {
            // If the name lookup throws, the device is added to neither the list nor the vector,
            // which keeps both the same length.
            String devName = remoteDev.getFriendlyName (false);
            deviceList.append (devName, null);
            devices.addElement (remoteDev);
        }
        catch (Exception ex)
        {
        }
    }

    public void inquiryCompleted (int discType)
    {
        if (devices.size()==0)
        {
            deviceList.setTitle ("Device Not found");
            Alert fdAlert = new Alert ("FDStation");
            fdAlert.setTimeout (Alert.FOREVER);
            fdAlert.setType (AlertType.ALARM);
            fdAlert.setString ("Can not find AATDriver");
            // The two-argument form returns to the game screen once the alert is dismissed.
            display.setCurrent (fdAlert, gameLoop.getDisplayable());
        }
        else
            deviceList.setTitle ("Select a device");
    }

    public void servicesDiscovered (int transactionID, ServiceRecord[] servRecord)
    {
    }

    public void serviceSearchCompleted (int transactionID, int respCode)
    {
    }

    /**
     * Asks the worker to end and waits for it. The flag stops the loop between reads, and closing
     * the stream unblocks a read that is waiting for data. Does nothing when there is no worker;
     * errors from close or join are ignored and the reference is cleared anyway.
     */
    private void stopReader()
    {
        if (worker != null)
        {
            stopRequested = true;

            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                    inputStream = null;
                }
                worker.join();
            }
            catch (Exception ex)
            {
            }

            worker = null;
        }
    }

    /**
     * Runs on the worker thread. It connects to RFCOMM channel 1 of the selected device, reads up
     * to 32 bytes at a time and hands each byte in order to feedByte. A stop request, end of
     * stream or any exception ends the loop. The stream and connection are then closed and
     * connected is cleared, which the next handleKeys call turns into a command swap.
     */
    public void run()
    {
        if (selectedDevice != null)
        {
            String url = new StringBuffer ("btspp://").append (selectedDevice.getBluetoothAddress())
                             .append (":1")
                             .toString();
            try
            {
                connection         = (StreamConnection) Connector.open (url);
                inputStream        = connection.openDataInputStream();
                byte[] rxBuffer    = new byte[32];
                int len;

                while (true)
                {
                    if (stopRequested)
                        break;
                    // Set on each pass, so the link counts as up only once the stream has opened.
                    parser.connected = true;

                    if ((len = inputStream.read(rxBuffer)) == -1)
                        break;

                    for (int k = 0; k < len; k++)
                        parser.feedByte (rxBuffer[k]);
                }
            }
            catch (Exception ex)
            {
            }
        }

        // Runs after normal and failed reads alike; stopReader may already have closed and nulled
        // the stream.
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
            if (connection != null)
            {
                connection.close();
                connection = null;
            }
        }
        catch (Exception ex)
        {
        }

        parser.connected = false;
    }

    /**
     * Shows DisConnect instead of Search while connected, and the reverse otherwise.
     * PacketParser.handleKeys calls it only when the connected flag changes.
     */
    final void updateCommands (boolean isConnected)
    {
        Displayable canvas = gameLoop.getDisplayable();

        if (isConnected)
        {
            canvas.removeCommand (searchCommand);
            canvas.addCommand (disconnectCommand);
        }
        else
        {
            canvas.removeCommand (disconnectCommand);
            canvas.addCommand (searchCommand);
        }
    }
}
