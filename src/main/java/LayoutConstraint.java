/**
 * Defines element for storing additional location and size constraints for the sprite elements.
 */
public abstract class LayoutConstraint {
  /**
   * Attached sprite element.
   */
  public Sprite target;
  /**
   * X offset.
   */
  public int offsetX;
  /**
   * Y offset.
   */
  public int offsetY;
  /**
   * Maximum width.
   */
  public int maxWidth = 18;
  /**
   * X-anchor position.
   */
  public int anchorX;
  /**
   * Y-anchor position.
   */
  public int anchorY;
  /**
   * Layout type.
   */
  public int alignment = 17;

  public LayoutConstraint (Sprite s, int anchorType) {
    target = s;
    alignment = anchorType;
    // Anchor types 15 and 16 start both offsets from the target's x or y position; any other type
    // uses wide limits. MIN_VALUE/2 and MAX_VALUE/2 are used so later additions to them cannot
    // overflow.
    switch (anchorType) {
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
   * <li>0 - offset X</li>
   * <li>1 - offset Y</li>
   * <li>2 - maximum width</li>
   * <li>3 - anchor X</li>
   * <li>4 - anchor Y</li>
   * </ul>
   * @param	value	new value.
   * 
   * @return	<code>true</code> if the given value was successfully assigned, <code>false</code> otherwise.
   */
  public boolean setConstraint (int type, int value) {
    switch (type) {
    case 0:
      offsetX = value;
      if (target != null) {
        // Only offset changes mark the target dirty; the other settings take effect on the next
        // update.
        target.markDirty ( );
      }
      return true;
    case 1:
      offsetY = value;
      if (target != null) {
        target.markDirty ( );
      }
      return true;
    case 2:
      maxWidth = value;
      return true;
    case 3:
      anchorX = value;
      return true;
    case 4:
      anchorY = value;
      return true;
    }
    return false;
  }

  /**
   * Gets the current setting for the specified constraint.
   *
   * @param	type	type of the setting:<ul>
   * <li>0 - offset X</li>
   * <li>1 - offset Y</li>
   * <li>2 - maximum width</li>
   * <li>3 - anchor X</li>
   * <li>4 - anchor Y</li>
   * <li>5 - layout type</li>
   * </ul>
   * @return	assigned value or <code>-1</code> if the type is not defined.
   */
  public int getConstraint (int type) {
    switch (type) {
    case 0:
      return offsetX;
    case 1:
      return offsetY;
    case 2:
      return maxWidth;
    case 3:
      return anchorX;
    case 4:
      return anchorY;
    case 5:
      return alignment;
    }
    return -1;
  }

  public final boolean canPlace (int align) {
    // With no listener, placement is always allowed.
    return target.listener != null ? target.listener.canPress (target, alignment, align) : true;
  }

  public final void detach ( ) {
    // After detach, canPlace would throw, because it reads target without a null check.
    target = null;
  }

  public final boolean isAttached ( ) {
    return target != null;
  }

  public void init (Sprite target, int alignment) {
    this.target = target;
    this.alignment = alignment;
    // maxWidth goes back to its default of 18, but the offsets and anchors keep their old values.
    this.maxWidth = 18;
  }

};
