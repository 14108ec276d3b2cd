import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .gfnt resource: int colour, int outline colour, byte height, byte ascent,
 * short first char, short char count, then per char a byte advance and height bytes of rows, bit 7
 * leftmost. Each glyph is drawn with a one-pixel outline, so the text reads on any background.
 * Text is split at '\n' and wrapped between words at the style's maximum width.
 */
public class Font2 {
  private int color;
  private int outline;
  private int height;
  private int ascent;
  private int first;
  private byte [ ] advance;
  private byte [ ] [ ] rows;
  private Image [ ] glyphs;

  public Font2 (String path) throws Exception {
    // A missing resource makes the first read throw.
    DataInputStream in = new DataInputStream (getClass ( ).getResourceAsStream (path));
    color = in.readInt ( );
    outline = in.readInt ( );
    height = in.readByte ( );
    ascent = in.readByte ( );
    first = in.readShort ( );
    int count = in.readShort ( );
    advance = new byte [ count ];
    // One byte per row, so glyphs are at most 8 pixels wide.
    rows = new byte [ count ] [ height ];
    glyphs = new Image [ count ];
    for (int i = 0; i < count; i++) {
      advance [ i ] = in.readByte ( );
      in.readFully (rows [ i ]);
    }
    in.close ( );
  }

  public int getAscent ( ) {
    return ascent;
  }

  public int getLineHeight ( ) {
    return height;
  }

  private int index (char c) {
    int i = c - first;
    // Characters outside the font are drawn as '?', which must itself lie in the font's range.
    return i >= 0 && i < advance.length ? i : '?' - first;
  }

  private int charsWidth (String s) {
    int w = 0;
    for (int i = 0; i < s.length ( ); i++) w += advance [ index (s.charAt (i)) ];
    return w;
  }

  /**
   * Lines of the text after breaking at '\n' and wrapping at maxWidth.
   */
  private Vector lines (String text, TextStyle style) {
    Vector out = new Vector ( );
    Vector paragraphs = GameView.split (text, '\n');
    for (int p = 0; p < paragraphs.size ( ); p++) {
      String line = "";
      Vector words = GameView.split ((String) paragraphs.elementAt (p), ' ');
      for (int w = 0; w < words.size ( ); w++) {
        String word = (String) words.elementAt (w);
        String joined = line.length ( ) == 0 ? word : line + " " + word;
        // A word wider than maxWidth still gets a line of its own, unwrapped.
        if (line.length ( ) > 0 && charsWidth (joined) > style.maxWidth) {
          out.addElement (line);
          line = word;
        } else {
          line = joined;
        }
      }
      out.addElement (line);
    }
    return out;
  }

  public int getStringWidth (String text, TextStyle style) {
    Vector textLines = lines (text, style);
    int w = 0;
    for (int i = 0; i < textLines.size ( ); i++) w = Math.max (w, charsWidth ((String) textLines.elementAt (i)));
    return w;
  }

  public int getStringHeight (String text, TextStyle style) {
    int n = lines (text, style).size ( );
    // Three lines of height 10 with spacing 2 give 34.
    return n * height + (n - 1) * style.lineSpacing;
  }

  /**
   * Draws the text placed as LabelSprite lays out its bounds: y is the first baseline for
   * vertical align 0, and each line is aligned on x on its own.
   */
  public void drawText (Graphics g, String text, int x, int y, TextStyle style) {
    Vector textLines = lines (text, style);
    int top = y;
    switch (style.getVerticalAlign ( )) {
    case 0:
      // Moves from the baseline to the top of the glyph rows.
      top -= ascent;
      break;
    case 16:
      top -= ascent + height;
      break;
    case 48:
      top -= (ascent + height) / 2;
      break;
    }
    int blockHeight = textLines.size ( ) * height + (textLines.size ( ) - 1) * style.lineSpacing;
    switch (style.getVerticalAnchor ( )) {
    case 4:
      top -= blockHeight;
      break;
    case 8:
      top -= blockHeight / 2;
      break;
    }
    for (int i = 0; i < textLines.size ( ); i++) {
      String line = (String) textLines.elementAt (i);
      int lx = x;
      switch (style.getHorizontalAlign ( )) {
      case 1:
        lx -= charsWidth (line);
        break;
      case 2:
        lx -= charsWidth (line) / 2;
        break;
      }
      for (int c = 0; c < line.length ( ); c++) {
        int gi = index (line.charAt (c));
        // The glyph image has a one-pixel outline border, so it is drawn one pixel up and left.
        g.drawImage (glyph (gi), lx - 1, top - 1, Graphics.TOP | Graphics.LEFT);
        lx += advance [ gi ];
      }
      top += height + style.lineSpacing;
    }
  }

  private boolean lit (int i, int r, int b) {
    return r >= 0 && r < height && b >= 0 && b < 8 && (rows [ i ] [ r ] & (0x80 >> b)) != 0;
  }

  /**
   * The glyph as an image in the font's colours, one pixel wider on each side for the outline,
   * made on first use.
   */
  private Image glyph (int i) {
    if (glyphs [ i ] == null) {
      // Ten columns: 8 glyph bits plus an outline column on each side.
      int [ ] argb = new int [ 10 * (height + 2) ];
      for (int r = -1; r <= height; r++) {
        for (int b = -1; b <= 8; b++) {
          int p = (r + 1) * 10 + b + 1;
          if (lit (i, r, b)) argb [ p ] = 0xFF000000 | color;
          else if (lit (i, r - 1, b) || lit (i, r + 1, b) || lit (i, r, b - 1) || lit (i, r, b + 1)) argb [ p ] = 0xFF000000 | outline;
        }
      }
      glyphs [ i ] = Image.createRGBImage (argb, 10, height + 2, true);
    }
    return glyphs [ i ];
  }
}
