import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Painter drawing a plain string in the default system font and the current colour, centred on
 * the origin horizontally with its top on the origin.
 */
public class SimpleText implements GameCallback {
    private final String text;

    private final int[] bounds;

    public SimpleText(String text) {
        this.text = text;
        Font font = Font.getDefaultFont();
        int w = font.stringWidth(text);
        // Matches the TOP | HCENTER anchor used in paint. It is measured once, against the default
        // font.
        bounds = new int[] { 0 - w / 2, 0, w, font.getHeight() };
    }

    public boolean paint(Graphics g, int x, int y) {
        // The font is set on every paint because the Graphics may carry another painter's font.
        g.setFont(Font.getDefaultFont());
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
        return true;
    }

    public int[] getBounds() {
        return bounds;
    }
}
