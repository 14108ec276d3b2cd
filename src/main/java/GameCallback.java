import javax.microedition.lcdui.Graphics;

/**
 * Painter that a Drawable shows as one of its frames.
 */
public interface GameCallback {
  /**
   * Paints at the given origin; false asks the owning sprite to detach.
   */
  boolean paint (Graphics g, int x, int y);

  /**
   * Gets drawing bounds as (left, top, width, height) relative to the origin.
   */
  int [ ] getBounds ( );
}
