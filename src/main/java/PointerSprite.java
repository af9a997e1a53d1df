/*
 * A plain Sprite that cuts the image into cells of the given frame size. InfoPanel sets its frame,
 * transform and position before each paint.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ---------------------------------------------------------------------------
// PointerSprite animates the panel indicator
// ---------------------------------------------------------------------------
public final class PointerSprite extends Sprite {

    public PointerSprite(Image aImage, int aFrameWidth, int aFrameHeight) {
        super(aImage, aFrameWidth, aFrameHeight);
    }
}
