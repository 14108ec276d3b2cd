import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet headless as MicroEmulator does and plays from the language list into a game,
 * with keys sent as the host sends them. The emulator loads the MIDlet's classes through a loader
 * of its own, so the game is reached by reflection.
 */
public class MidletTest {
  /**
   * Set once the MIDlet has made its GameView. It is held as Object because that class comes from
   * the emulator's loader, not the test's.
   */
  static Object view;

  static int state ( ) throws Exception {
    return view.getClass ( ).getField ("state").getInt (view);
  }

  static void waitFor (int state) throws Exception {
    // Polls up to 200 times at 25 ms, about 5 s, then asserts, so a timeout fails with the state
    // that was reached.
    for (int i = 0; i < 200 && state ( ) != state; i++) Thread.sleep (25);
    assertEquals (state, state ( ));
  }

  static int selected ( ) throws Exception {
    // menuScreen is declared on GameView's superclass and is not public.
    java.lang.reflect.Field menu = view.getClass ( ).getSuperclass ( ).getDeclaredField ("menuScreen");
    menu.setAccessible (true);
    Object list = menu.get (view);
    return ((Integer) list.getClass ( ).getMethod ("getSelectedId").invoke (list)).intValue ( );
  }

  static void press (int keyCode) throws Exception {
    view.getClass ( ).getMethod ("keyPressed", int.class).invoke (view, keyCode);
    // The 150 ms after the press and again after the release let the game thread handle each key.
    Thread.sleep (150);
    view.getClass ( ).getMethod ("keyReleased", int.class).invoke (view, keyCode);
    Thread.sleep (150);
  }

  @Test
  public void startsAndPlaysFromTheLanguageListIntoAGame ( ) throws Exception {
    HeadlessDevice.startMIDlet ("SnakeMIDlet");
    Class gameView = MIDletBridge.getCurrentMIDlet ( ).getClass ( ).getClassLoader ( ).loadClass ("GameView");
    for (int i = 0; i < 200 && view == null; i++) {
      Thread.sleep (25);
      view = gameView.getField ("instance").get (null);
    }
    waitFor (16);
    press (Canvas.FIRE);
    waitFor (1);
    press (Canvas.FIRE);
    waitFor (2);
    press (Canvas.FIRE);
    waitFor (3);
    press (Canvas.FIRE);
    waitFor (11);
    // Up, once a second, at most 12 times, until the item with id 0 is selected.
    for (int i = 0; i < 12 && selected ( ) != 0; i++) {
      press (Canvas.UP);
      Thread.sleep (1000);
    }
    press (Canvas.FIRE);
    waitFor (7);
    Object level = view.getClass ( ).getField ("currentScreen").get (view);
    assertEquals ("SnakeScreen", level.getClass ( ).getName ( ));
  }
}
