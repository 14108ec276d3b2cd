/**
 * Default counter label.
 */
public class CounterLabel extends ChildGroup {
  /**
   * Item image.
   */
  private Sprite iconNode;
  /**
   * Item text.
   */
  private Sprite textNode;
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

  public CounterLabel (Drawable image, int digits, int iconGap) {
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
    textNode = new Sprite (new Drawable (counterText));
    addChild (textNode);
    int [ ] bounds = textNode.getBounds ( );
    iconNode = new Sprite (image);
    // The icon stands left of the digits, iconGap pixels apart.
    iconNode.alignRight (textNode.getLeft ( ) - iconGap);
    // Non-text icons are centred vertically on the counter text; text icons keep their top
    // alignment.
    if (!(image.getChild (0) instanceof LabelSprite)) {
      iconNode.pos [ 1 ] = bounds [ 1 ] + bounds [ 3 ] / 2;
    }
    addChild (iconNode);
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
    iconNode.setModel (item);
    // Re-aligning after the swap drops the iconGap that the constructor applied.
    iconNode.alignRight (textNode.getLeft ( ));
  }

};
