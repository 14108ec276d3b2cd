import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple text rendering sprite.
 */
public class LabelSprite extends Paintable {
  private String text;
  private Font2 renderer;
  private TextStyle style;
  private int[] padding;

  public LabelSprite (Font2 renderer, TextStyle style, String text, int[] padding) {
    this.text = text;
    this.style = style;
    this.renderer = renderer;
    this.padding = padding;
    layoutText ( );
  }

  /**
   * Runs from the constructor and from setText, so it must leave bounds fully valid for the
   * current text.
   */
  private void layoutText ( ) {
    int ascent = renderer.getAscent ( );
    int lineHeight = renderer.getLineHeight ( );
    bounds [ 2 ] = renderer.getStringWidth (text, style);
    bounds [ 3 ] = renderer.getStringHeight (text, style);
    switch (style.getHorizontalAlign ( )) {
    case 0:
      bounds [ 0 ] = 0;
      break;
    case 1:
      // Alignment 1 places the whole width to the left of the origin; alignment 2 centres it, so
      // width 41 gives a left edge of -20.
      bounds [ 0 ] = 0 - bounds [ 2 ];
      break;
    case 2:
      bounds [ 0 ] = 0 - bounds [ 2 ] / 2;
      break;
    }
    // The top starts from the origin on every call, so a new text does not shift it again.
    bounds [ 1 ] = 0;
    switch (style.getVerticalAlign ( )) {
    case 0:
      bounds [ 1 ] -= ascent;
      break;
    case 16:
      bounds [ 1 ] -= ascent + lineHeight;
      break;
    case 48:
      bounds [ 1 ] -= (ascent + lineHeight) / 2;
      break;
    }
    switch (style.getVerticalAnchor ( )) {
    // Anchor 4 lifts the block by its full height and anchor 8 by half of it, on top of the
    // vertical alignment shift.
    case 4:
      bounds [ 1 ] -= bounds [ 3 ];
      break;
    case 8:
      bounds [ 1 ] -= bounds [ 3 ] / 2;
      break;
    }
    // Padding only grows the bounds when a background colour is set; without one, the text keeps
    // its tight size.
    if (padding != null && bgColor != null) {
      bounds [ 0 ] -= padding [ 0 ];
      // Width and height grow by both sides, while the left and top move by one side only, so the
      // text stays where it was inside the box.
      bounds [ 2 ] += padding [ 2 ] + padding [ 0 ];
      bounds [ 1 ] -= padding [ 1 ];
      bounds [ 3 ] += padding [ 3 ] + padding [ 1 ];
      dirty = true;
    }
  }

  public void setText (String text) {
    this.text = text;
    layoutText ( );
  }

  public Image render ( ) {
    // Wrapping this sprite in a temporary Sprite gives bounds in image space, which then size the
    // off-screen image.
    Sprite temp = new Sprite (new Drawable (this));
    int width = temp.getBounds ( ) [ 2 ];
    int height = temp.getBounds ( ) [ 3 ];
    Image img = GameView.createAlignedImage (temp.getBounds ( ) [ 2 ], temp.getBounds ( ) [ 3 ], 0);
    Graphics g = img.getGraphics ( );
    if (bgColor == null) {
      // With no background colour, the image is filled with the key colour, which unmask
      // below turns transparent after drawing.
      g.setColor (GameView.colorGreen [ 0 ], GameView.colorGreen [ 1 ], GameView.colorGreen [ 2 ]);
      g.fillRect (0, 0, width, height);
    }
    else {
      g.setColor (bgColor [ 0 ], bgColor [ 1 ], bgColor [ 2 ]);
      g.fillRect (0, 0, width, height);
    }
    switch (style.getHorizontalAlign ( )) {
    case 0:
      temp.pos [ 0 ] = 0;
      break;
    case 1:
      // The origin is moved to match the alignment so right or centred text lands inside the image
      // instead of at negative x.
      temp.pos [ 0 ] = width;
      break;
    case 2:
      temp.pos [ 0 ] = width / 2;
      break;
    }
    temp.alignTop (0);
    temp.animateAndPaint (0, 0, g);
    if (bgColor == null) {
      img = GameView.unmask (img, GameView.colorGreen);
    }
    return img;
  }

  public boolean paint (Graphics g, int ox, int oy) {
    // With padding and a background colour, the base background is painted first, and the text is
    // then moved inward by the left or right padding to match the enlarged bounds.
    if (padding != null && bgColor != null) {
      super.paint (g, ox, oy);
      switch (style.getHorizontalAlign ( )) {
      case 0:
        renderer.drawText (g, text, ox + padding [ 0 ], oy, style);
        break;
      case 1:
        renderer.drawText (g, text, ox - padding [ 2 ], oy, style);
        break;
      case 2:
        renderer.drawText (g, text, ox, oy, style);
        break;
      }
    }
    else {
      renderer.drawText (g, text, ox, oy, style);
    }
    return true;
  }

  public int[] getBounds ( ) {
    return bounds;
  }

  /**
   * The padding depends on the background colour, so a colour set after construction lays the
   * text out again.
   */
  public void setColor (int [ ] color) {
    super.setColor (color);
    layoutText ( );
  }

};
