/*
 * Unit tests for the game framework, run on a headless device: sprite movement limits, timers and
 * removal, animation chains, child groups, layouts and move behaviours, archive lookup,
 * fixed-point maths, text layout, counters, grids and the key queue. Most tests build small
 * sprites by hand, step them with advanceStep or paint them into a small Image, and check
 * positions, pixels or the strings the Events listener logs. The device is set up once for the
 * whole class before any test runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkTest {
  /**
   * HeadlessDevice.init runs once before any test, ahead of every Image and Graphics the tests
   * create.
   */
  @BeforeClass
  public static void device ( ) {
    HeadlessDevice.init ( );
  }

  /** Records the events a sprite reports. */
  static class Events implements MenuListener {
    Vector log = new Vector ( );
    boolean enabled = true;

    public void onSpriteRemoved (Sprite s) { log.addElement ("removed"); }
    public void onSpriteChanged (Sprite s, Drawable d) { log.addElement ("changed"); }
    public boolean isSpriteEnabled (Sprite s) { return enabled; }
    public boolean isSpriteVisible (Sprite s) { return true; }
    public boolean onSpriteStopped (Sprite s, int axis, int edgeMode) { log.addElement ("edge " + edgeMode); return true; }
    public void onSpriteAction (Sprite s, int type) { log.addElement ("action " + type); }
    public boolean onSpritePointer (Sprite s, int kind, int x, int y) { log.addElement ("hit " + s.getType ( )); return true; }
  }

  /**
   * Bit 64 of the flags is the one the tests expect cleared once a sprite has been removed.
   */
  static boolean alive (Sprite s) {
    return (s.flags & 64) != 0;
  }

  /**
   * Masks off alpha so pixels compare as plain 0xRRGGBB values.
   */
  static int pixel (Image img, int x, int y) {
    int [ ] px = new int [ 1 ];
    img.getRGB (px, 0, 1, x, y, 1, 1);
    return px [ 0 ] & 0xFFFFFF;
  }

  /**
   * A solid rectangle centred on the sprite's position: the region starts at -w/2, -h/2, so a
   * 20x20 box on a sprite at (10, 10) covers 0 to 19 on both axes.
   */
  static Drawable box (int w, int h, int [ ] color) {
    ClipRegion r = new ClipRegion (-w / 2, -h / 2, w, h);
    r.setColor (color);
    return new Drawable (r);
  }

  @Test
  public void spriteEdgeModesWrapClampAndDetach ( ) {
    // Traced: x at -5 with mode 7 comes out at 95, moved back in by the 100 width, while y at 120
    // with mode 9 is held at the 100 limit; advanceStep returns true while the sprite lives.
    Sprite s = new Sprite (-5, 120);
    s.setLimits (0, 0, 100, 100);
    s.setModeX ((byte) 7);
    s.setModeY ((byte) 9);
    assertTrue (s.advanceStep ((byte) 1));
    assertEquals (95, s.pos [ 0 ]);
    assertEquals (100, s.pos [ 1 ]);

    Events events = new Events ( );
    // Mode 19 on y at 101, past the limit, makes advanceStep return false, detach the sprite and
    // tell the listener it was removed.
    Sprite gone = new Sprite (50, 101);
    gone.listener = events;
    gone.setLimits (0, 0, 100, 100);
    gone.setModeY ((byte) 19);
    assertFalse (gone.advanceStep ((byte) 1));
    assertFalse (alive (gone));
    assertEquals ("removed", events.log.lastElement ( ));
  }

  @Test
  public void spriteLifetimeTimerAndListenerVeto ( ) {
    Events events = new Events ( );
    Sprite s = new Sprite ( );
    s.listener = events;
    // The log shows action 5 firing on the second step, nothing on the third (the log still holds
    // one entry) and removal on the fourth, where advanceStep turns false.
    s.setTimer (2, (byte) 5);
    s.setDelay ((short) 4);
    assertTrue (s.advanceStep ((byte) 1));
    assertTrue (s.advanceStep ((byte) 1));
    assertEquals ("action 5", events.log.lastElement ( ));
    assertTrue (s.advanceStep ((byte) 1));
    assertEquals (1, events.log.size ( ));
    assertFalse (s.advanceStep ((byte) 1));
    assertEquals ("removed", events.log.lastElement ( ));

    // A listener that reports the sprite disabled makes the very first step fail and detach it.
    Events veto = new Events ( );
    veto.enabled = false;
    Sprite vetoed = new Sprite ( );
    vetoed.listener = veto;
    assertFalse (vetoed.advanceStep ((byte) 1));
    assertFalse (alive (vetoed));
  }

  @Test
  public void animationEndsThenMovesToNextOrDetaches ( ) {
    Image sheet = Image.createImage (40, 10);
    // The frames sit side by side on the sheet; played once, two steps reach frame 2, and the
    // third switches the sprite to the next model, reporting the change exactly once.
    Drawable once = new Drawable (sheet, 0, 0, 10, 10, 3);
    once.setCount (1);
    Drawable after = new Drawable (sheet, 30, 0, 10, 10, 1);
    once.next = after;
    Events events = new Events ( );
    Sprite s = new Sprite (once);
    s.listener = events;
    s.advanceStep ((byte) 1);
    s.advanceStep ((byte) 1);
    assertEquals (2, once.getFrameIndex ( ));
    assertSame (once, s.getModel ( ));
    s.advanceStep ((byte) 1);
    assertSame (after, s.getModel ( ));
    assertEquals ("told once of the change", "[changed]", events.log.toString ( ));

    // With no next model, a two-frame strip played once ends the sprite on its second step.
    Drawable last = new Drawable (sheet, 0, 0, 10, 10, 2);
    last.setCount (1);
    Sprite t = new Sprite (last);
    assertTrue (t.advanceStep ((byte) 1));
    assertFalse (t.advanceStep ((byte) 1));

    // Loop mode 2 marks the drawable looped; five paints over four frames go 1, 2, 3, 0, 1, and
    // the size shows the 10x10 frame centred on its anchor.
    Drawable loop = new Drawable (sheet, 0, 0, 10, 10, 4);
    loop.setLoopMode (2);
    assertTrue (loop.looped);
    Graphics g = Image.createImage (20, 20).getGraphics ( );
    Sprite shown = new Sprite (loop);
    for (int i = 0; i < 5; i++) shown.animateAndPaint (10, 10, g);
    assertEquals (1, loop.getFrameIndex ( ));
    assertArrayEquals (new int [ ] { -5, -5, 10, 10 }, loop.getSize ( ));
  }

  @Test
  public void childGroupOrderPaintingAndHits ( ) {
    ChildGroup group = new ChildGroup (0, 0, 20, 20);
    Sprite red = new Sprite (10, 10, box (20, 20, GameView.RED));
    Sprite blue = new Sprite (10, 10, box (10, 10, GameView.BLUE));
    Sprite green = new Sprite (10, 10, box (20, 20, GameView.colorGreen));
    Events events = new Events ( );
    red.listener = events;
    blue.listener = events;
    green.listener = events;
    red.setType ((short) 1);
    blue.setType ((short) 2);
    green.setType ((short) 3);
    // Children are kept in ascending z; equal z keeps insertion order, so the order is green (1),
    // red (5), blue (5).
    group.insertChild (red, 5);
    group.insertChild (green, 1);
    group.insertChild (blue, 5);
    assertSame (green, group.getFirstChild ( ));
    assertSame (red, green.linked);
    assertSame (blue, red.linked);
    assertSame (blue, group.getLastChild ( ));

    Image img = Image.createImage (20, 20);
    Graphics g = img.getGraphics ( );
    // The clip covers the whole 20x20 image before painting; children paint first to last, so blue
    // lands on top at the centre and red, over green, shows at the corner.
    GameView.clipRect = new int [ ] { 0, 0, 20, 20 };
    group.animateAndPaint (0, 0, g);
    assertEquals (0x0000FF, pixel (img, 10, 10));
    assertEquals (0xFF0000, pixel (img, 1, 1));

    // The hit goes to the topmost child under the point: blue at (10, 10), red at (1, 1), where
    // the 10x10 blue box does not reach.
    assertTrue (group.notifyCollision (1, 10, 10));
    assertEquals ("hit 2", events.log.lastElement ( ));
    assertTrue (group.notifyCollision (1, 1, 1));
    assertEquals ("hit 1", events.log.lastElement ( ));

    // Removing red links its neighbours to each other in both directions.
    group.removeChild (red);
    assertSame (blue, green.linked);
    assertSame (green, blue.previous);
    // the top child is found anew after a re-sort and after a clear
    assertSame (blue, group.getLastChild ( ));
    // Dropping blue to z 0 and re-sorting moves it before green, so green becomes the last child.
    blue.zOrder = 0;
    group.sortChildren ( );
    assertSame (green, group.getLastChild ( ));
    group.removeAllChildren ( );
    assertNull (group.getLastChild ( ));
  }

  @Test
  public void alignedLayoutStopsWrapsAndBounces ( ) {
    Events events = new Events ( );
    Sprite s = new Sprite (10, 0);
    s.listener = events;
    // Starting at x 10, two steps bring the sprite to 16 and report an edge stop of mode 9; a
    // third step leaves it there.
    AlignedLayout stop = new AlignedLayout (s, 15);
    stop.setConstraint (3, 4);
    stop.setConstraint (4, 9);
    stop.setConstraint (0, 16);
    s.setLayout (stop);
    s.advanceStep ((byte) 1);
    s.advanceStep ((byte) 1);
    assertEquals (16, s.pos [ 0 ]);
    assertEquals ("edge 9", events.log.lastElement ( ));
    s.advanceStep ((byte) 1);
    assertEquals (16, s.pos [ 0 ]);

    // Setting the layout applies it at once, moving y from 5 to 2 before any step; one step then
    // carries it to 19.
    Sprite w = new Sprite (0, 5);
    AlignedLayout wrap = new AlignedLayout (w, 16);
    wrap.setConstraint (3, -3);
    wrap.setConstraint (4, 7);
    wrap.setConstraint (1, 0);
    wrap.setConstraint (0, 20);
    w.setLayout (wrap);
    assertSame (wrap, w.getConstraintY ( ));
    assertEquals (2, w.pos [ 1 ]);
    w.advanceStep ((byte) 1);
    assertEquals (19, w.pos [ 1 ]);

    Sprite b = new Sprite (0, 0);
    AlignedLayout bounce = new AlignedLayout (b, 15);
    bounce.setConstraint (3, 1);
    bounce.setConstraint (1, -1);
    bounce.setConstraint (0, 1);
    // Over five steps x reads 1, 0, -1, -1, 0: it turns back at each end.
    bounce.setConstraint (10220222, 127);
    b.setLayout (bounce);
    int [ ] xs = new int [ 5 ];
    for (int i = 0; i < 5; i++) {
      b.advanceStep ((byte) 1);
      xs [ i ] = b.pos [ 0 ];
    }
    assertArrayEquals (new int [ ] { 1, 0, -1, -1, 0 }, xs);
  }

  @Test
  public void moveBehaviorReachesItsTarget ( ) {
    Events events = new Events ( );
    Sprite s = new Sprite (0, 0);
    s.listener = events;
    // Attaching the behaviour places the sprite at (3, 4) at once, halfway to the (6, 8) target;
    // one step reaches the target and reports an edge stop of mode 9.
    MoveBehavior move = new MoveBehavior (s);
    move.setConstraint (10220212, GameView.toFixed (6));
    move.setConstraint (10220213, GameView.toFixed (8));
    move.setConstraint (3, 5);
    s.setConstraintX (move);
    assertEquals (3, s.pos [ 0 ]);
    assertEquals (4, s.pos [ 1 ]);
    s.advanceStep ((byte) 1);
    assertEquals (6, s.pos [ 0 ]);
    assertEquals (8, s.pos [ 1 ]);
    assertEquals ("edge 9", events.log.lastElement ( ));
  }

  @Test
  public void archiveEntriesAreFoundByName ( ) throws Exception {
    // Each entry is a short name length, the name bytes and two ints, with the data after all
    // entries. The numbers fit an offset counted from the end of the entry's own header plus a
    // length: a's header ends at byte 11, plus 11 is 22, the first data byte, taking 2 bytes; b's
    // ends at 22, plus 2 gives bytes 3, 4, 5.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ( );
    DataOutputStream out = new DataOutputStream (bytes);
    out.writeShort (1);
    out.writeBytes ("a");
    out.writeInt (11);
    out.writeInt (2);
    out.writeShort (1);
    out.writeBytes ("b");
    out.writeInt (2);
    out.writeInt (3);
    out.write (new byte [ ] { 1, 2, 3, 4, 5 });
    byte [ ] archive = bytes.toByteArray ( );
    assertArrayEquals (new byte [ ] { 3, 4, 5 }, GameView.findArchiveEntry (new ByteArrayInputStream (archive), "b"));
    assertArrayEquals (new byte [ ] { 1, 2 }, GameView.findArchiveEntry (new ByteArrayInputStream (archive), "a"));
    // A name absent from the archive raises IOException.
    try {
      GameView.findArchiveEntry (new ByteArrayInputStream (archive), "c");
      fail ( );
    } catch (java.io.IOException expected) {
    }
    // A level map holds 19 rows of 19 cells, each row followed by a line end, giving 380 bytes.
    byte [ ] level = GameView.findArchiveEntry (getClass ( ).getResourceAsStream ("/levels.bin"), "07.txt");
    assertEquals (19 * 20, level.length);
  }

  @Test
  public void fixedPointHelpers ( ) {
    // toFixed(3) times half is 6144, which fits a scale of 4096. The rounding cases show 2.75
    // going to 3, 2.5 to 2 and -2.75 to -3, while fixedToInt cuts -1.5 to -1, toward zero.
    assertEquals (6144, GameView.fixedMul (GameView.toFixed (3), GameView.fixedHalf));
    assertEquals (GameView.toFixed (3), GameView.fixedDiv (GameView.toFixed (6), GameView.toFixed (2)));
    assertEquals (3, GameView.fixedToIntRound (GameView.toFixed (11) / 4));
    assertEquals (2, GameView.fixedToIntRound (GameView.toFixed (5) / 2));
    assertEquals (-3, GameView.fixedToIntRound (-GameView.toFixed (11) / 4));
    assertEquals (-1, GameView.fixedToInt (-GameView.toFixed (3) / 2));
    assertEquals (GameView.toFixed (5), GameView.vectorLength (new int [ ] { GameView.toFixed (3), GameView.toFixed (4) }));
    // The result is the unit vector from the first point toward the second: from (0, 10) to (0, 2)
    // it is (0, -1).
    assertArrayEquals (new int [ ] { 0, -GameView.fixedOne }, GameView.normalizeDirection (new int [ ] { 0, GameView.toFixed (10) }, new int [ ] { 0, GameView.toFixed (2) }));
  }

  @Test
  public void textLayoutAlignsWrapsAndKeepsItsPlace ( ) throws Exception {
    Font2 font = new Font2 ("/04b038px.gfnt");
    // The bounds show this style centring horizontally on -width/2 and placing the top at -ascent
    // - lineHeight/2; setting the same text again leaves them where they were.
    TextStyle centred = new TextStyle (-1, 2, 2 | 8, 1000);
    LabelSprite label = new LabelSprite (font, centred, "MENU", null);
    int width = font.getStringWidth ("MENU", centred);
    int [ ] b = label.getBounds ( );
    assertEquals (-width / 2, b [ 0 ]);
    assertEquals (-font.getAscent ( ) - font.getLineHeight ( ) / 2, b [ 1 ]);
    label.setText ("MENU");
    label.setText ("MENU");
    assertEquals (-font.getAscent ( ) - font.getLineHeight ( ) / 2, label.getBounds ( ) [ 1 ]);

    // padding with no background colour leaves the text where its bounds are
    TextStyle left = new TextStyle (-1, 0, 0, 1000);
    Image padded = new LabelSprite (font, left, "MENU", new int [ ] { 5, 5, 5, 5 }).render ( );
    Image plain = new LabelSprite (font, left, "MENU", null).render ( );
    int w = plain.getWidth ( ), h = plain.getHeight ( );
    int [ ] p = new int [ w * h ], q = new int [ w * h ];
    padded.getRGB (p, 0, w, 0, 0, w, h);
    plain.getRGB (q, 0, w, 0, 0, w, h);
    assertArrayEquals (q, p);

    TextStyle right = new TextStyle (-1, 0, 1, 1000);
    assertEquals (-width, new LabelSprite (font, right, "MENU", null).getBounds ( ) [ 0 ]);

    // The wrap width fits "aa bb", so "aa bb cc" breaks into two lines; each line after the first
    // adds its height plus the 2 this style puts between lines, and explicit line breaks count the
    // same way.
    TextStyle narrow = new TextStyle (-1, 2, 0, font.getStringWidth ("aa bb", right));
    assertEquals (2 * font.getLineHeight ( ) + 2, font.getStringHeight ("aa bb cc", narrow));
    assertEquals (3 * font.getLineHeight ( ) + 4, font.getStringHeight ("aa\nbb cc\ndd", narrow));

    Image img = Image.createImage (40, 20);
    Graphics g = img.getGraphics ( );
    g.setColor (0);
    g.fillRect (0, 0, 40, 20);
    // Drawn at a baseline of one ascent on a black image, every lit pixel of "H" falls in the
    // first 8 columns and the first line.
    font.drawText (g, "H", 0, font.getAscent ( ), new TextStyle (-1, 0, 0, 1000));
    int lit = 0;
    for (int x = 0; x < 40; x++) {
      for (int y = 0; y < 20; y++) {
        if (pixel (img, x, y) != 0) {
          lit++;
          assertTrue (x < 8 && y < font.getLineHeight ( ));
        }
      }
    }
    assertTrue (lit > 0);
  }

  @Test
  public void counterIconStandsLeftOfItsDigits ( ) throws Exception {
    // The renderer is static and must be set before any CounterLabel is built; the asserts show a
    // 6-wide icon ending one pixel left of the digits and a 12-wide one ending right on their left
    // edge.
    CounterLabel.setRenderer (new Font2 ("/04b038px.gfnt"));
    CounterLabel counter = new CounterLabel (box (6, 6, GameView.colorBlack), 3, 1);
    Sprite icon = (Sprite) GameDriver.get (counter, "iconNode"), digits = (Sprite) GameDriver.get (counter, "textNode");
    assertEquals (digits.getLeft ( ) - 1, icon.getRight ( ));
    counter.setIcon (box (12, 6, GameView.colorBlack));
    assertEquals (digits.getLeft ( ), icon.getRight ( ));
  }

  @Test
  public void digitsTakeANewModelAfterPadding ( ) {
    Image sheet = Image.createImage (40, 10);
    // Padding goes only between cells: three cells 3 wide with 2 between give 3 * 5 - 2 = 13.
    Grid grid = new Grid (0, 0, 3, new Drawable (sheet, 0, 0, 4, 10, 10));
    grid.setPadding (2);
    grid.setModel (new Drawable (sheet, 0, 0, 3, 10, 10));
    assertEquals (3 * (3 + 2) - 2, grid.getBounds ( ) [ 2 ]);
  }

  /** The least a game view needs to run its key queue. */
  static class KeyView extends GameView {
    Vector pressed = new Vector ( );

    KeyView ( ) {
      super (null, 100, 100);
    }

    public void onKeyPressed (int code) { pressed.addElement (new Integer (code)); }
    public void initGame ( ) {}
    public void pauseGame ( ) {}
    public void resumeGame ( ) {}
    public void render ( ) {}
    public void onStopped ( ) {}
    public int getPlatform ( ) { return 0; }
    public Engine createEngine ( ) { return new Engine ( ); }
    public void onPointer (int x, int y) {}
  }

  @Test
  public void keyQueueMapsGameActions ( ) {
    KeyView view = new KeyView ( );
    // Codes 50 and 53 map to UP and FIRE, and the two platform keys map to actions 15 and 17.
    GameView.platform_key_a = -6;
    GameView.platform_key_c = -7;
    assertEquals (Canvas.UP, view.getGameAction (50));
    assertEquals (Canvas.FIRE, view.getGameAction (53));
    assertEquals (15, view.getGameAction (-6));
    assertEquals (17, view.getGameAction (-7));

    // Presses are queued and only show as down after pollKeys; code -100 maps to nothing, so only
    // 52 and -6 reach onKeyPressed. Code 52 also counts as LEFT, and releasing it clears LEFT
    // while action 15 stays down.
    view.keyPressed (52);
    view.keyPressed (-6);
    view.keyPressed (-100);
    assertFalse (view.isKeyDown (52));
    view.pollKeys ( );
    assertTrue (view.isKeyDown (52));
    assertTrue (view.isKeyDown (Canvas.LEFT));
    assertTrue (view.isKeyDown (15));
    assertEquals (2, view.pressed.size ( ));
    view.keyReleased (52);
    view.pollKeys ( );
    assertFalse (view.isKeyDown (Canvas.LEFT));
    assertTrue (view.isKeyDown (15));
  }
}
