/*
 * Runs a frame loop on its own thread. Each frame passes the canvas key states and size to the
 * parser, paints every registered TextLayer in the order added onto one Graphics taken from the
 * canvas at construction, flushes it to the screen, and sleeps for the rest of the frame time.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// GameLoop keeps the game graphics refreshed
// ---------------------------------------------------------------------------
public final class GameLoop implements Runnable {

    private PacketParser parser;
    private GameView view;
    private Vector overlays;
    private int frameRate;
    private boolean stopped;
    private Graphics graphics;

    protected GameLoop(PacketParser aParser, int aFrameRate) {
        view = new GameView(this);
        overlays = new Vector();
        graphics = view.getGraphics();
        parser = aParser;
        stopped = true;
        frameRate = aFrameRate;
    }

    public final Displayable getDisplayable() {
        return view;
    }

    public final void startLoop() {
        // Starts a thread only while stopped is true; run clears the flag once the thread begins.
        if (stopped) {
            new Thread(this).start();
        }
    }

    public final void addOverlay(TextLayer aLayer) {
        // Duplicate layers are ignored, so no layer is painted twice per frame.
        if (!overlays.contains(aLayer)) overlays.addElement(aLayer);
    }

    public final void run() {
        stopped = false;
        while (!stopped) {
            try {
                synchronized (this) {
                }
                long startMS = System.currentTimeMillis();
                int keystates = view.getKeyStates();
                parser.handleKeys(keystates, view.getWidth(), view.getHeight());
                Enumeration e = overlays.elements();
                while (e.hasMoreElements()) {
                    TextLayer nextLayer = (TextLayer)e.nextElement();
                    nextLayer.paint(graphics);
                }
                view.flushGraphics();
                int deltaMS = (int) (System.currentTimeMillis() - startMS);
                // Sleeps for the remainder of a 1000/frameRate ms frame, or 0 if the frame
                // overran. At 20 fps, a frame that took 30 ms sleeps 20 ms.
                Thread.sleep((1000 / frameRate) - deltaMS > 0 ? (1000
                        / frameRate - deltaMS) : 0);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short, and the loop keeps running.
                e.printStackTrace();
            }
        }
        stopped = true;
        
    }

}
