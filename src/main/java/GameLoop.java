import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// ---------------------------------------------------------------------------
// GameLoop keeps the game graphics refreshed
// ---------------------------------------------------------------------------
public final class GameLoop implements Runnable {

    private PacketParser game;
    private GameView view;
    private Vector overlays;
    private int frameRate;
    private boolean running;
    private Graphics graphics;

    protected GameLoop(PacketParser aDelegate, int aFrameRate) {
        view = new GameView(this);
        overlays = new Vector();
        graphics = view.getGraphics();
        game = aDelegate;
        running = true;
        frameRate = aFrameRate;
    }

    public final Displayable getDisplayable() {
        return view;
    }

    public final void startLoop() {
        if (running) {
            Thread thready = new Thread(this);
            thready.start();
        }
    }

    public final void addOverlay(TextLayer aLayer) {
        if (!overlays.contains(aLayer)) overlays.addElement(aLayer);
    }

    public final void run() {
        running = false;
        while (!running) {
            try {
                synchronized (this) {
                }
                long startMS = System.currentTimeMillis();
                Graphics gfx = graphics;
                int keystates = view.getKeyStates();
                game.handleKeys(keystates, view.getWidth(), view.getHeight());
                Enumeration e = overlays.elements();
                while (e.hasMoreElements()) {
                    TextLayer nextLayer = (TextLayer)e.nextElement();
                    nextLayer.paint2(gfx);
                }
                view.flushGraphics();
                int deltaMS = (int) (System.currentTimeMillis() - startMS);
                Thread.sleep((1000 / frameRate) - deltaMS > 0 ? (1000
                        / frameRate - deltaMS) : 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        running = true;
        
    }

}
