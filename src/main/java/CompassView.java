import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// CompassView draws the compass and trail view
// ---------------------------------------------------------------------------
public final class CompassView extends TextLayer {
    
    private PacketParser game;
    private Image targetImage;
    private int spriteFrame = 0;
    private long lastSampleTime = 0L;
    private Vector trail;
    
    public CompassView(PacketParser game) {
        this.game = game;
        try {
            trail=new Vector(21);
            
            targetImage = Image.createImage("/target.png");
        } catch (Exception e) { }
    }
    
    private void drawTrail(Graphics g) {
        // Redraw trail using individual TrailPoint objects
        int count = trail.size();
        
        if (count < 2) return;
        int colours = 0;
        TrailPoint prev = (TrailPoint)trail.lastElement();
        
        for (int idx = count - 2; idx >= 0; idx--) {
			TrailPoint mark = (TrailPoint) trail.elementAt(idx);
            g.setColor(((255 - colours) << 16) | ((255 - colours) << 8));
            colours += 5;
            int x1 = (int) prev.east / game.state.scale;
            int y1 = -(int) prev.north / game.state.scale;
            int x2 = (int) mark.east / game.state.scale;
            int y2 = -(int) mark.north / game.state.scale;
            
            if (Math.abs(x1) < game.screenWidth && Math.abs(y1) < game.screenHeight
                    && Math.abs(x2) < game.screenWidth && Math.abs(y2) < game.screenHeight) {
                g.drawLine(x1, y1, x2, y2);
            }
            prev = mark;
        }
    }
    
    public final void paint2(Graphics g) {
        if (game.state.showPanel) return;
        int cx = game.screenWidth / 2, cy = game.screenHeight / 2;
        g.translate(cx - g.getTranslateX(), cy - g.getTranslateY());
        g.setColor(0x000000);
        g.fillRect(-game.screenWidth / 2, -game.screenHeight / 2, game.screenWidth, game.screenHeight);
        if (!game.state.settingHome) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL);
            g.setFont(f);
            g.setColor(0x00ff00);
            g.drawLine(-game.screenWidth / 2, 0, game.screenWidth / 2, 0);
            g.drawLine(0, -game.screenHeight / 2 + 20, 0, game.screenHeight / 2 - 20);
            int dolx = (game.screenWidth - 150) / 2, spdx = (game.screenWidth - 180) / 2;
            dolx = (dolx < 0) ? 0 : dolx;
            spdx = (spdx < 0) ? 0 : spdx;
            g.setColor(0xffffff);
            g.drawLine(spdx + 10 - game.screenWidth / 2, game.screenHeight / 2 - 3, spdx + 20
                    - game.screenWidth / 2, game.screenHeight / 2 - 3);
            g.drawLine(spdx + 10 - game.screenWidth / 2, game.screenHeight / 2 - 3, spdx + 10
                    - game.screenWidth / 2, game.screenHeight / 2 - 5);
            g.drawLine(spdx + 20 - game.screenWidth / 2, game.screenHeight / 2 - 3, spdx + 20
                    - game.screenWidth / 2, game.screenHeight / 2 - 5);
            g.drawString((game.state.scale * 10) + "m", spdx + 24 - game.screenWidth
                    / 2, game.screenHeight / 2 - 3 - f.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            g.drawString("DIST=" + game.state.distance, dolx + 5 - game.screenWidth
                    / 2, -game.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("ALT="
                    + (game.state.current.altitude - game.state.home.altitude),
                    dolx + 100 - game.screenWidth / 2, -game.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("GPS=" + game.state.satellites, spdx + 90 - game.screenWidth
                    / 2, game.screenHeight / 2 - 3 - f.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            g.drawString("SPD=" + game.state.speedRaw, spdx + 145 - game.screenWidth
                         / 2, game.screenHeight / 2 - 3 - f.getBaselinePosition(),
                Graphics.TOP | Graphics.LEFT);
        }
        double homeEast, homeNorth, nowEast, nowNorth;
        homeEast = game.state.home.longitude.radians
                * ((game.state.home.longitude.positive) ? 1 : -1);
        homeNorth = game.state.home.latitude.radians
                * ((game.state.home.latitude.positive) ? 1 : -1);
        nowEast = game.state.current.longitude.radians
                * ((game.state.current.longitude.positive) ? 1 : -1);
        nowNorth = game.state.current.latitude.radians
                * ((game.state.current.latitude.positive) ? 1 : -1);
        double eastDist = (nowEast - homeEast) * game.state.current.parallelRadius;
        double northDist = (nowNorth - homeNorth) * game.state.current.radius;
        long t = System.currentTimeMillis();
        
        if ((t - lastSampleTime) > 1000L) {
            lastSampleTime = t;
            TrailPoint tp = new TrailPoint(eastDist, northDist);
            trail.addElement(tp);
            if (trail.size() > 20)
                trail.removeElementAt(0);
        }
        if (game.state.settingHome) {
            drawText(g, "SETTING HOME", -90, -12);
            trail.removeAllElements();
        } else {
            double y = northDist;
            double x = eastDist;
            g.setColor(0xffffff);
            int xc = (int) x / game.state.scale, yc = -(int) y / game.state.scale;
            
            g.drawLine(xc, yc, xc + (int) (12 * Math.sin(Math
                    .toRadians(game.state.heading))), yc
                    - (int) (12 * Math.cos(Math.toRadians(game.state.heading))));
            spriteFrame++;
            if (spriteFrame > 4) spriteFrame = 0;
            g.drawRegion(targetImage, spriteFrame * 15, 0, 15, 15,
                    Sprite.TRANS_NONE, xc - 8, yc - 8, Graphics.LEFT | Graphics.TOP);
            // Redraw trail
            
            drawTrail(g);
        }
        System.gc();
    }
    
}
