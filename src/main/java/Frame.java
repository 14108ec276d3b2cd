import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Region of an image painted centred on the origin, shifted by (x, y).
 */
public class Frame implements GameCallback {
  private final Image image;
  private final int [ ] src;
  private final int [ ] bounds;

  /**
   * src is the region {x, y, width, height} of the image, or null for all of it; bounds, or null
   * for the centred region, are the frame's bounds relative to the origin.
   */
  public Frame (int x, int y, Image image, int [ ] src, int [ ] bounds) {
    this.image = image;
    this.src = src != null ? src : new int [ ] { 0, 0, image.getWidth ( ), image.getHeight ( ) };
    // A 16 by 10 region at (0, 0) gets bounds {-8, -5, 16, 10}. Odd sizes put the extra pixel
    // right and below.
    this.bounds = bounds != null ? bounds : new int [ ] { x - this.src [ 2 ] / 2, y - this.src [ 3 ] / 2, this.src [ 2 ], this.src [ 3 ] };
  }

  public boolean paint (Graphics g, int x, int y) {
    g.drawRegion (image, src [ 0 ], src [ 1 ], src [ 2 ], src [ 3 ], 0, x + bounds [ 0 ], y + bounds [ 1 ], Graphics.TOP | Graphics.LEFT);
    return true;
  }

  public int [ ] getBounds ( ) {
    return bounds;
  }
}
