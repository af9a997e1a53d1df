import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// InfoPanel draws the instrument panel view (nav panel + star + BT icon)
// ---------------------------------------------------------------------------
public final class InfoPanel extends TextLayer {

    private PacketParser game;
    private Image panelImage, mapBuffer, starImage, btImage, pointerImage;
    private PointerSprite pointerSprite;

    public InfoPanel(PacketParser game) {
        this.game = game;
        try {
            panelImage = Image.createImage("/panel.png");
            starImage = Image.createImage("/star.png");
            btImage = Image.createImage("/BT_conn.png");
            pointerImage = Image.createImage("/pointer.png");
                pointerSprite = new PointerSprite(pointerImage, 36, 36);
        } catch (Exception e) { }
    }

    public final void paint2(Graphics g) {
        if (!game.state.showPanel) return;
        int screenW = game.screenWidth, screenH = game.screenHeight;
        g.setColor(0x000000);
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
        g.fillRect(0, 0, screenW, screenH);
        Graphics g2;
        if (game.landscape) {
            mapBuffer = null;
            screenW = game.screenHeight;
            mapBuffer = Image.createImage(game.screenHeight, game.screenWidth);
            g2 = mapBuffer.getGraphics();
            g2.setColor(0x000000);
            g2.translate(0 - g2.getTranslateX(), 0 - g2.getTranslateY());
            g2.fillRect(0, 0, game.screenHeight, game.screenWidth);
            g2.translate((game.screenHeight - 237) / 2 - g2.getTranslateX(),
                         (game.scroll) - g2.getTranslateY());
        } else {
            g2 = g;
            g.translate((screenW - 237) / 2 - g2.getTranslateX(),
                        (game.scroll) - g2.getTranslateY());
        }
        g2.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        String wtext = (game.state.signal > 9) ? "9"
                : game.state.signal + "";
        drawText(g2, wtext, 34, 50);
        int vframe = game.starFrame;
        g2.drawRegion(starImage, vframe * 30, 1, 31, 30,
                      Sprite.TRANS_NONE, 200, 5, Graphics.LEFT | Graphics.TOP);
        int vframe2 = game.connected ? 23 : 0;
        g2.drawRegion(btImage, vframe2, 0, 23, 23,
                      Sprite.TRANS_NONE, 205, 52, Graphics.LEFT | Graphics.TOP);
        int vframe3 = ((game.state.pointerAngle + 4) / 9) % 40;
        if (vframe3 < 6) {
            pointerSprite.setTransform(Sprite.TRANS_NONE);
            pointerSprite.setFrame(vframe3);
            pointerSprite.setPosition(114, 11);
        } else if (vframe3 < 11) {
            pointerSprite.setFrame(4 - (vframe3 - 6));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
            pointerSprite.setPosition(114, 11);
        } else if (vframe3 < 16) {
            pointerSprite.setFrame(vframe3 - 10);
            pointerSprite.setTransform(Sprite.TRANS_ROT90);
            pointerSprite.setPosition(114, 37);
        } else if (vframe3 < 21) {
            pointerSprite.setFrame(4 - (vframe3 - 16));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
            pointerSprite.setPosition(114, 37);
        } else if (vframe3 < 26) {
            pointerSprite.setFrame(vframe3 - 20);
            pointerSprite.setTransform(Sprite.TRANS_ROT180);
            pointerSprite.setPosition(88, 37);
        } else if (vframe3 < 31) {
            pointerSprite.setFrame(4 - (vframe3 - 26));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
            pointerSprite.setPosition(88, 37);
        } else if (vframe3 < 36) {
            pointerSprite.setFrame(vframe3 - 30);
            pointerSprite.setTransform(Sprite.TRANS_ROT270);
            pointerSprite.setPosition(88, 11);
        } else {
            pointerSprite.setFrame(5 - (vframe3 - 35));
            pointerSprite.setTransform(Sprite.TRANS_MIRROR);
            pointerSprite.setPosition(88, 11);
        }
        pointerSprite.paint(g2);
        
        if (!game.state.settingHome)
            drawReadouts(g2, 0, 85);
        else
            drawText(g2, "SETTING HOME", 28, 110);
        if (game.landscape) {
            g.translate(0 - g.getTranslateX(),
                        (game.screenHeight - screenW) / 2 - g.getTranslateY());
            g.drawRegion(mapBuffer, 0, 0, mapBuffer.getWidth(),
                    mapBuffer.getHeight(), Sprite.TRANS_ROT270, 0, 0,
                    Graphics.LEFT | Graphics.TOP);
            mapBuffer = null;
        }
        System.gc();
    }

    private void drawReadouts(Graphics gfx, int xOffset, int yOffset) {
        for (int i = 0; i < 9; i++) {
            if (i % 2 == 1)
                gfx.setColor(0x000000);
            else
                gfx.setColor(0x282828);
            gfx.fillRect(0, 85 + i * 25, 237, 25);
        }
        drawText(gfx, "DST   " + game.distance + "M", 30, 85);
        drawText(gfx, "SPD   " + game.state.speedRaw + "KPH", 30, 110);
        drawText(gfx, "ALT   "
                + ((game.state.current.altitude - game.state.home.altitude) / 10)
                + "M", 30, 135);
        drawText(gfx, "GPS   " + game.state.satellites, 30, 160);
        long tElapsed = 0;

        if (game.state.homeSet)
            tElapsed = (System.currentTimeMillis() - game.state.homeTime) / 1000L;
        drawText(gfx, "TIM   " + (tElapsed / 60) + "#" + (tElapsed % 60) + "$",
                 30, 185);
        drawText(gfx, "HED   " + game.state.heading + "@", 30, 210);
        drawText(gfx, "ELE   " + (int) (game.state.current.altitude / (10))
                + "M", 30, 235);
        String dist = game.state.current.longitude.seconds + "";
        int idx = dist.indexOf('.');

        if (idx >= 0 && (idx + 2 < dist.length()))
            dist = dist.substring(0, idx + 3);
        dist += "$";
        drawText(gfx, (game.state.current.longitude.positive ? "E " : "W ") +
                game.state.current.longitude.degrees + "@"
                + game.state.current.longitude.minutes + "#" + dist, 15, 260);
        dist = game.state.current.latitude.seconds + "";
        idx = dist.indexOf('.');

        if (idx >= 0 && (idx + 2 < dist.length()))
            dist = dist.substring(0, idx + 3);
        dist += "$";
        drawText(gfx, (game.state.current.latitude.positive ? "N " : "S ") +
                game.state.current.latitude.degrees + "@"
                + game.state.current.latitude.minutes + "#" + dist, 15, 285);
    }

}
