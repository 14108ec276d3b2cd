/*
 * Plays the Retro Snake game frame by frame through GameDriver and reads its private fields by
 * reflection to check the difficulty choice, the wall toggle, steering, growth, scoring, death,
 * level completion and food placement. The helpers build on one another: enter reaches the
 * difficulty screen, toPrompt confirms through to the start prompt, play starts a round without
 * food, and step runs frames until the head moves a cell. The board is a 19 by 19 cellFlags grid
 * of bit masks that the helpers read and write directly. Before each test the random source the
 * game uses is replaced with a fixed seed.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Retro game (SnakeScreen2), reached from the start as a user does: language, splashes, game
 * choice (left goes from Deluxe to Retro), main menu "new game", then the game.
 */
public class RetroTest {
  static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
  // states of SnakeScreen2
  static final int PLAYING = 1, HIT = 2, DIFFICULTY = 4, CONFIGURE = 5, READY = 6, BATTLEGROUND = 8, GAMEOVER = 9, CONFIRM = 10, COMPLETE = 11;
  /**
   * Bits within one cellFlags entry; a cell can hold more than one, so the tests mask with &
   * rather than compare whole values.
   */
  static final int SNAKE = 0x100, FOOD = 0x200, WALL = 0x400;

  /**
   * Replaces the private static random field of GameView with a Random seeded with 5, so each test
   * sees the same sequence of random start positions and food cells.
   */
  @Before
  public void seed ( ) throws Exception {
    Field f = GameView.class.getDeclaredField ("random");
    f.setAccessible (true);
    f.set (null, new Random (5));
  }

  /**
   * openRecordStore with false opens only stores that exist; listRecordStores returns null when
   * there are none, hence the null guard.
   */
  @After
  public void closeStores ( ) throws Exception {
    String [ ] stores = RecordStore.listRecordStores ( );
    for (int i = 0; stores != null && i < stores.length; i++) RecordStore.openRecordStore (stores [ i ], false).closeRecordStore ( );
  }

  static Object get (Object o, String name) throws Exception {
    return GameDriver.get (o, name);
  }

  /**
   * getDeclaredMethod finds private methods of SnakeScreen2 itself, and the types must match the
   * parameters exactly; an exception thrown inside arrives wrapped in an
   * InvocationTargetException.
   */
  static Object call (SnakeScreen2 s, String name, Class [ ] types, Object [ ] args) throws Exception {
    Method m = SnakeScreen2.class.getDeclaredMethod (name, types);
    m.setAccessible (true);
    return m.invoke (s, args);
  }

  /**
   * The array returned is the game's own, so writes through it change the board the game reads
   * next, which foodIsLaidOnlyOnFreeCells relies on.
   */
  static int [ ] [ ] cells (SnakeScreen2 s) throws Exception {
    return (int [ ] [ ]) get (s, "cellFlags");
  }

  static String text (SnakeScreen2 s, String label) throws Exception {
    return (String) get (get (s, label), "text");
  }

  /**
   * Stops early once the state matches; after max frames the assertion fails with the state
   * reached.
   */
  static void until (GameDriver d, SnakeScreen2 s, int state, int max) {
    for (int i = 0; i < max && s.state != state; i++) d.frame ( );
    assertEquals (state, s.state);
  }

  /** From the start to the difficulty screen of a new Retro game. */
  static SnakeScreen2 enter (GameDriver d) throws Exception {
    // Slot 1 is the Retro game; pick (0) starts a new game, and driver state 7 is where
    // currentScreen holds the board.
    d.openMenu (1);
    assertEquals (1, d.game.currentSlot);
    d.pick (0);
    assertTrue (d.until (7, 200));
    SnakeScreen2 s = (SnakeScreen2) d.game.currentScreen;
    assertEquals (DIFFICULTY, s.state);
    return s;
  }

  /** Confirms difficulty and battleground (left toggles the walls) and waits for the prompt. */
  static void toPrompt (GameDriver d, SnakeScreen2 s, boolean walls) throws Exception {
    // FIRE confirms the difficulty, then up to 500 frames are allowed for the board to be laid out
    // before the prompt.
    d.press (FIRE);
    until (d, s, BATTLEGROUND, 50);
    if (walls) d.press (LEFT);
    d.press (FIRE);
    until (d, s, READY, 500);
  }

  /** A round started with the key, with the food taken off the board. */
  static SnakeScreen2 play (GameDriver d, boolean walls, int key) throws Exception {
    SnakeScreen2 s = enter (d);
    toPrompt (d, s, walls);
    // The same key starts the round and sets the first direction; the state is checked at once,
    // with no frame between.
    d.press (key);
    assertEquals (PLAYING, s.state);
    // With no food on the board the snake grows only as the game grows it, so the cell counts in
    // the tests stay predictable.
    food (s, -1, 0);
    return s;
  }

  /** Runs until the head has moved one cell. */
  static void step (GameDriver d, SnakeScreen2 s) throws Exception {
    int c = GameDriver.num (s, "headCol"), r = GameDriver.num (s, "headRow");
    // Ends after 20 frames, when a hit leaves PLAYING, or when either head coordinate changes, a
    // wrap included.
    for (int i = 0; i < 20 && s.state == PLAYING && c == GameDriver.num (s, "headCol") && r == GameDriver.num (s, "headRow"); i++) d.frame ( );
  }

  /** Takes the food off the board and lays it on cell (x, y) as spawnFood does (x < 0: none). */
  static void food (SnakeScreen2 s, int x, int y) throws Exception {
    int [ ] [ ] f = cells (s);
    Class [ ] xy = { int.class, int.class };
    for (int i = 0; i < 19; i++) for (int j = 0; j < 19; j++) if ((f [ i ] [ j ] & FOOD) != 0) {
      call (s, "clearSpriteAt", xy, new Object [ ] { i, j });
      // The whole entry is zeroed, so any other bit in a food cell goes with it.
      f [ i ] [ j ] = 0;
    }
    if (x < 0) return;
    f [ x ] [ y ] = FOOD | 0x800;
    call (s, "setSpriteAt", new Class [ ] { Sprite.class, int.class, int.class }, new Object [ ] { new Sprite ((Drawable) get (s, "foodFrame")), x, y });
  }

  static int snakeCells (SnakeScreen2 s) throws Exception {
    int n = 0;
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) if ((cells (s) [ x ] [ y ] & SNAKE) != 0) n++;
    return n;
  }

  /** Whether a dark pixel shows inside the sprite's bounds on the screen. */
  static boolean shows (GameDriver d, Sprite sp) {
    // Bounds are x, y, width, height; a pixel counts as dark when its green byte is below 0x60,
    // and the scan stops at the first one.
    int [ ] b = sp.getBounds ( );
    for (int x = b [ 0 ]; x < b [ 0 ] + b [ 2 ]; x++) for (int y = b [ 1 ]; y < b [ 1 ] + b [ 3 ]; y++) if ((d.pixel (x, y) & 0xff00) < 0x6000) return true;
    return false;
  }

  /** Lets the game-over message end the game though 200 ms have not passed since it began. */
  static void endMessage (SnakeScreen2 s) throws Exception {
    Field f = SnakeScreen2.class.getDeclaredField ("gameOverTime");
    f.setAccessible (true);
    f.setLong (s, 0);
  }

  /** Runs the death sequence to the game-over message and lets its 100 frames run out. */
  static void dieAndWait (GameDriver d, SnakeScreen2 s) throws Exception {
    until (d, s, GAMEOVER, 600);
    endMessage (s);
    // One frame beyond the message's 100.
    d.frames (101);
  }

  @Test
  public void difficultyStepsThroughFiveSpeedsAndSelectConfirms ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = enter (d);
    // the striped background beside the board
    assertTrue (d.pixel (2, 60) < 0x202020);
    // no saved choice: medium
    assertEquals (3, GameDriver.num (s, "difficulty"));
    // Right steps up from medium and wraps from 5 to 1: 3, 4, 5, 1, 2, 3.
    int [ ] order = { 4, 5, 1, 2, 3 };
    for (int i = 0; i < 5; i++) {
      d.press (RIGHT);
      int dif = order [ i ];
      assertEquals (dif, GameDriver.num (s, "difficulty"));
      // Higher difficulty is a shorter delay between moves: difficulty 5 gives 6 - 5 = 1.
      assertEquals (6 - dif, GameDriver.num (s, "moveDelay"));
      assertEquals (dif, GameDriver.num (s, "scoreMultiplier"));
      assertEquals (s.canvas.getText ("M_SNAKE_DIFFICULTY" + (dif - 1)), text (s, "difficultyText"));
      assertEquals (s.canvas.getText ("M_SNAKE_SCORE") + " x " + dif, text (s, "scoreText"));
    }
    // Three lefts from 3 go 2, 1, then wrap to 5.
    d.press (LEFT);
    d.press (LEFT);
    d.press (LEFT);
    assertEquals (5, GameDriver.num (s, "difficulty"));
    d.press (FIRE);
    until (d, s, BATTLEGROUND, 50);
    assertEquals (1, GameDriver.num (s, "moveDelay"));
  }

  @Test
  public void battlegroundTogglesWallsAndTheChoiceIsOfferedAgain ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = enter (d);
    d.press (RIGHT);
    d.press (FIRE);
    until (d, s, BATTLEGROUND, 50);
    assertEquals (s.canvas.getText ("M_SNAKE_OPEN"), text (s, "difficultyText"));
    assertEquals (4, GameDriver.num (s, "scoreMultiplier"));
    // Left turns the walls on, which doubles the multiplier: 4 becomes 8.
    d.press (LEFT);
    assertEquals (s.canvas.getText ("M_SNAKE_ENCLOSED"), text (s, "difficultyText"));
    assertEquals (s.canvas.getText ("M_SNAKE_SCORE") + " x 8", text (s, "scoreText"));
    d.press (RIGHT);
    assertEquals (4, GameDriver.num (s, "scoreMultiplier"));
    // Two rights toggle open then enclosed again, so the saved choice below is difficulty 4 with
    // walls true.
    d.press (RIGHT);
    d.press (FIRE);
    assertEquals (CONFIGURE, s.state);
    DataInputStream in = MenuGameCanvas.openRecord ("rsnake_dif");
    assertEquals (4, in.readInt ( ));
    assertTrue (in.readBoolean ( ));
    until (d, s, READY, 500);
    // Walls run round the border, so an edge cell and a corner are walls and the cell inside the
    // corner is not.
    assertEquals (WALL, cells (s) [ 0 ] [ 5 ] & WALL);
    assertEquals (WALL, cells (s) [ 18 ] [ 18 ] & WALL);
    assertEquals (0, cells (s) [ 1 ] [ 1 ] & WALL);
    // a later run offers the saved choice
    d = new GameDriver (false);
    s = enter (d);
    assertEquals (4, GameDriver.num (s, "difficulty"));
    assertEquals (2, GameDriver.num (s, "moveDelay"));
    d.press (FIRE);
    until (d, s, BATTLEGROUND, 50);
    assertEquals (s.canvas.getText ("M_SNAKE_ENCLOSED"), text (s, "difficultyText"));
    assertEquals (8, GameDriver.num (s, "scoreMultiplier"));
  }

  @Test
  public void aDirectionKeyStartsTheRoundAndArrowsSteerAndFoodGrowsAndScores ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = enter (d);
    toPrompt (d, s, false);
    d.frames (3);
    assertTrue ("the prompt shows", shows (d, (Sprite) get (s, "titleGroup")));
    d.press (FIRE);
    assertEquals (READY, s.state);
    d.press (LEFT);
    assertEquals (PLAYING, s.state);
    food (s, -1, 0);
    // grows to 5 cells
    for (int i = 0; i < 6; i++) step (d, s);
    assertEquals (5, snakeCells (s));
    d.press (UP);
    int c = GameDriver.num (s, "headCol"), r = GameDriver.num (s, "headRow");
    food (s, c, r - 1);
    step (d, s);
    assertEquals (r - 1, GameDriver.num (s, "headRow"));
    assertEquals (c, GameDriver.num (s, "headCol"));
    // One food at medium on the open board scores difficulty 3 times multiplier 1 = 3.
    assertEquals (3, s.score);
    Object counter = ((Hashtable) get (s, "labels")).get (s.canvas.getText ("M_SNAKE_SCORE"));
    assertEquals ("3", get (get (counter, "counterText"), "text"));
    for (int i = 0; i < 2; i++) step (d, s);
    // The food adds a cell over the next steps, 5 becoming 6.
    assertEquals (6, snakeCells (s));
    assertEquals (PLAYING, s.state);
  }

  @Test
  public void hittingTheBodyUnwindsTheSnakeThenTryAgainRestarts ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = play (d, false, LEFT);
    for (int i = 0; i < 6; i++) step (d, s);
    d.press (UP);
    step (d, s);
    d.press (RIGHT);
    step (d, s);
    d.press (DOWN);
    // Left, up, right, then down turns the head back into the body.
    until (d, s, HIT, 20);
    assertEquals (5, snakeCells (s));
    d.frame ( );
    // Each frame of the hit takes one cell off the snake.
    assertEquals (4, snakeCells (s));
    // 7 stays below the lowest default high score, so the game ends at "try again?" rather than
    // name entry.
    s.score = 7;
    until (d, s, GAMEOVER, 600);
    assertEquals (0, snakeCells (s));
    Sprite message = s.getFirstChild ( );
    while (message.getType ( ) != 2) message = message.linked;
    // the pause key on "Game over" asks at once: try again? yes, without the message
    d.press (-7);
    assertEquals (CONFIRM, s.state);
    d.press (-7);
    assertEquals (READY, s.state);
    assertFalse (message.hasFlag (64));
    assertEquals (0, s.score);
    d.press (RIGHT);
    assertEquals (PLAYING, s.state);
  }

  @Test
  public void aQualifyingScoreGoesToNameEntryAndNoGoesToTheMenu ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = play (d, true, UP);
    // the lowest default high score is 250
    s.score = 251;
    dieAndWait (d, s);
    d.frames (2);
    assertEquals (14, d.game.state);
    d = new GameDriver ( );
    s = play (d, true, UP);
    dieAndWait (d, s);
    assertEquals (CONFIRM, s.state);
    // -6 answers no to "try again?" and leaves for the menu, driver state 11.
    d.press (-6);
    assertTrue (d.until (11, 50));
    assertFalse (d.game.currentScreen instanceof SnakeScreen2);
  }

  @Test
  public void fillingTheBoardCompletesTheLevelAndTheNextRoundRunsFaster ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = play (d, true, LEFT);
    for (int i = 0; i < 6; i++) step (d, s);
    // One cell short of the maximum, so eating the food laid just ahead fills the board.
    GameDriver.set (s, "snakeLength", GameDriver.num (s, "maxLength") - 1);
    food (s, GameDriver.num (s, "headCol") - 1, GameDriver.num (s, "headRow"));
    step (d, s);
    assertEquals (COMPLETE, s.state);
    // the walled board doubles Score x 3, and keeps doubling the next round's x 4
    assertEquals (6 + 600, s.score);
    until (d, s, READY, 100);
    // The next round runs one difficulty higher, 4, with delay 2 and a one-cell snake.
    assertEquals (4, GameDriver.num (s, "difficulty"));
    assertEquals (2, GameDriver.num (s, "moveDelay"));
    assertEquals (1, snakeCells (s));
    d.press (UP);
    food (s, GameDriver.num (s, "headCol"), GameDriver.num (s, "headRow") - 1);
    step (d, s);
    // Difficulty 4 doubled by the walls: 606 + 8 = 614.
    assertEquals (606 + 8, s.score);
  }

  @Test
  public void afterAResumeTheTryAgainAnswersShow ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = play (d, true, LEFT);
    d.press (-7);
    assertTrue (d.until (11, 50));
    d.pick (1);
    assertTrue (d.until (7, 200));
    javax.microedition.lcdui.Graphics g = d.screen.getGraphics ( );
    g.setColor (0xffffff);
    // Whitens the whole screen so that only what is painted after the resume can show dark pixels.
    g.fillRect (0, 0, 176, 220);
    // the board alone is repainted after a resume: the answers to "try again?" show all the same
    until (d, s, GAMEOVER, 600);
    endMessage (s);
    until (d, s, CONFIRM, 600);
    // The second child of the confirm group is checked for dark pixels on the screen.
    assertTrue (shows (d, ((ChildGroup) get (s, "confirmGroup")).getFirstChild ( ).linked));
  }

  @Test
  public void foodIsLaidOnlyOnFreeCells ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = enter (d);
    toPrompt (d, s, false);
    int [ ] [ ] f = cells (s);
    // Marking every cell as snake leaves spawnFood no free cell but the one opened next.
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) f [ x ] [ y ] = SNAKE;
    // the only free cell is in the last row, which the random start row never reaches
    f [ 3 ] [ 18 ] = 0;
    call (s, "spawnFood", new Class [ 0 ], new Object [ 0 ]);
    assertEquals (FOOD, f [ 3 ] [ 18 ] & FOOD);
    // With no free cell left, spawnFood must leave every cell as it is.
    f [ 3 ] [ 18 ] = SNAKE;
    call (s, "spawnFood", new Class [ 0 ], new Object [ 0 ]);
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) assertEquals (SNAKE, f [ x ] [ y ]);
    // walls are never free
    for (int i = 0; i < 19; i++) f [ i ] [ 0 ] = f [ i ] [ 18 ] = f [ 0 ] [ i ] = f [ 18 ] [ i ] = WALL;
    call (s, "spawnFood", new Class [ 0 ], new Object [ 0 ]);
    // The OR equals WALL only if each of the four cells holds exactly WALL, food included.
    for (int i = 0; i < 19; i++) assertEquals (WALL, f [ i ] [ 0 ] | f [ i ] [ 18 ] | f [ 0 ] [ i ] | f [ 18 ] [ i ]);
  }

  @Test
  public void aReversalIsRefusedEvenWithTwoQuickKeys ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = enter (d);
    // Two lefts from 3 give difficulty 1 and the longest delay, 5, leaving time for two keys
    // within one step.
    d.press (LEFT);
    d.press (LEFT);
    assertEquals (5, GameDriver.num (s, "moveDelay"));
    toPrompt (d, s, false);
    d.press (RIGHT);
    food (s, -1, 0);
    step (d, s);
    int c = GameDriver.num (s, "headCol"), r = GameDriver.num (s, "headRow");
    // Right reversed to left is refused: the head keeps going right to c + 1.
    d.press (LEFT);
    step (d, s);
    assertEquals (c + 1, GameDriver.num (s, "headCol"));
    // up then left within one step: the snake goes up, not back into itself
    d.press (UP);
    d.press (LEFT);
    step (d, s);
    assertEquals (c + 1, GameDriver.num (s, "headCol"));
    assertEquals (r - 1, GameDriver.num (s, "headRow"));
    // Now heading up, left is a turn and is taken, back to column c.
    d.press (LEFT);
    step (d, s);
    assertEquals (c, GameDriver.num (s, "headCol"));
    assertEquals (PLAYING, s.state);
  }

  @Test
  public void theOpenBoardWrapsAndTheEnclosedOneKillsAtItsWalls ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen2 s = play (d, false, LEFT);
    for (int i = 0; i < 9; i++) step (d, s);
    // Starting left, the head reaches column 0 after nine steps, so it began at column 9.
    assertEquals (0, GameDriver.num (s, "headCol"));
    step (d, s);
    // Off the left edge of the open board the head comes back at column 18.
    assertEquals (18, GameDriver.num (s, "headCol"));
    for (int i = 0; i < 6; i++) step (d, s);
    // the tail followed the head round
    assertEquals (5, snakeCells (s));
    // Six steps past the wrap put the head at column 12, so a 5-cell body ends at column 16.
    assertEquals (16, GameDriver.num (s, "tailCol"));
    // the level is complete when the snake fills every cell that is not a wall
    assertEquals (361, GameDriver.num (s, "maxLength"));
    d = new GameDriver ( );
    s = play (d, true, LEFT);
    int walls = 0;
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) if ((cells (s) [ x ] [ y ] & WALL) != 0) walls++;
    assertEquals (361 - walls, GameDriver.num (s, "maxLength"));
    for (int i = 0; i < 8; i++) step (d, s);
    assertEquals (1, GameDriver.num (s, "headCol"));
    // From column 1 the next step left would enter the wall at column 0: the head stays at 1 and
    // the state becomes HIT.
    step (d, s);
    assertEquals (HIT, s.state);
    assertEquals (1, GameDriver.num (s, "headCol"));
  }
}
