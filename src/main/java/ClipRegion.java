/*
 * A screen-space rectangle painted in a solid colour, either filled or as an outline, shifted by
 * the paint origin. The no-argument form starts as a hidden zero-size region, and setBounds makes
 * a region visible.
 */
import javax.microedition.lcdui.Graphics;

public class ClipRegion implements GameCallback {
    public int[] bounds;
    public int[] color = GameView.colorBlack;
    public boolean filled = true;
    public boolean visible;

    public ClipRegion(int x, int y, int w, int h) {
        bounds = GameView.makeRect(x, y, w, h);
        visible = true;
    }

    public ClipRegion() {
        this(0, 0, 0, 0);
        visible = false;
    }

    /**
     * A hidden region or a null colour paints nothing; true is returned either way.
     */
    public boolean paint(Graphics g, int dx, int dy) {
        if(visible && color != null) {
            g.setColor(color[0], color[1], color[2]);
            if(isFilled()) {
                g.fillRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
            } else {
                g.drawRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Writes into the existing array, so arrays already obtained from getBounds see the new
     * values.
     */
    public void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        visible = true;
    }

    public int[] getBounds() {
        return bounds != null ? bounds : ChildGroup.ZERO_BOUNDS;
    }

    public void setColor(int[] c) {
        color = c;
    }

    public void setFilled(boolean f) {
        filled = f;
    }

    public boolean isFilled() {
        return filled;
    }
}
