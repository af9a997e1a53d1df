import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameView extends GameCanvas {

    protected GameView(GameLoop aDelegate) {
        // true suppresses key events for game keys; the loop polls getKeyStates instead.
        super(true);
    }

    protected final void keyPressed(int keyCode) {
    }

    // Makes the canvas graphics available to the game loop
    public final Graphics getGraphics() {
        return super.getGraphics();
    }
}
