/**
 * Defines element for storing additional location and size constraints for the sprite elements.
 */
public abstract class LayoutConstraint {
  /**
   * Attached sprite element.
   */
  public Sprite target;
  /**
   * Upper bound on the axis.
   */
  public int upperBound;
  /**
   * Lower bound on the axis.
   */
  public int lowerBound;
  /**
   * Run state: 18 by default, 9 once a move behavior has stopped.
   */
  public int runState = 18;
  /**
   * X-anchor position.
   */
  public int anchorX;
  /**
   * Edge mode.
   */
  public int edgeMode;
  /**
   * Axis: 15 x, 16 y, 17 by default.
   */
  public int axis = 17;

  public LayoutConstraint (Sprite s, int axis) {
    target = s;
    this.axis = axis;
    // Axes 15 and 16 start both bounds from the target's x or y position; any other type
    // uses wide limits. MIN_VALUE/2 and MAX_VALUE/2 are used so later additions to them cannot
    // overflow.
    switch (axis) {
    case 15:
      setConstraint (1, target.pos [ 0 ]);
      setConstraint (0, target.pos [ 0 ]);
      break;
    case 16:
      setConstraint (1, target.pos [ 1 ]);
      setConstraint (0, target.pos [ 1 ]);
      break;
    default:
      setConstraint (1, Integer.MIN_VALUE / 2);
      setConstraint (0, Integer.MAX_VALUE / 2);
      break;
    }
  }

  /**
   * Updates size and location.
   */
  public abstract void update ( );

  /**
   * Sets constraint value.
   *
   * @param	type	type of the setting:<ul>
   * <li>0 - upper bound</li>
   * <li>1 - lower bound</li>
   * <li>2 - run state</li>
   * <li>3 - anchor X</li>
   * <li>4 - edge mode</li>
   * </ul>
   * @param	value	new value.
   * 
   * @return	<code>true</code> if the given value was successfully assigned, <code>false</code> otherwise.
   */
  public boolean setConstraint (int type, int value) {
    switch (type) {
    case 0:
      upperBound = value;
      if (target != null) {
        // Only bound changes mark the target dirty; the other settings take effect on the next
        // update.
        target.markDirty ( );
      }
      return true;
    case 1:
      lowerBound = value;
      if (target != null) {
        target.markDirty ( );
      }
      return true;
    case 2:
      runState = value;
      return true;
    case 3:
      anchorX = value;
      return true;
    case 4:
      edgeMode = value;
      return true;
    }
    return false;
  }

  /**
   * Gets the current setting for the specified constraint.
   *
   * @param	type	type of the setting:<ul>
   * <li>0 - upper bound</li>
   * <li>1 - lower bound</li>
   * <li>2 - run state</li>
   * <li>3 - anchor X</li>
   * <li>4 - edge mode</li>
   * <li>5 - axis</li>
   * </ul>
   * @return	assigned value or <code>-1</code> if the type is not defined.
   */
  public int getConstraint (int type) {
    switch (type) {
    case 0:
      return upperBound;
    case 1:
      return lowerBound;
    case 2:
      return runState;
    case 3:
      return anchorX;
    case 4:
      return edgeMode;
    case 5:
      return axis;
    }
    return -1;
  }

  public final boolean notifyStopped (int edgeMode) {
    // With no listener, the answer is true.
    return target.listener != null ? target.listener.onSpriteStopped (target, axis, edgeMode) : true;
  }

  public final void detach ( ) {
    // After detach, notifyStopped would throw, because it reads target without a null check.
    target = null;
  }

  public final boolean isAttached ( ) {
    return target != null;
  }

  public void init (Sprite target, int axis) {
    this.target = target;
    this.axis = axis;
    // runState goes back to its default of 18, but the bounds, anchorX and edgeMode stay.
    this.runState = 18;
  }

};
