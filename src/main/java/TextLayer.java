/*
 * Base class for the layers that GameLoop paints each frame. Subclasses implement paint, and
 * drawText renders strings from a strip of 15-by-25 glyph cells loaded once from /font.png.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// TextLayer draws nav strings in a fixed-width bitmap font
// ---------------------------------------------------------------------------
public abstract class TextLayer {

    private Image fontImage;

    public TextLayer() {
        try {
            fontImage = Image.createImage("/font.png");
        } catch (Exception e) { }
    }

    public abstract void paint(Graphics g);

    protected final void drawText(Graphics gfx, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            char n = text.charAt(i);
            int letter;
            // Digits map to cells 0-9 and upper-case letters to cells 10-35. Lower-case letters
            // fall through to the default case and are not drawn.
            if ((n >= '0') && (n <= '9')) letter = n - '0';
            else if ((n >= 'A') && (n <= 'Z')) letter = n - 'A' + 10;
            else {
                switch (n) {
                case ' ':
                    letter = -1;
                    break;
                case '.':
                    letter = 37;
                    break;
                case '-':
                    letter = 38;
                    break;
                case '@':
                    letter = 39;
                    break;
                case '#':
                    letter = 40;
                    break;
                case '$':
                    letter = 41;
                    break;
                // Spaces and unknown characters draw nothing but still take up a 15-pixel slot,
                // since each character is placed at x + i*15.
                default:
                    letter = -1;
                break;
                }
            }
            // Cell n starts at pixel 1 + 15n, so 'A' is cell 10 and starts at pixel 151.
            if (letter != -1)
                gfx.drawRegion(fontImage, 1 + (letter * 15), 0, 15, 25,
                        Sprite.TRANS_NONE, x + (i * 15), y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
