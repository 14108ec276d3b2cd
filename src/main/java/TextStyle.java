/**
 * Layout settings of a text: line spacing, alignment flags and wrap width. The first argument, a
 * highlighted line, is not used in drawing.
 * Flags: bits 0-1 horizontal align (0 left, 1 right, 2 centre), bits 2-3 vertical anchor (4 bottom,
 * 8 middle), bits 4-5 vertical align (0 top line, 16 below it, 48 half way).
 */
public class TextStyle {
  public int lineSpacing;
  public int flags;
  public int maxWidth;

  public TextStyle (int highlightLine, int lineSpacing, int flags, int maxWidth) {
    this.lineSpacing = lineSpacing;
    this.flags = flags;
    this.maxWidth = maxWidth;
  }

  public int getHorizontalAlign ( ) {
    return flags & 3;
  }

  public int getVerticalAnchor ( ) {
    // The bits are masked, not shifted, so this returns 0, 4, 8 or 12.
    return flags & 12;
  }

  public int getVerticalAlign ( ) {
    // Masked, not shifted: the result is 0, 16, 32 or 48.
    return flags & 48;
  }
}
