import javax.microedition.lcdui.Graphics;

/**
 * Expanding ring effect: a wave of concentric circles that grows from the paint origin out to
 * radius. The outer circle has the colour color, and each of the circleCount - 1 circles trailing
 * inside it is GAP pixels further in and one step darker (shade subtracted once more). The wave
 * grows by STEP pixels on every paint; once its last circle has passed radius, paint returns
 * false and the sprite showing it detaches, which tells its listener that the effect is over.
 */
public class Ring implements GameCallback {
  public int[] color;
  public int[] shade;
  public int radius;
  private int circleCount = 1;
  private int spread;
  private int[] bounds = new int[4];

  /**
   * A ring reaching a quarter of the view width.
   */
  public Ring() {
    this(GameView.viewWidth / 4);
  }

  public Ring(int radius) {
    this.radius = radius;
  }

  /**
   * Sets how many circles the wave has.
   */
  public void setCircleCount(int circleCount) {
    this.circleCount = circleCount;
  }

  public boolean paint(Graphics g, int x, int y) {
    // The wave ends once its innermost circle, (circleCount - 1) * GAP behind the outer one, has
    // passed radius. With radius 40 and 3 circles, that is when spread passes 46.
    if (spread - (circleCount - 1) * GAP > radius) {
      return false;
    }
    int[] circleColor = color;
    for (int i = 0; i < circleCount; i++) {
      int r = spread - i * GAP;
      // Circles not yet out of the centre or already past radius are not drawn.
      if (r > 0 && r <= radius) {
        g.setColor(circleColor[0], circleColor[1], circleColor[2]);
        g.drawArc(x - r, y - r, r * 2, r * 2, 0, 360);
      }
      // Every circle is darkened, drawn or not, so a circle's shade depends only on its place in
      // the wave.
      circleColor = GameView.subtractClamped(circleColor, shade);
    }
    spread += STEP;
    return true;
  }

  /**
   * The square the full-grown ring covers, centred on the origin.
   */
  public int[] getBounds() {
    bounds[0] = -radius;
    bounds[1] = -radius;
    // Plus one because a circle of radius r drawn from x - r with width 2r covers 2r + 1 pixels.
    bounds[2] = radius * 2 + 1;
    bounds[3] = radius * 2 + 1;
    return bounds;
  }

  static final int STEP = 4;
  static final int GAP = 3;
}
