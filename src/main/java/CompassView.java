/*
 * Draws the map-style compass view: the origin is moved to the screen centre, the current position
 * is placed relative to home by an equirectangular offset, and a heading line, an animated marker
 * and a fading trail of up to 20 recent positions are drawn. paint samples the position at most
 * about once per second into the shared trail vector, which drawTrail then reads from newest to
 * oldest. All geometry and text come from parser.state, and nothing is drawn while the panel view
 * is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// CompassView draws the compass and trail view
// ---------------------------------------------------------------------------
public final class CompassView extends TextLayer {
    
    private PacketParser parser;
    private Image targetImage;
    private int targetFrame = 0;
    /**
     * Starts at 0 so the first paint records a trail point at once.
     */
    private long lastSampleTime = 0L;
    /**
     * TrailPoints, oldest first.
     */
    private Vector trail;
    
    public CompassView(PacketParser parser) {
        this.parser = parser;
        try {
            // The trail is created before the image load so that it exists even if loading the
            // image throws and the catch swallows the error.
            trail=new Vector(21);
            
            targetImage = Image.createImage("/target.png");
        } catch (Exception e) { }
    }
    
    private void drawTrail(Graphics g) {
        // Redraw trail using individual TrailPoint objects
        int count = trail.size();
        
        // A segment needs two points, so with 0 or 1 points nothing is drawn.
        if (count < 2) return;
        int fade = 0;
        TrailPoint prev = (TrailPoint)trail.lastElement();
        
        // Walks from the newest point back to the oldest, so the newest segment is the brightest.
        for (int idx = count - 2; idx >= 0; idx--) {
			TrailPoint mark = (TrailPoint) trail.elementAt(idx);
            // Equal red and green with no blue gives yellow. fade grows by 5 per segment, so with
            // 20 points the 19th segment is drawn at 255-90=165.
            g.setColor(((255 - fade) << 16) | ((255 - fade) << 8));
            fade += 5;
            // Each coordinate is truncated to int and then integer-divided by scale. North is
            // negated because screen y grows downward.
            int x1 = (int) prev.east / parser.state.scale;
            int y1 = -(int) prev.north / parser.state.scale;
            int x2 = (int) mark.east / parser.state.scale;
            int y2 = -(int) mark.north / parser.state.scale;
            
            // A segment is drawn only if both ends lie within one screen width and height of the
            // centre. Skipped segments still advance prev.
            if (Math.abs(x1) < parser.screenWidth && Math.abs(y1) < parser.screenHeight
                    && Math.abs(x2) < parser.screenWidth && Math.abs(y2) < parser.screenHeight) {
                g.drawLine(x1, y1, x2, y2);
            }
            prev = mark;
        }
    }
    
    public final void paint(Graphics g) {
        if (parser.state.showPanel) return;
        int cx = parser.screenWidth / 2, cy = parser.screenHeight / 2;
        // Moves the origin to the screen centre, whatever translation the Graphics already has.
        g.translate(cx - g.getTranslateX(), cy - g.getTranslateY());
        g.setColor(0x000000);
        g.fillRect(-parser.screenWidth / 2, -parser.screenHeight / 2, parser.screenWidth, parser.screenHeight);
        if (!parser.state.settingHome) {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                  Font.SIZE_SMALL);
            g.setFont(f);
            g.setColor(0x00ff00);
            g.drawLine(-parser.screenWidth / 2, 0, parser.screenWidth / 2, 0);
            g.drawLine(0, -parser.screenHeight / 2 + 20, 0, parser.screenHeight / 2 - 20);
            // Left edges that centre a 150-pixel top row and a 180-pixel bottom row, clamped to 0
            // on narrow screens. A 240-pixel screen gives 45 and 30.
            int topX = (parser.screenWidth - 150) / 2, bottomX = (parser.screenWidth - 180) / 2;
            topX = (topX < 0) ? 0 : topX;
            bottomX = (bottomX < 0) ? 0 : bottomX;
            g.setColor(0xffffff);
            // Scale bar: a 10-pixel line with short end ticks, labelled scale*10 m, so one pixel
            // stands for scale metres.
            g.drawLine(bottomX + 10 - parser.screenWidth / 2, parser.screenHeight / 2 - 3, bottomX + 20
                    - parser.screenWidth / 2, parser.screenHeight / 2 - 3);
            g.drawLine(bottomX + 10 - parser.screenWidth / 2, parser.screenHeight / 2 - 3, bottomX + 10
                    - parser.screenWidth / 2, parser.screenHeight / 2 - 5);
            g.drawLine(bottomX + 20 - parser.screenWidth / 2, parser.screenHeight / 2 - 3, bottomX + 20
                    - parser.screenWidth / 2, parser.screenHeight / 2 - 5);
            g.drawString((parser.state.scale * 10) + "m", bottomX + 24 - parser.screenWidth
                    / 2, parser.screenHeight / 2 - 3 - f.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            g.drawString("DIST=" + parser.state.distance, topX + 5 - parser.screenWidth
                    / 2, -parser.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("ALT="
                    + (parser.state.current.altitude - parser.state.home.altitude),
                    topX + 100 - parser.screenWidth / 2, -parser.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("GPS=" + parser.state.satellites, bottomX + 90 - parser.screenWidth
                    / 2, parser.screenHeight / 2 - 3 - f.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
            g.drawString("SPD=" + parser.state.speedRaw, bottomX + 145 - parser.screenWidth
                         / 2, parser.screenHeight / 2 - 3 - f.getBaselinePosition(),
                Graphics.TOP | Graphics.LEFT);
        }
        double homeEast, homeNorth, nowEast, nowNorth;
        // Signed angles in radians: the stored magnitude is multiplied by +1 or -1 according to
        // the positive flag.
        homeEast = parser.state.home.longitude.radians
                * ((parser.state.home.longitude.positive) ? 1 : -1);
        homeNorth = parser.state.home.latitude.radians
                * ((parser.state.home.latitude.positive) ? 1 : -1);
        nowEast = parser.state.current.longitude.radians
                * ((parser.state.current.longitude.positive) ? 1 : -1);
        nowNorth = parser.state.current.latitude.radians
                * ((parser.state.current.latitude.positive) ? 1 : -1);
        // Equirectangular offset from home: the longitude difference times parallelRadius gives
        // east, and the latitude difference times radius gives north. For example, 0.0001 rad on a
        // 6,371,000 radius gives about 637.
        double eastDist = (nowEast - homeEast) * parser.state.current.parallelRadius;
        double northDist = (nowNorth - homeNorth) * parser.state.current.radius;
        long t = System.currentTimeMillis();
        
        // Samples only when more than 1000 ms have passed. Once there are more than 20 points, the
        // oldest is dropped.
        if ((t - lastSampleTime) > 1000L) {
            lastSampleTime = t;
            trail.addElement(new TrailPoint(eastDist, northDist));
            if (trail.size() > 20)
                trail.removeElementAt(0);
        }
        if (parser.state.settingHome) {
            drawText(g, "SETTING HOME", -90, -12);
            // While home is being set, the trail is emptied every frame, so no point gathered
            // before the home is fixed survives.
            trail.removeAllElements();
        } else {
            g.setColor(0xffffff);
            int xc = (int) eastDist / parser.state.scale, yc = -(int) northDist / parser.state.scale;
            
            g.drawLine(xc, yc, xc + (int) (12 * Math.sin(Math
                    .toRadians(parser.state.heading))), yc
                    - (int) (12 * Math.cos(Math.toRadians(parser.state.heading))));
            // Cycles through frames 0 to 4 of 15-pixel cells, one step per paint. The -8 offset
            // centres the 15x15 frame on the position.
            targetFrame++;
            if (targetFrame > 4) targetFrame = 0;
            g.drawRegion(targetImage, targetFrame * 15, 0, 15, 15,
                    Sprite.TRANS_NONE, xc - 8, yc - 8, Graphics.LEFT | Graphics.TOP);
            // Redraw trail
            
            drawTrail(g);
        }
        System.gc();
    }
    
}
