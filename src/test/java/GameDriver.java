import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runs the game as the MIDlet joins it, with no threads: each frame is one pass of GameView's
 * loop (keys, update, render, activation) followed by the paint GameView.flush asks the device
 * for, into an off-screen image that keeps its pixels from frame to frame as the screen does.
 */
public class GameDriver {
  public final GameScreen game;
  public final Image screen;
  private final Graphics g;

  /**
   * A new game on a device whose record stores are emptied first, so it starts as a first run.
   */
  public GameDriver ( ) throws Exception {
    this (true);
  }

  /**
   * With firstRun false the stores written by earlier drivers in this JVM are kept, so the game
   * reads back its saved language, settings and scores.
   */
  public GameDriver (boolean firstRun) throws Exception {
    HeadlessDevice.init ( );
    if (firstRun) {
      String [ ] stores = RecordStore.listRecordStores ( );
      // listRecordStores gives null, not an empty array, when the device has none.
      for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore (stores [ i ]);
    }
    GameView.setMidlet (new MIDlet ( ) {
      protected void startApp ( ) {
      }

      protected void pauseApp ( ) {
      }

      protected void destroyApp (boolean unconditional) {
      }
    });
    // The tests press -6 and -7 as these two keys, so the codes here and there must match.
    GameView.platform_key_a = -6;
    GameView.platform_key_c = -7;
    game = new GameScreen ( );
    // GameView.start sets it before the loop runs; paint draws nothing without it
    set (game, "started_game_thread", Boolean.TRUE);
    screen = Image.createImage (GameView.viewWidth, GameView.viewHeight);
    g = screen.getGraphics ( );
    game.initGame ( );
  }

  public void frame ( ) {
    game.pollKeys ( );
    game.getScene ( ).advanceStep (game.tick);
    game.render ( );
    game.getScene ( ).tryActivate (game.tick);
    // GameView.flush: the device repaints the whole view for a pending area, else the repaint
    // area, and calls GameView.paint with that clip; what lies outside keeps its old pixels
    int [ ] area = game.drawArea != null ? new int [ ] { 0, 0, GameView.viewWidth, GameView.viewHeight } : GameView.clipRect;
    g.setClip (area [ 0 ], area [ 1 ], area [ 2 ], area [ 3 ]);
    game.paint (g);
    // The tick moves only after paint, so update, render and activation of one frame all see the
    // same value.
    game.tick++;
  }

  public void frames (int n) {
    for (int i = 0; i < n; i++) frame ( );
  }

  /**
   * Presses and releases a key as the host sends it, one frame each.
   */
  public void press (int keyCode) {
    game.keyPressed (keyCode);
    frame ( );
    game.keyReleased (keyCode);
    frame ( );
  }

  /**
   * Runs frames until the menu canvas is in the given state, at most max frames.
   */
  public boolean until (int state, int max) {
    for (int i = 0; i < max && game.state != state; i++) frame ( );
    return game.state == state;
  }

  public int pixel (int x, int y) {
    int [ ] px = new int [ 1 ];
    screen.getRGB (px, 0, 1, x, y, 1, 1);
    return px [ 0 ] & 0xFFFFFF;
  }

  /**
   * Reads a field of the object or of one of its superclasses, private ones included.
   */
  public static Object get (Object o, String name) throws Exception {
    // The most derived declaration is found first, so a superclass field hidden by a subclass
    // field of the same name is never reached.
    for (Class k = o.getClass ( ); k != null; k = k.getSuperclass ( )) {
      try {
        Field f = k.getDeclaredField (name);
        f.setAccessible (true);
        return f.get (o);
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException (name);
  }

  /**
   * From the start to the main menu of the game in the given slot (0 Deluxe, 1 Retro, 2 Battle):
   * the language list on a first run, the two splashes, then the game choice.
   */
  public ListMenu openMenu (int slot) throws Exception {
    frames (3);
    if (game.state == 16) press (Canvas.FIRE);
    press (Canvas.FIRE);
    press (Canvas.FIRE);
    until (3, 100);
    frames (40);
    for (int i = 0; i < 3 && game.currentSlot != slot; i++) {
      // On the game choice RIGHT steps the slot 0 to 2 to 1 and LEFT the other way, so slot 1 is
      // one LEFT away and slot 2 one RIGHT; three presses cover a full turn.
      press (slot == 1 ? Canvas.LEFT : Canvas.RIGHT);
      frames (20);
    }
    press (Canvas.FIRE);
    until (11, 200);
    return (ListMenu) get (game, "menuScreen");
  }

  /**
   * Moves the main menu's focus up to the item with the given id (0 new game, 1 continue, ...) and
   * selects it.
   */
  public void pick (int id) throws Exception {
    ListMenu menu = (ListMenu) get (game, "menuScreen");
    // Each round waits up to 200 frames for the menu to take keys (state 0), then moves up one
    // row.
    for (int i = 0; i < 13 && (num (menu, "state") != 0 || menu.getSelectedId ( ) != id); i++) {
      for (int j = 0; j < 200 && num (menu, "state") != 0; j++) frame ( );
      if (menu.getSelectedId ( ) != id) press (Canvas.UP);
    }
    press (Canvas.FIRE);
  }

  /**
   * The one live sprite shown over the current screen, as a dialog is (null if none); an error if
   * more than one stands.
   */
  public Sprite overlay ( ) {
    Sprite found = null;
    for (Sprite s = game.getScene ( ).getFirstChild ( ); s != null; s = s.linked) {
      if (s == game.currentScreen || !s.hasFlag (64)) continue;
      if (found != null) throw new AssertionError ("more than one overlay stands");
      found = s;
    }
    return found;
  }

  public static int num (Object o, String name) throws Exception {
    return ((Number) get (o, name)).intValue ( );
  }

  /**
   * Writes a field of the object or of one of its superclasses, private ones included.
   */
  public static void set (Object o, String name, Object value) throws Exception {
    for (Class k = o.getClass ( ); k != null; k = k.getSuperclass ( )) {
      try {
        Field f = k.getDeclaredField (name);
        f.setAccessible (true);
        f.set (o, value);
        return;
      } catch (NoSuchFieldException e) {
      }
    }
    throw new NoSuchFieldException (name);
  }

  /**
   * Calls the method of that name and argument count declared by the object's class or a
   * superclass, private ones included.
   */
  public static Object call (Object o, String name, Object... args) throws Exception {
    for (Class k = o.getClass ( ); k != null; k = k.getSuperclass ( )) {
      for (java.lang.reflect.Method m : k.getDeclaredMethods ( )) {
        // The first method with that name and argument count wins, whatever its parameter types;
        // getDeclaredMethods lists in no set order, so overloads of one count are not told apart.
        // Errors thrown inside come out wrapped in InvocationTargetException.
        if (m.getName ( ).equals (name) && m.getParameterTypes ( ).length == args.length) {
          m.setAccessible (true);
          return m.invoke (o, args);
        }
      }
    }
    throw new NoSuchMethodException (name);
  }
}
