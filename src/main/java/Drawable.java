import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Model of a sprite: a list of frames, each a painter, of which one is shown at a time. Frames cut
 * from an image are centred on the paint origin. An animation shows each frame for frameStep
 * ticks. A looping one (mode 2 with no play count) never ends and steps as it is painted; any
 * other animation is stepped by its sprite through tick, and ends after its play count, when the
 * sprite moves on to next.
 */
public class Drawable implements GameCallback {
  /**
   * Shared model with no frames, which paints nothing.
   */
  public static final Drawable EMPTY = new Drawable ( );
  public boolean looped;
  public Drawable next;
  public int [ ] defaultBounds = new int [ 4 ];
  private GameCallback [ ] frames;
  private int frame;
  // 2 repeats the frames, any other mode plays them once
  private int mode;
  // plays left, 0 for no limit; plays keeps the value set for reset
  private int count;
  private int plays;
  private int frameStep = 1;
  private int ticks;
  private int [ ] offsets;
  private int [ ] clip;
  private boolean stopped;

  public Drawable ( ) {
    frames = new GameCallback [ 0 ];
  }

  public Drawable (boolean loop) {
    this ( );
    setLoopMode (loop ? 2 : 0);
  }

  public Drawable (GameCallback painter) {
    frames = new GameCallback [ ] { painter };
    init ( );
  }

  public Drawable (Image image) {
    this (new Frame (0, 0, image, null, null));
  }

  public Drawable (SpriteSheet sheet, int sx, int sy, int w, int h, int count) {
    this (sheet.image, sx, sy, w, h, count, 15, 127);
  }

  public Drawable (SpriteSheet sheet, int sx, int sy, int w, int h, int count, int axis, int perLine) {
    this (sheet.image, sx, sy, w, h, count, axis, perLine);
  }

  public Drawable (Image image, int sx, int sy, int w, int h, int count) {
    this (image, sx, sy, w, h, count, 15, 127);
  }

  /**
   * Cuts count frames of w by h from the image, the first at (sx, sy) and the others following
   * along x (axis 15) or y (axis 16), starting a new line after perLine frames.
   */
  public Drawable (Image image, int sx, int sy, int w, int h, int count, int axis, int perLine) {
    frames = new GameCallback [ count ];
    for (int i = 0; i < count; i++) {
      int along = i % perLine, across = i / perLine;
      int fx = sx + (axis == 16 ? across * w : along * w);
      int fy = sy + (axis == 16 ? along * h : across * h);
      frames [ i ] = new Frame (0, 0, image, new int [ ] { fx, fy, w, h }, null);
    }
    init ( );
  }

  /**
   * Sets the bounds from the current frame, unless fixed bounds were given.
   */
  public void init ( ) {
    // Fixed bounds win. With no frames and no fixed bounds, the last bounds stay.
    int [ ] b = offsets != null ? offsets : frames.length > 0 ? frames [ frame ].getBounds ( ) : null;
    // Copied into the same array, so callers holding defaultBounds see every update.
    if (b != null) System.arraycopy (b, 0, defaultBounds, 0, 4);
  }

  public boolean tick (byte delta) {
    if (stopped) return true;
    // A frameless model with a next model ends so the sprite moves on. Without one it ends only
    // once a play count was set.
    if (frames.length == 0) return next != null ? false : count == 0;
    // A non-repeating animation with no play count holds its frame.
    if (mode != 2 && count == 0) return true;
    // With frameStep 3 the frame changes on every third tick.
    if (++ticks < frameStep) return true;
    ticks = 0;
    if (frame + 1 < frames.length) {
      frame++;
      init ( );
      return true;
    }
    // The last frame has shown: one play is over.
    if (count > 0 && --count == 0) return false;
    frame = 0;
    init ( );
    return true;
  }

  public void reset ( ) {
    frame = 0;
    ticks = 0;
    count = plays;
    init ( );
  }

  public boolean paint (Graphics g, int x, int y) {
    if (frames.length == 0) return true;
    if (clip != null) g.clipRect (x + clip [ 0 ], y + clip [ 1 ], clip [ 2 ], clip [ 3 ]);
    boolean result = frames [ frame ].paint (g, x, y);
    // The clip goes back to the view's repaint area, not to the clip that was set before.
    if (clip != null) g.setClip (GameView.clipRect [ 0 ], GameView.clipRect [ 1 ], GameView.clipRect [ 2 ], GameView.clipRect [ 3 ]);
    // Looping models step here, once per paint, not in tick.
    if (looped && !stopped && ++ticks >= frameStep) {
      ticks = 0;
      frame = (frame + 1) % frames.length;
      init ( );
    }
    return result;
  }

  public int [ ] getBounds ( ) {
    return defaultBounds;
  }

  /**
   * Fixed bounds, or null when the bounds follow the frames.
   */
  public int [ ] getOffsets ( ) {
    return offsets;
  }

  public void setBounds (int [ ] rect) {
    offsets = rect;
    init ( );
  }

  public void setClip (int [ ] rect) {
    clip = rect;
  }

  /**
   * Bounds of the current frame.
   */
  public int [ ] getSize ( ) {
    return defaultBounds;
  }

  public void setFrame (int index) {
    frame = index;
    init ( );
  }

  public int getFrameIndex ( ) {
    return frame;
  }

  public GameCallback getFrame ( ) {
    return frames [ frame ];
  }

  public GameCallback getFrame (int index) {
    return frames [ index ];
  }

  public GameCallback [ ] getFrames ( ) {
    return frames;
  }

  public GameCallback getChild (int index) {
    return frames.length > index ? frames [ index ] : null;
  }

  public void addFrame (GameCallback painter) {
    GameCallback [ ] grown = new GameCallback [ frames.length + 1 ];
    System.arraycopy (frames, 0, grown, 0, frames.length);
    grown [ frames.length ] = painter;
    frames = grown;
    init ( );
  }

  public Drawable copy ( ) {
    Drawable d = new Drawable ( );
    // The copy gets a new frame array but shares the painters. It restarts at its full play count
    // and is not stopped.
    d.frames = new GameCallback [ frames.length ];
    System.arraycopy (frames, 0, d.frames, 0, frames.length);
    d.looped = looped;
    d.next = next;
    d.frame = frame;
    d.mode = mode;
    d.count = d.plays = plays;
    d.frameStep = frameStep;
    d.offsets = offsets;
    d.clip = clip;
    d.init ( );
    return d;
  }

  /**
   * Mode 2 repeats the frames.
   */
  public void setLoopMode (int mode) {
    this.mode = mode;
    // Both setters recompute looped, so it does not matter which is called first.
    looped = mode == 2 && count == 0;
  }

  /**
   * Plays the frames the given number of times, then ends.
   */
  public void setCount (int plays) {
    this.plays = count = plays;
    looped = mode == 2 && count == 0;
  }

  public void setFrameStep (int step) {
    frameStep = step;
  }

  public void play ( ) {
    stopped = false;
  }

  public void stop ( ) {
    stopped = true;
  }

  /**
   * Frees the frames.
   */
  public void release ( ) {
    frames = new GameCallback [ 0 ];
    next = null;
  }
}
