/**
 * Moves one letter of a title up and down along a wave. Each update advances the letter one step
 * through the wave, so letters advanced by different numbers of steps at the start show the wave
 * travelling along the title. The letter's y follows the y it had at the first update, plus
 * constraint 3, plus the wave; constraint 21100213 is the current step.
 */
public class FadeEffect extends LayoutConstraint {
  /**
   * Sixteen steps: the letter rises up to 4 pixels over the first nine and rests for seven.
   */
  private static final int [ ] WAVE = { 0, -1, -2, -3, -4, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0 };
  private int step;
  private int baseY;
  private boolean started;

  public FadeEffect (Sprite s) {
    super (s, 16);
  }

  public boolean setConstraint (int type, int value) {
    if (type == 21100213) {
      // The step must be 0 to 15, or the next update throws ArrayIndexOutOfBoundsException.
      step = value;
      return true;
    }
    return super.setConstraint (type, value);
  }

  public int getConstraint (int type) {
    return type == 21100213 ? step : super.getConstraint (type);
  }

  public void update ( ) {
    if (target == null) return;
    if (!started) {
      // Taken once, so later moves of the letter by others are overwritten.
      baseY = target.pos [ 1 ];
      started = true;
    }
    target.pos [ 1 ] = baseY + anchorX + WAVE [ step ];
    step = (step + 1) % WAVE.length;
  }
}
