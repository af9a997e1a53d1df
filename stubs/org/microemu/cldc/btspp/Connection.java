// ---------------------------------------------------------------------------
// Stand-in for MicroEmulator's btspp:// hook (microemu-jsr-82, not served):
// MicroEmulator opens a btspp:// URL through this class, which hands it on
// to BlueCove's own connector
// ---------------------------------------------------------------------------
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
