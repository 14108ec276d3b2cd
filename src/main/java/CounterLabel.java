/**
 * Default counter label.
 */
public class CounterLabel extends ChildGroup {
  /**
   * Item image.
   */
  private Sprite valueNode;
  /**
   * Item text.
   */
  private Sprite labelNode;
  /**
   * Drawable for the label.
   */
  private LabelSprite counterText;
  /**
   * Item digit count or <code>0</code> if the number of digits is not preset.
   */
  private int digits;
  /**
   * Font used for the labels.
   */
  private static Font2 renderer;
  /**
   * Default text style.
   */
  private static TextStyle style = new TextStyle (-1, 3, 56, GameView.viewWidth);

  public static void setRenderer (Font2 font) {
    renderer = font;
  }

  public CounterLabel (String text, int digits) {
    this (new Drawable (new LabelSprite (renderer, style, text + ":", null)), digits, 0);
  }

  public CounterLabel (Drawable image, int digits) {
    this (image, digits, 0);
  }

  public CounterLabel (Drawable image, int digits, int labelGap) {
    super ( );
    this.digits = digits;
    String txt = null;
    if (digits > 0) {
      // A positive digit count zero-pads the value to a fixed width; otherwise the value is shown
      // as plain decimal.
      txt = GameView.zeroPad (0, digits);
    }
    else {
      txt = "" + 0;
    }
    counterText = new LabelSprite (renderer, style, txt, null);
    labelNode = new Sprite (new Drawable (counterText));
    addChild (labelNode);
    int [ ] bounds = labelNode.getBounds ( );
    valueNode = new Sprite (image);
    // The icon stands left of the digits, labelGap pixels apart.
    valueNode.alignRight (labelNode.getLeft ( ) - labelGap);
    // Non-text icons are centred vertically on the counter text; text icons keep their top
    // alignment.
    if (!(image.getChild (0) instanceof LabelSprite)) {
      valueNode.pos [ 1 ] = bounds [ 1 ] + bounds [ 3 ] / 2;
    }
    addChild (valueNode);
  }

  public void setValue (int value) {
    if (digits > 0) {
      counterText.setText (GameView.zeroPad (value, digits));
    }
    else {
      counterText.setText ("" + value);
    }
  }

  public void setIcon (Drawable item) {
    valueNode.setModel (item);
    // Re-aligning after the swap drops the labelGap that the constructor applied.
    valueNode.alignRight (labelNode.getLeft ( ));
  }

};
