/**
 * Moves its sprite along one axis (15 x, 16 y) by a signed speed each step (constraint 3) between
 * a lower (1) and an upper (0) bound. At a bound, edge mode (4) 9 stops and reports the edge
 * through notifyStopped, 7 wraps to the other bound and 10 leaves the sprite free; with any other mode
 * the sprite turns back as many times as constraint 10220222 says (127 for ever), then stops.
 */
public class AlignedLayout extends LayoutConstraint {
  private int repeats;

  public AlignedLayout (Sprite s, int axis) {
    super (s, axis);
  }

  public boolean setConstraint (int type, int value) {
    if (type == 10220222) {
      repeats = value;
      return true;
    }
    return super.setConstraint (type, value);
  }

  public int getConstraint (int type) {
    return type == 10220222 ? repeats : super.getConstraint (type);
  }

  public void stop ( ) {
    anchorX = 0;
  }

  public void update ( ) {
    // anchorX is the signed speed, and 0 means stopped. A stopped layout moves nothing, so
    // notifyStopped fires only on the step the sprite stops.
    if (target == null || anchorX == 0) return;
    int i = axis == 16 ? 1 : 0;
    int p = target.pos [ i ] + anchorX;
    // edge is p clamped to the bounds, so edge differs from p only when the step crossed a bound.
    int edge = p < lowerBound ? lowerBound : p > upperBound ? upperBound : p;
    if (edge != p && edgeMode != 10) {
      if (edgeMode == 7) {
        // Wrapping shifts p by the width of the range. With bounds 0 and 100, p = -5 becomes 95.
        p += p < lowerBound ? upperBound - lowerBound : lowerBound - upperBound;
      } else if (edgeMode != 9 && repeats > 0) {
        p = edge;
        anchorX = -anchorX;
        // A repeat count of 127 is never used up, so the sprite turns back for ever.
        if (repeats != 127) repeats--;
      } else {
        p = edge;
        anchorX = 0;
      }
    }
    target.pos [ i ] = p;
    // Wraps never report. In the other modes this holds only on the step that zeroed the speed.
    if (edge == p && anchorX == 0 && edgeMode != 7) notifyStopped (edgeMode);
  }
}
