import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * What the games leave on the screen, painted as the device paints each frame (GameDriver.frame):
 * titles on the board stay while they stand, and what moves beside the board leaves nothing.
 */
public class PaintTest {
  @After
  public void closeStores ( ) throws Exception {
    String [ ] stores = RecordStore.listRecordStores ( );
    // Runs after each test and also between games within one test. stores is null when no record
    // store exists.
    for (int i = 0; stores != null && i < stores.length; i++) RecordStore.openRecordStore (stores [ i ], false).closeRecordStore ( );
  }

  /** A new game in the slot, from the start to its prompt to press a direction (state 6). */
  static BaseScreen prompt (GameDriver d, int slot) throws Exception {
    d.openMenu (slot);
    d.pick (0);
    assertTrue (d.until (7, 200));
    BaseScreen s = (BaseScreen) d.game.currentScreen;
    // Runs at most 2000 frames, pressing fire only on the screens that wait for a choice.
    for (int i = 0; i < 2000 && s.state != 6; i++) {
      // the difficulty, and in Retro the field, are taken as they are
      if (s.state == 4 || s.state == 8 && slot == 1) d.press (Canvas.FIRE);
      else d.frame ( );
    }
    assertEquals (6, s.state);
    return s;
  }

  /** Whether all the title's text shows on the screen where the title stands. */
  static boolean shows (GameDriver d, ChildGroup title) {
    Image alone = Image.createImage (GameView.viewWidth, GameView.viewHeight);
    Graphics g = alone.getGraphics ( );
    // 0x123456 marks the background. Pixels that keep it are not counted as the title's, and so
    // are any title pixels of that same colour.
    g.setColor (0x123456);
    g.fillRect (0, 0, GameView.viewWidth, GameView.viewHeight);
    // Only the first child is painted, at the title's position, onto an image of its own.
    title.getFirstChild ( ).animateAndPaint (title.pos [ 0 ], title.pos [ 1 ], g);
    int [ ] a = MenuTest.pixels (alone, 0, 0, GameView.viewWidth, GameView.viewHeight), b = MenuTest.pixels (d.screen, 0, 0, GameView.viewWidth, GameView.viewHeight);
    int text = 0;
    for (int i = 0; i < a.length; i++) {
      if (a [ i ] == 0x123456) continue;
      if (a [ i ] != b [ i ]) return false;
      text++;
    }
    // An empty title gives false rather than passing with nothing to compare.
    return text > 0;
  }

  @Test
  public void titlesStayOnTheBoardWhileTheyStand ( ) throws Exception {
    // Indexed by slot: slot 0 keeps its title in messageGroup, and the other slots keep theirs in
    // titleGroup.
    String [ ] field = { "messageGroup", "titleGroup", "titleGroup" };
    for (int slot = 0; slot < 3; slot++) {
      GameDriver d = new GameDriver ( );
      d.openMenu (slot);
      d.pick (0);
      assertTrue (d.until (7, 200));
      BaseScreen s = (BaseScreen) d.game.currentScreen;
      // another difficulty repaints the view
      d.press (Canvas.RIGHT);
      d.frames (10);
      assertTrue (shows (d, (ChildGroup) GameDriver.get (s, field [ slot ])));
      closeStores ( );
      s = prompt (d = new GameDriver ( ), slot);
      d.frames (30);
      assertTrue (shows (d, (ChildGroup) GameDriver.get (s, field [ slot ])));
      closeStores ( );
    }
  }

  @Test
  public void ringsAndTheGameOverLogoLeaveNothingBesideTheBoard ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = BattleTest.play (d, true);
    d.frames (5);
    // The strip at x 0..19, y 12..111 lies left of the board. It must look the same after the
    // death and its rings.
    int [ ] left = MenuTest.pixels (d.screen, 0, 12, 20, 100);
    GameDriver.call (b, "killSnake", b.headX, b.headY);
    d.frames (60);
    assertArrayEquals (left, MenuTest.pixels (d.screen, 0, 12, 20, 100));
    closeStores ( );
    // a key while the logo slides in asks "try again?" at once
    SnakeScreen s = (SnakeScreen) prompt (d = new GameDriver ( ), 0);
    d.press (Canvas.LEFT);
    int [ ] right = MenuTest.pixels (d.screen, 150, 12, 26, 100);
    DeluxeTest.die (d, s);
    d.frames (3);
    // With gameOverTime at 0, the next key ends the sliding logo at once.
    GameDriver.set (s, "gameOverTime", Long.valueOf (0));
    d.press (Canvas.LEFT);
    d.frames (60);
    assertEquals (13, s.state);
    assertArrayEquals (right, MenuTest.pixels (d.screen, 150, 12, 26, 100));
  }

  @Test
  public void theHeaderBandStaysOverTheBoardFrameAfterAPause ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleTest.play (d, true);
    d.frames (5);
    // The top 4 rows across the full width, taken before the pause and again after the resume.
    int [ ] band = MenuTest.pixels (d.screen, 0, 0, GameView.viewWidth, 4);
    d.press (-7);
    assertTrue (d.until (11, 50));
    d.pick (1);
    assertTrue (d.until (7, 200));
    d.frames (5);
    assertArrayEquals (band, MenuTest.pixels (d.screen, 0, 0, GameView.viewWidth, 4));
  }
}
