/*
 * Base painter that fills its bounds, offset from the paint origin, with bgColor when one is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Painter with bounds and an optional background colour filled over them.
 */
public abstract class Paintable implements GameCallback {
  /**
   * Left and top offsets from the paint origin, then width and height.
   */
  public int [ ] bounds = new int [ 4 ];
  public int [ ] bgColor;
  public boolean dirty;

  public boolean paint (Graphics g, int x, int y) {
    if (bgColor != null) {
      g.setColor (bgColor [ 0 ], bgColor [ 1 ], bgColor [ 2 ]);
      g.fillRect (x + bounds [ 0 ], y + bounds [ 1 ], bounds [ 2 ], bounds [ 3 ]);
    }
    // Returns true whether or not a colour was set.
    return true;
  }

  public int [ ] getBounds ( ) {
    return bounds;
  }

  public void setColor (int [ ] color) {
    bgColor = color;
    dirty = true;
  }
}
