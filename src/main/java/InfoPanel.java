/*
 * Draws the instrument panel when parser.state.showPanel is set: a 237-pixel-wide panel image with
 * a signal digit, an animated star, a Bluetooth icon, a pointer sprite and text readouts below. In
 * portrait it draws straight to the screen Graphics. In landscape it draws into a buffer with
 * swapped dimensions, then draws that buffer rotated by 270 degrees so it fills the screen. The
 * pointer angle is reduced to one of 40 steps, and each step picks a frame, a transform and a
 * quadrant position for PointerSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// InfoPanel draws the instrument panel view (nav panel + star + BT icon)
// ---------------------------------------------------------------------------
public final class InfoPanel extends TextLayer {

    private PacketParser parser;
    private Image panelImage, landscapeBuffer, starImage, btImage, pointerImage;
    private PointerSprite pointerSprite;

    public InfoPanel(PacketParser parser) {
        this.parser = parser;
        // Any image that fails to load is left null, and the error is swallowed.
        try {
            panelImage = Image.createImage("/panel.png");
            starImage = Image.createImage("/star.png");
            btImage = Image.createImage("/BT_conn.png");
            pointerImage = Image.createImage("/pointer.png");
                pointerSprite = new PointerSprite(pointerImage, 36, 36);
        } catch (Exception e) { }
    }

    public final void paint(Graphics g) {
        // Works opposite to CompassView, which draws only when showPanel is false.
        if (!parser.state.showPanel) return;
        int screenW = parser.screenWidth, screenH = parser.screenHeight;
        g.setColor(0x000000);
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        g.fillRect(0, 0, screenW, screenH);
        Graphics g2;
        // The buffer is screenHeight wide and screenWidth tall, so that after rotation it matches
        // the screen.
        if (parser.landscape) {
            landscapeBuffer = null;
            screenW = parser.screenHeight;
            landscapeBuffer = Image.createImage(parser.screenHeight, parser.screenWidth);
            g2 = landscapeBuffer.getGraphics();
            g2.setColor(0x000000);
            g2.translate(0 - g2.getTranslateX(), 0 - g2.getTranslateY());
            g2.fillRect(0, 0, parser.screenHeight, parser.screenWidth);
            // Centres the 237-pixel panel across the width and shifts it down by parser.scroll. A
            // width of 240 gives an x offset of 1.
            g2.translate((parser.screenHeight - 237) / 2 - g2.getTranslateX(),
                         (parser.scroll) - g2.getTranslateY());
        } else {
            g2 = g;
            g.translate((screenW - 237) / 2 - g2.getTranslateX(),
                        (parser.scroll) - g2.getTranslateY());
        }
        g2.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Capped to one glyph: any value above 9 is shown as 9.
        String signalText = (parser.state.signal > 9) ? "9"
                : parser.state.signal + "";
        drawText(g2, signalText, 34, 50);
        // Star frames sit 30 pixels apart in the strip and are selected by parser.starFrame.
        g2.drawRegion(starImage, parser.starFrame * 30, 1, 31, 30,
                      Sprite.TRANS_NONE, 200, 5, Graphics.LEFT | Graphics.TOP);
        // Uses the second 23-pixel icon frame when connected and the first otherwise.
        int btFrameX = parser.connected ? 23 : 0;
        g2.drawRegion(btImage, btFrameX, 0, 23, 23,
                      Sprite.TRANS_NONE, 205, 52, Graphics.LEFT | Graphics.TOP);
        // Rounds the angle to the nearest 9 degrees and wraps it into 40 steps. An angle of 47
        // gives 51/9 = 5, and 100 gives 104/9 = 11.
        int pointerStep = ((parser.state.pointerAngle + 4) / 9) % 40;
        // Each branch reuses frames 0-5: plain rotations count the frame up, and mirrored
        // transforms count it back down. The position picks one of four 36-pixel cells, at x 88 or
        // 114 and y 11 or 37.
        if (pointerStep < 6) {
            pointerSprite.setTransform(Sprite.TRANS_NONE);
            pointerSprite.setFrame(pointerStep);
            pointerSprite.setPosition(114, 11);
        } else if (pointerStep < 11) {
            pointerSprite.setFrame(4 - (pointerStep - 6));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
            pointerSprite.setPosition(114, 11);
        } else if (pointerStep < 16) {
            pointerSprite.setFrame(pointerStep - 10);
            pointerSprite.setTransform(Sprite.TRANS_ROT90);
            pointerSprite.setPosition(114, 37);
        } else if (pointerStep < 21) {
            pointerSprite.setFrame(4 - (pointerStep - 16));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            pointerSprite.setPosition(114, 37);
        } else if (pointerStep < 26) {
            pointerSprite.setFrame(pointerStep - 20);
            pointerSprite.setTransform(Sprite.TRANS_ROT180);
            pointerSprite.setPosition(88, 37);
        } else if (pointerStep < 31) {
            pointerSprite.setFrame(4 - (pointerStep - 26));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
            pointerSprite.setPosition(88, 37);
        } else if (pointerStep < 36) {
            pointerSprite.setFrame(pointerStep - 30);
            pointerSprite.setTransform(Sprite.TRANS_ROT270);
            pointerSprite.setPosition(88, 11);
        } else {
            pointerSprite.setFrame(5 - (pointerStep - 35));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR);
            pointerSprite.setPosition(88, 11);
        }
        pointerSprite.paint(g2);
        
        if (!parser.state.settingHome)
            drawReadouts(g2, 0, 85);
        else
            drawText(g2, "SETTING HOME", 28, 110);
        if (parser.landscape) {
            // screenW now holds screenHeight, so this vertical offset works out to 0.
            g.translate(0 - g.getTranslateX(),
                        (parser.screenHeight - screenW) / 2 - g.getTranslateY());
            // Rotating by 270 degrees turns the screenHeight-by-screenWidth buffer into an image
            // the size of the screen.
            g.drawRegion(landscapeBuffer, 0, 0, landscapeBuffer.getWidth(),
                    landscapeBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            // Drops the per-frame buffer so it can be collected. A new buffer is allocated on
            // every landscape paint.
            landscapeBuffer = null;
        }
        System.gc();
    }

    private void drawReadouts(Graphics gfx, int xOffset, int yOffset) {
        // Nine alternating 25-pixel stripes from y 85 to 310, one behind each readout row; the
        // rows are drawn 25 pixels apart.
        for (int i = 0; i < 9; i++) {
            if (i % 2 == 1)
                gfx.setColor(0x000000);
            else
                gfx.setColor(0x282828);
            gfx.fillRect(0, 85 + i * 25, 237, 25);
        }
        drawText(gfx, "DST   " + parser.distance + "M", 30, 85);
        drawText(gfx, "SPD   " + parser.state.speedRaw + "KPH", 30, 110);
        // Altitudes are divided by 10 before the M label. ALT is relative to home, while ELE is
        // the absolute value.
        drawText(gfx, "ALT   "
                + ((parser.state.current.altitude - parser.state.home.altitude) / 10)
                + "M", 30, 135);
        drawText(gfx, "GPS   " + parser.state.satellites, 30, 160);
        long tElapsed = 0;

        // Elapsed time counts from homeTime only once home is set; otherwise it shows 0.
        if (parser.state.homeSet)
            tElapsed = (System.currentTimeMillis() - parser.state.homeTime) / 1000L;
        // Minutes, then seconds; the # and $ characters select font glyphs 40 and 41.
        drawText(gfx, "TIM   " + (tElapsed / 60) + "#" + (tElapsed % 60) + "$",
                 30, 185);
        drawText(gfx, "HED   " + parser.state.heading + "@", 30, 210);
        drawText(gfx, "ELE   " + parser.state.current.altitude / 10
                + "M", 30, 235);
        String seconds = parser.state.current.longitude.seconds + "";
        int idx = seconds.indexOf('.');

        // Keeps at most two decimals: 12.3456 becomes 12.34. A value such as 12.3 is left as is,
        // because idx+2 is not below its length.
        if (idx >= 0 && (idx + 2 < seconds.length()))
            seconds = seconds.substring(0, idx + 3);
        seconds += "$";
        // The hemisphere letter comes from positive. Degrees, minutes and seconds are separated by
        // the @ and # glyphs.
        drawText(gfx, (parser.state.current.longitude.positive ? "E " : "W ") +
                parser.state.current.longitude.degrees + "@"
                + parser.state.current.longitude.minutes + "#" + seconds, 15, 260);
        seconds = parser.state.current.latitude.seconds + "";
        idx = seconds.indexOf('.');

        if (idx >= 0 && (idx + 2 < seconds.length()))
            seconds = seconds.substring(0, idx + 3);
        seconds += "$";
        drawText(gfx, (parser.state.current.latitude.positive ? "N " : "S ") +
                parser.state.current.latitude.degrees + "@"
                + parser.state.current.latitude.minutes + "#" + seconds, 15, 285);
    }

}
