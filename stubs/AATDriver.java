import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

// ---------------------------------------------------------------------------
// AATDriver is a plain stand-in for the AATDriver telemetry unit: it joins
// BlueCove's emulated radio at the address given to it, offers the serial
// port service and, while a station is connected, sends it one position
// frame a second, replaying the fixes of stubs/track.txt from its top
// usage: AATDriver <address>
// ---------------------------------------------------------------------------
public final class AATDriver {

    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.deviceAddress", args[0]);
        Vector track = new Vector();
        BufferedReader in = new BufferedReader(new FileReader("stubs/track.txt"));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().length() > 0 && !line.startsWith("#"))
                track.addElement(encode(line.trim().split("\\s+")));
        }
        in.close();
        // the radio is hosted by the station: wait until it is up
        while (true) {
            try {
                System.out.println("AATDriver joined as " + LocalDevice.getLocalDevice().getFriendlyName());
                break;
            } catch (BluetoothStateException e) {
                Thread.sleep(1000);
            }
        }
        StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=AATDriver");
        while (true) {
            StreamConnection link = service.acceptAndOpen();
            OutputStream out = link.openOutputStream();
            try {
                for (int next = 0;; next = (next + 1) % track.size()) {
                    out.write((byte[]) track.elementAt(next));
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (IOException closed) {
                link.close();
            }
        }
    }

    // One frame as PacketParser.feedByte reads it: 0xCC, the header (type 0x00,
    // count of stuffed bytes), the positions of the payload's 0xCC bytes, the
    // payload without them, then ~XOR of the 16 bytes after the sync
    static byte[] encode(String[] fix) {
        double lat = Double.parseDouble(fix[0]), lon = Double.parseDouble(fix[1]);
        int alt = (int) Math.round(Double.parseDouble(fix[2]) * 10) - 20000;
        int heading = Integer.parseInt(fix[4]);
        int[] payload = new int[15];
        putInt(payload, 0, (int) Math.round(Math.abs(lat) * 10000));
        putInt(payload, 4, (int) Math.round(Math.abs(lon) * 10000));
        payload[8] = alt & 0xFF;
        payload[9] = (alt >> 8) & 0xFF;
        payload[10] = Integer.parseInt(fix[3]) | (lat >= 0 ? 0x10 : 0) | (lon >= 0 ? 0x20 : 0)
                | (fix[6].equals("1") ? 0x40 : 0) | ((heading & 0x100) >> 1);
        payload[11] = heading & 0xFF;
        payload[12] = Integer.parseInt(fix[5]);
        int crc = 0xFFFF;
        for (int i = 0; i < 13; i++) {
            crc ^= payload[i];
            for (int n = 0; n < 8; n++)
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        payload[13] = crc & 0xFF;
        payload[14] = crc >> 8;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);
        for (int i = 0; i < 15; i++)
            if (payload[i] == 0xCC) body.write(i);
        int stuffed = body.size() - 1;
        for (int i = 0; i < 15; i++)
            if (payload[i] != 0xCC) body.write(payload[i]);
        byte[] b = body.toByteArray();
        b[0] = (byte) stuffed;
        int checksum = 0;
        for (int i = 0; i < b.length; i++)
            checksum ^= b[i] & 0xFF;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xCC);
        frame.write(b, 0, b.length);
        frame.write(~checksum & 0xFF);
        return frame.toByteArray();
    }

    private static void putInt(int[] to, int at, int value) {
        for (int i = 0; i < 4; i++)
            to[at + i] = (value >> (8 * i)) & 0xFF;
    }
}
