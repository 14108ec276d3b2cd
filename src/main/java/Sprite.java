/*
 * Holds one on-screen object: a position plus a Drawable model, a flag word and small counters for
 * blinking, lifetime and a timed event. advanceStep is the per-frame update. It records the
 * previous position, counts down timers, updates the layout constraints, ticks or chains the
 * model, and applies the wrap, clamp or detach mode of each axis. animateAndPaint handles blinking
 * and drawing. Bit 1<<6 of flags marks the sprite as live: removeFrom clears it and notifies the
 * listener, after which the update and paint methods return false.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
  /**
   * The modes indices are used as follows: 0 and 1 hold the x and y limit modes, 2 the blink
   * counter, 3 the blink rate, 5 the last delta and 6 the timer event type.
   */
  private byte[] modes = new byte[7];
  /**
   * The counters indices are used as follows: 0 holds the lifetime countdown, 1 the timer
   * countdown and 2 the type returned by getType.
   */
  private short[] counters = new short[3];
  public Sprite linked;
  public Sprite previous;
  public int[] sizes = GameView.colorBlack;
  public Drawable model;
  private LayoutConstraint constraintX;
  private LayoutConstraint constraintY;
  private int[] constrainedBounds = { 0, 0, 0, 0 };
  /**
   * Stored as left, top, right, bottom, unlike the bounds arrays, which hold widths and heights.
   * It stays null until setLimits, setModeX or setModeY allocates it.
   */
  private int[] limits;
  public final int[] pos;
  public final int[] lastPosition;
  public int zOrder;
  public short flags;
  public Object tag;
  public MenuListener listener;
  private int[] snapshot;
  public int[] boundsCache;
  public int[] worldBox;
  public Object userData;
  
  public Sprite() {
    this(0, 0, Drawable.EMPTY);
  }
  
  public Sprite(Drawable model) {
    this(0, 0, model);
  }
  
  public Sprite(int x, int y) {
    this(x, y, Drawable.EMPTY);
  }
  
  public Sprite(int x, int y, Drawable model) {
    zOrder = 2147483647;
    flags = (short)5441;
    snapshot = new int[2];
    boundsCache = new int[] { 0, 0, 0, 0 };
    worldBox = new int[4];
    pos = new int[] { 0, 0 };
    lastPosition = new int[] { 0, 0 };
    pos[0] = x;
    pos[1] = y;
    lastPosition[0] = x;
    lastPosition[1] = y;
    this.model = model;
    constraintY = null;
    constraintX = null;
    // init is called only here, so a model passed to setModel later is not initialised by this
    // class.
    this.model.init();
  }
  
  public void setModel(Drawable model) {
    this.model = model;
    if (listener != null) listener.onSpriteChanged(this, model);
  }
  
  public void setFlag(int flag, boolean on) {
    if (on) {
      flags = (short)(flags | flag);
    } else {
      flags = (short)(flags & (flag ^ 0xFFFFFFFF));
    }
  }
  
  public boolean hasFlag(int flag) {
    return (flags & flag) > 0;
  }
  
  public boolean animateAndPaint(int dx, int dy, Graphics graphics) {
    if ((flags & 1 << 6) == 0) return false;
    // With a rate of 3, bit 0 toggles on the 3rd, 6th and 9th call, so the sprite shows for three
    // frames and hides for three.
    if (modes[3] > 0) {
      modes[2] += 1;
      if (modes[2] % modes[3] == 0) {
        if ((flags & 1) > 0) flags = (short)(flags & 0xFFFFFFFE);
        else flags = (short)(flags | 0x1);
      }
    }
    boolean persist = true;
    if ((flags & 1) > 0) {
      persist = paintAt(pos[0] + dx, pos[1] + dy, graphics);
    }
    if (!persist) removeFrom(listener);
    return persist;
  }
  
  public boolean paintAt(int x, int y, Graphics graphics) {
    try {
      boolean result = model.paint(graphics, x, y);
      // A model that reports it is finished detaches the sprite, and this returns false.
      return result || detach();
    } catch (Exception e) {
      System.out.println("");
      onError();
      return false;
    }
  }

  public void onError() {}
  
  public boolean advance(byte deltaMs) {
    return advanceStep(deltaMs);
  }
  
  public boolean advanceStep(byte deltaMs) {
    modes[5] = deltaMs;
    if ((flags & 1 << 6) == 0) return false;
    computeWorldBox();
    // This is taken before any movement below, so lastPosition holds the pos at the start of
    // this step.
    lastPosition[0] = pos[0];
    lastPosition[1] = pos[1];
    // A lifetime of 3 detaches on the third step; setDelay turns 0 into 1, so the sprite ends on
    // the next step.
    if (counters[0] > 0 && --counters[0] <= 0) return detach();
    // The timer fires once, when it reaches zero, and then stays at 0, so it does not fire again
    // until setTimer.
    if (listener != null && counters[1] > 0 && --counters[1] <= 0) {
      listener.onSpriteAction(this, modes[6]);
    }
    if (constraintX != null) constraintX.update();
    if (constraintY != null) constraintY.update();
    if (listener != null && !listener.isSpriteEnabled(this)) return detach();
    if (!canMove()) return detach();
    if (!model.looped && !model.tick(deltaMs)) {
      Drawable next = model.next;
      if (next == null) {
        return detach();
      }
      // A model that chains to itself is reset, which makes it loop.
      if (next == model) model.reset();
      setModel(next);
    }
    switch (modes[0]) {
      case 7:
        // Wrapping moves lastPosition by the same span, so the per-step movement survives the
        // jump. Example: limits 0 to 100 turn x -5 into 95.
        if (pos[0] < limits[0]) {
          pos[0] += limits[2] - limits[0];
          lastPosition[0] += limits[2] - limits[0];
        } else if (pos[0] > limits[2]) {
          pos[0] -= limits[2] - limits[0];
          lastPosition[0] -= limits[2] - limits[0];
        }
        break;
      case 9:
        if (pos[0] < limits[0]) {
          pos[0] = limits[0];
        } else if (pos[0] > limits[2]) {
          pos[0] = limits[2];
        }
        break;
      case 19:
        if (pos[0] < limits[0] || pos[0] > limits[2]) return detach();
        break;
    }
    switch (modes[1]) {
      case 7:
        if (pos[1] < limits[1]) {
          pos[1] += limits[3] - limits[1];
          lastPosition[1] += limits[3] - limits[1];
        } else if (pos[1] > limits[3]) {
          pos[1] -= limits[3] - limits[1];
          lastPosition[1] -= limits[3] - limits[1];
        }
        break;
      case 9:
        if (pos[1] < limits[1]) {
          pos[1] = limits[1];
        } else if (pos[1] > limits[3]) {
          pos[1] = limits[3];
        }
        break;
      case 19:
        if (pos[1] < limits[1] || pos[1] > limits[3]) return detach();
        break;
    }
    return true;
  }
  
  public final boolean detach() {
    removeFrom(listener);
    return false;
  }
  
  public boolean canMove() {
    return true;
  }
  
  public final LayoutConstraint getConstraintX() {
    return constraintX;
  }
  
  public LayoutConstraint getConstraintY() {
    return constraintY;
  }
  
  public void setConstraintX(LayoutConstraint x) {
    // Attaching a constraint that is not attached throws. The old constraint is detached before
    // the new one is updated.
    if (x != null && !x.isAttached()) throw new NullPointerException();
    if (constraintX != null) constraintX.detach();
    constraintX = x;
    if (constraintX != null) constraintX.update();
    if (userData != null) updateConstraints();
  }
  
  public void setConstraintY(LayoutConstraint y) {
    if (y != null && !y.isAttached()) throw new NullPointerException();
    if (constraintY != null) constraintY.detach();
    constraintY = y;
    if (constraintY != null) constraintY.update();
    if (userData != null) updateConstraints();
  }
  
  /**
   * Attaches a constraint to the axis it moves: 16 is y, any other x.
   */
  public void setLayout(LayoutConstraint c) {
    if (c.axis == 16) setConstraintY(c);
    else setConstraintX(c);
  }

  public LayoutConstraint getLayout() {
    return constraintY != null ? constraintY : constraintX;
  }

  /**
   * A constraint changed its bounds.
   */
  public void markDirty() {
    updateConstraints();
  }

  public void alignLeft(int x) {
    // Moves pos so the left edge of the bounds lands on x. Example: with bounds left at
    // pos-8, alignLeft(20) sets pos to 28.
    x -= getBounds()[0] - pos[0];
    pos[0] = x;
  }
  
  public void alignRight(int x) {
    // This lands the right edge on x. Example: with bounds left at pos-8 and width 16,
    // alignRight(100) sets pos to 92.
    x -= getBounds()[0] + getBounds()[2] - pos[0];
    pos[0] = x;
  }
  
  public void alignTop(int y) {
    y -= getBounds()[1] - pos[1];
    pos[1] = y;
  }
  
  public void alignBottom(int y) {
    y -= getBounds()[1] + getBounds()[3] - pos[1];
    pos[1] = y;
  }
  
  public void setLimits(int x, int y, int right, int bottom) {
    // Reuses the array if it exists, so limits set earlier by setModeX are overwritten in place.
    if (limits == null) limits = new int[4];
    limits[0] = x;
    limits[1] = y;
    limits[2] = right;
    limits[3] = bottom;
  }
  
  public final void updateConstraints() {
    // Example: with x 50, bounds 42 to 58 and an x range of 10 to 90, both stick values are 8, so
    // the left is 2 and the width is 96.
    int minX = pos[0];
    int maxX = pos[0];
    if (constraintX != null) {
      minX = constraintX.getConstraint(1);
      maxX = constraintX.getConstraint(0);
    }
    int minY = pos[1];
    int maxY = pos[1];
    if (constraintY != null) {
      minY = constraintY.getConstraint(1);
      maxY = constraintY.getConstraint(0);
    }
    // The stick values are distances from the anchor pos to each bounds edge. constrainedBounds ends as
    // left, top, width and height; an unconstrained axis falls back to the current bounds.
    int stickLeft = pos[0] - getLeft();
    int stickTop = pos[1] - getTop();
    int stickRight = getRight() - pos[0];
    int stickBottom = getBottom() - pos[1];
    constrainedBounds[0] = (minX - stickLeft);
    constrainedBounds[1] = (minY - stickTop);
    constrainedBounds[2] = (maxX + stickRight - constrainedBounds[0]);
    constrainedBounds[3] = (maxY + stickBottom - constrainedBounds[1]);
    if (constraintX == null) {
      constrainedBounds[0] = getLeft();
      constrainedBounds[2] = getBounds()[2];
    }
    if (constraintY == null) {
      constrainedBounds[1] = getTop();
      constrainedBounds[3] = getBounds()[3];
    }
    snapshot[0] = pos[0];
    snapshot[1] = pos[1];
  }
  
  public Drawable getModel() {
    return model;
  }
  
  public boolean tryActivate(byte deltaMs) {
    if ((flags & 1 << 6) == 0) return false;
    boolean ready = isReady();
    if (ready && listener != null) {
      ready = listener.isSpriteVisible(this);
    }
    if (ready) return true;
    return detach();
  }
  
  public boolean isReady() {
    return true;
  }
  
  /**
   * listener is cleared before l is notified, so onSpriteRemoved sees the sprite already
   * unregistered and dead.
   */
  public void removeFrom(MenuListener l) {
    listener = null;
    if (constraintX != null) {
      constraintX.detach();
      constraintX = null;
    }
    if (constraintY != null) {
      constraintY.detach();
      constraintY = null;
    }
    flags = (short)(flags & (1 << 6 ^ 0xFFFFFFFF));
    if (l != null) l.onSpriteRemoved(this);
  }
  
  public int[] getBounds() {
    int[] offsets = model.getOffsets();
    // Offsets are relative to pos. Without them, the model's defaultBounds are used instead.
    // Either way, a shared array is returned and refilled on each call.
    if (offsets == null) return computeWorldBox();
    boundsCache[0] = (pos[0] + offsets[0]);
    boundsCache[1] = (pos[1] + offsets[1]);
    boundsCache[2] = (offsets[2]);
    boundsCache[3] = (offsets[3]);
    return boundsCache;
  }
  
  public final int getLeft() {
    return getBounds()[0];
  }
  
  public final int getRight() {
    return getBounds()[0] + getBounds()[2];
  }
  
  public final int getTop() {
    return getBounds()[1];
  }
  
  public final int getBottom() {
    return getBounds()[1] + getBounds()[3];
  }
  
  public final void setModeX(byte mode) {
    // Allocates zeroed limits so advanceStep can index them even before setLimits is called.
    if (limits == null) {
      limits = new int[4];
    }
    modes[0] = mode;
  }
  
  public final void setModeY(byte mode) {
    if (limits == null) {
      limits = new int[4];
    }
    modes[1] = mode;
  }
  
  public int[] computeWorldBox() {
    int[] modelBounds = model.defaultBounds;
    worldBox[0] = (modelBounds[0] + pos[0]);
    worldBox[1] = (modelBounds[1] + pos[1]);
    worldBox[2] = (modelBounds[2]);
    worldBox[3] = (modelBounds[3]);
    return worldBox;
  }
  
  public final void showStatic() {
    // Sets the visible bit and stops blinking, so animateAndPaint no longer toggles it.
    flags |= 1;
    modes[3] = 0;
    flags |= 1 << 12;
  }
  
  public final void startBlinking(int rate) {
    modes[2] = 0;
    modes[3] = (byte)rate;
    flags |= 1;
  }
  
  public final void hide() {
    // This clears the visible bit and bit 12, and stops blinking, undoing showStatic.
    flags &= 0xFFFFFFFE;
    modes[3] = 0;
    flags &= 0xFFFFEFFF;
  }
  
  public void markDead() {
    removeFrom(listener);
    // The flag is set after removeFrom, so the listener's onSpriteRemoved does not see it yet.
    flags |= (1 << 10);
  }
  
  public short getType() {
    return counters[2];
  }
  
  public void setType(short type) {
    counters[2] = type;
  }
  
  public void onHit(int damage) {}
  
  public void onRelease(int count) {}
  
  public void setDelay(short ticks) {
    if (ticks == 0) {
      counters[0] = 1;
    } else {
      counters[0] = ticks;
    }
  }
  
  public void setTimer(int ticks, byte eventType) {
    counters[1] = (short)ticks;
    modes[6] = eventType;
  }
  
  public boolean notifyCollision(int kind, int x0, int y0) {
    // The point must fall inside the world box computed from defaultBounds, not inside the model's
    // offsets.
    if (listener != null && GameView.rectContainsPoint(x0, y0, computeWorldBox())) {
      return listener.onSpritePointer(this, kind, x0, y0);
    }
    return false;
  }
}
