import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The Deluxe game (SnakeScreen), reached from the start as a user does: language, splashes, game
 * choice (Deluxe is the first card), main menu "new game", then the game.
 */
public class DeluxeTest {
  static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE, YES = -7, NO = -6;
  // states of SnakeScreen
  static final int ACTIVE = 1, MOVING = 2, OPTIONS = 4, READY = 5, INTRO = 6, LOGO = 12, YESNO = 13;
  // cell flags
  static final int BODY = 0x100, EDIBLE = 0x200, ROCK = 0x400, SPRITE = 0x800, UNRIPE = 0x8000, HIDDEN = 0x10000, DOT = 0x20000, PILL = 0x40000, GHOST = 0x80000, FLOOR = 0x100000;

  @After
  public void closeStores ( ) throws Exception {
    // Each store is opened without creating it and closed once, so later tests do not find stores
    // still held open.
    String [ ] stores = RecordStore.listRecordStores ( );
    for (int i = 0; stores != null && i < stores.length; i++) RecordStore.openRecordStore (stores [ i ], false).closeRecordStore ( );
  }

  static int [ ] [ ] cells (SnakeScreen s) throws Exception {
    return (int [ ] [ ]) GameDriver.get (s, "cellFlags");
  }

  static String text (Object label) throws Exception {
    return (String) GameDriver.get (label, "text");
  }

  /** Text of a HUD counter. */
  static String counter (SnakeScreen s, String key) throws Exception {
    Object c = ((Hashtable) GameDriver.get (s, "labels")).get (s.canvas.getText (key));
    return text (GameDriver.get (c, "counterText"));
  }

  static void until (GameDriver d, SnakeScreen s, int state, int max) {
    // At most max frames run, and the assertion fails if the state was not reached by then.
    for (int i = 0; i < max && s.state != state; i++) d.frame ( );
    assertEquals (state, s.state);
  }

  /** Picks the main menu item with the given id (0 new game, 1 continue) and waits for the game. */
  static void pick (GameDriver d, int item) throws Exception {
    assertTrue (d.until (11, 200));
    d.pick (item);
    // This wait does not assert. Callers check the screen or state themselves.
    for (int i = 0; i < 100 && !(d.game.currentScreen instanceof SnakeScreen); i++) d.frame ( );
  }

  /** From the start to the difficulty screen of a new game. */
  static SnakeScreen enter (GameDriver d) throws Exception {
    d.openMenu (0);
    pick (d, 0);
    SnakeScreen s = (SnakeScreen) d.game.currentScreen;
    assertEquals (OPTIONS, s.state);
    return s;
  }

  /** A new game at the level intro, the snake waiting for a key. */
  static SnakeScreen play (GameDriver d) throws Exception {
    SnakeScreen s = enter (d);
    d.press (FIRE);
    until (d, s, INTRO, 800);
    // the board is laid out from here on with a fixed seed
    Field f = GameView.class.getDeclaredField ("random");
    f.setAccessible (true);
    f.set (null, new Random (1));
    return s;
  }

  /** Runs until the head has moved one cell. */
  static void step (GameDriver d, SnakeScreen s) throws Exception {
    int c = GameDriver.num (s, "headCol"), r = GameDriver.num (s, "headRow");
    // Stops after 20 frames, or as soon as the state leaves ACTIVE, for example on death.
    for (int i = 0; i < 20 && s.state == ACTIVE && c == GameDriver.num (s, "headCol") && r == GameDriver.num (s, "headRow"); i++) d.frame ( );
  }

  /** The cell the head moves into next. */
  static boolean ahead (SnakeScreen s, int x, int y) throws Exception {
    int dir = GameDriver.num (s, "nextDir");
    // Direction 2 is right, 1 left, 8 down and 4 up; adding 18 rather than subtracting 1 keeps the
    // result non-negative on the 19-cell board, so column 0 moving left gives (0 + 18) % 19 = 18.
    return (GameDriver.num (s, "headCol") + (dir == 2 ? 1 : dir == 1 ? 18 : 0)) % 19 == x && (GameDriver.num (s, "headRow") + (dir == 8 ? 1 : dir == 4 ? 18 : 0)) % 19 == y;
  }

  /** Steers the head toward cell (x, y) with one turn, and stops one move before it. */
  static void reach (GameDriver d, SnakeScreen s, int x, int y) throws Exception {
    // Directions 1 and 2 are horizontal. The head runs along its current axis until it lines up
    // with the target, turns once toward it, then runs on until the target is the next cell.
    boolean across = GameDriver.num (s, "nextDir") < 4;
    for (int i = 0; i < 20 && !ahead (s, x, y) && (across ? GameDriver.num (s, "headCol") != x : GameDriver.num (s, "headRow") != y); i++) step (d, s);
    if (!ahead (s, x, y)) d.press (across ? (y < GameDriver.num (s, "headRow") ? UP : DOWN) : (x < GameDriver.num (s, "headCol") ? LEFT : RIGHT));
    for (int i = 0; i < 20 && !ahead (s, x, y); i++) step (d, s);
    assertTrue (ahead (s, x, y));
  }

  static int snakeCells (SnakeScreen s) throws Exception {
    int n = 0;
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) if ((cells (s) [ x ] [ y ] & BODY) != 0) n++;
    return n;
  }

  /** The first mushroom or ghost on the board, or null. */
  static Sprite food (SnakeScreen s) throws Exception {
    for (Sprite f = ((ChildGroup) GameDriver.get (s, "spriteGroup")).getFirstChild ( ); f != null; f = f.linked) {
      // Sprites of type 6 are skipped. Food is type 8 while unripe, 7 when ripe and 13 as a ghost.
      if (f.getType ( ) != 6) return f;
    }
    return null;
  }

  static boolean onBoard (SnakeScreen s, Sprite f) throws Exception {
    for (Sprite g = ((ChildGroup) GameDriver.get (s, "spriteGroup")).getFirstChild ( ); g != null; g = g.linked) if (g == f) return true;
    return false;
  }

  /** Lays a rock in front of the head (moving left) and runs the death sequence to the logo. */
  static void die (GameDriver d, SnakeScreen s) throws Exception {
    // The head moves left, so (col + 18) % 19 is the next cell, with 0 wrapping to 18. The second
    // rock, two cells ahead, still blocks the head if it moves once more before the first rock is
    // met.
    cells (s) [ (GameDriver.num (s, "headCol") + 18) % 19 ] [ GameDriver.num (s, "headRow") ] |= ROCK;
    cells (s) [ (GameDriver.num (s, "headCol") + 17) % 19 ] [ GameDriver.num (s, "headRow") ] |= ROCK;
    until (d, s, MOVING, 20);
    until (d, s, LOGO, 100);
  }

  /** Lets the game-over title run out, past its guard against early keys. */
  static void endLogo (GameDriver d, SnakeScreen s) throws Exception {
    // A zero start time makes the guard period read as long past.
    GameDriver.set (s, "gameOverTime", Long.valueOf (0));
    for (int i = 0; i < 600 && s.state == LOGO; i++) d.frame ( );
  }

  /** The cells of level n as its map text reads. */
  static String [ ] map (int n) throws Exception {
    InputStream in = DeluxeTest.class.getResourceAsStream ("/levels.bin");
    // Levels are numbered modulo 50 and zero-padded to two digits, so level 2 reads "02.txt" and
    // level 50 reads "00.txt".
    String text = new String (MenuGameCanvas.findArchiveEntry (in, GameView.zeroPad (n % 50, 2) + ".txt"));
    return text.split ("\n");
  }

  static int count (String [ ] map, String symbols) {
    int n = 0;
    for (int y = 0; y < map.length; y++) for (int x = 0; x < map [ y ].length ( ); x++) if (symbols.indexOf (map [ y ].charAt (x)) >= 0) n++;
    return n;
  }

  @Test
  public void difficultyCyclesThroughFiveAndSelectSavesIt ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = enter (d);
    // no saved choice: medium
    assertEquals (3, GameDriver.num (s, "difficulty"));
    // From medium (3), RIGHT cycles 4, 5, then wraps to 1 and 2. Step delay is 6 - difficulty, so
    // 5 gives the shortest delay of 1.
    int [ ] order = { 4, 5, 1, 2 };
    for (int i = 0; i < order.length; i++) {
      d.press (RIGHT);
      int dif = order [ i ];
      assertEquals (dif, GameDriver.num (s, "difficulty"));
      assertEquals (6 - dif, GameDriver.num (s, "stepDelay"));
      assertEquals (dif, GameDriver.num (s, "scoreMultiplier"));
      assertEquals (s.canvas.getText ("M_SNAKE_DIFFICULTY" + (dif - 1)), text (GameDriver.get (s, "difficultyText")));
      assertEquals (s.canvas.getText ("M_SNAKE_SCORE") + " x " + dif, text (GameDriver.get (s, "scoreText")));
    }
    // From 2, two LEFTs wrap back through 1 to 5, and a third gives 4. That is the value saved and
    // then used as step delay 6 - 4 = 2.
    d.press (LEFT);
    d.press (LEFT);
    assertEquals (5, GameDriver.num (s, "difficulty"));
    d.press (LEFT);
    d.press (FIRE);
    assertEquals (READY, s.state);
    assertEquals (4, MenuGameCanvas.openRecord ("dsnake_dif").readInt ( ));
    until (d, s, INTRO, 800);
    assertEquals (2, GameDriver.num (s, "stepDelay"));
    // a later run offers the saved choice
    d = new GameDriver (false);
    s = enter (d);
    assertEquals (4, GameDriver.num (s, "difficulty"));
  }

  @Test
  public void introWaitsForASideKeyThenArrowsSteerWithoutReversingAndTheBoardWraps ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    // the snake stands on S (column 9, row 13), its body above
    assertEquals (9, GameDriver.num (s, "headCol"));
    assertEquals (13, GameDriver.num (s, "headRow"));
    assertEquals (BODY, cells (s) [ 9 ] [ 11 ] & BODY);
    d.press (UP);
    d.frames (10);
    assertEquals (INTRO, s.state);
    d.press (LEFT);
    assertEquals (ACTIVE, s.state);
    step (d, s);
    assertEquals (8, GameDriver.num (s, "headCol"));
    // right would turn back into the body: the snake goes on left
    d.press (RIGHT);
    step (d, s);
    assertEquals (7, GameDriver.num (s, "headCol"));
    assertEquals (13, GameDriver.num (s, "headRow"));
    while (GameDriver.num (s, "headCol") > 0) step (d, s);
    step (d, s);
    assertEquals (18, GameDriver.num (s, "headCol"));
    d.press (DOWN);
    step (d, s);
    assertEquals (14, GameDriver.num (s, "headRow"));
    assertEquals (ACTIVE, s.state);
    // the screen shows its striped background beside the board and the score in the HUD strip
    int bg = d.pixel (4, 150);
    // The background is striped, so the sampled pixel may fall on either stripe colour.
    assertTrue (bg == 0x0C251A || bg == 0x027B3F);
    assertEquals (GameView.zeroPad (s.score, 7), counter (s, "M_SNAKE_SCORE"));
    boolean panel = false, ink = false;
    for (int x = 0; x < 176; x++) for (int y = 205; y < 220; y++) {
      panel |= d.pixel (x, y) == 0xAACC99;
      ink |= d.pixel (x, y) == 0xF8D700;
    }
    assertTrue (panel && ink);
  }

  @Test
  public void mushroomsSproutRipenWiltRespawnAndEatingOneGrowsAndScores ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    // dots (S too) and power pills of the map are counted
    assertEquals (count (map (1), ".GS"), GameDriver.num (s, "dotCount"));
    assertEquals (count (map (1), "O"), GameDriver.num (s, "pillCount"));
    d.press (LEFT);
    Sprite m = food (s);
    int [ ] at = (int [ ]) m.userData;
    assertEquals (UNRIPE | SPRITE, cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & (UNRIPE | SPRITE | EDIBLE));
    // The sprite type leaves 8 when the mushroom ripens, and the cell turns from UNRIPE to EDIBLE.
    for (int i = 0; i < 30 && m.getType ( ) == 8; i++) d.frame ( );
    assertEquals (EDIBLE | SPRITE, cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & (UNRIPE | SPRITE | EDIBLE));
    // left alone on row 13 the snake never reaches it: it ripens, wilts and goes
    for (int i = 0; i < 300 && onBoard (s, m); i++) d.frame ( );
    assertFalse (onBoard (s, m));
    assertEquals (0, cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & (UNRIPE | SPRITE | EDIBLE));
    // another one sprouts; the snake goes for it once it is ripe
    Sprite n = null;
    for (int i = 0; i < 200 && ((n = food (s)) == null || n.getType ( ) != 7); i++) d.frame ( );
    at = (int [ ]) n.userData;
    reach (d, s, at [ 0 ], at [ 1 ]);
    // Bits 13 and 14 of a cell hold the food type, the 0x6000 mask used below.
    int length = snakeCells (s), score = s.score, type = (cells (s) [ at [ 0 ] ] [ at [ 1 ] ] >> 13) & 3;
    int dot = (cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & DOT) != 0 ? 1 : 0;
    step (d, s);
    assertFalse (onBoard (s, n));
    assertEquals (length + 1, snakeCells (s));
    // Medium difficulty multiplies by 3, the first meal of a streak is worth 5, and a dot under
    // the food adds 1. That gives 15 or 18, and the food counter reads 5 * 3 = "0015".
    assertEquals (score + 3 * (5 + dot), s.score);
    assertEquals (type, GameDriver.num (s, "lastFoodType"));
    assertEquals ("0015", counter (s, "M_SNAKE_FOOD"));
  }

  @Test
  public void aPowerPillTurnsMushroomsIntoGhostsWorthDoublePoints ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    for (int i = 0; i < 30 && food (s).getType ( ) != 7; i++) d.frame ( );
    Sprite m = food (s);
    int [ ] at = (int [ ]) m.userData;
    // the pill at column 2, row 2
    reach (d, s, 2, 2);
    step (d, s);
    assertEquals (1, GameDriver.num (s, "pillCount"));
    assertTrue (((Boolean) GameDriver.get (s, "ghostsActive")).booleanValue ( ));
    assertEquals (13, m.getType ( ));
    assertEquals (GHOST, cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & (GHOST | EDIBLE));
    reach (d, s, at [ 0 ], at [ 1 ]);
    int score = s.score, dot = (cells (s) [ at [ 0 ] ] [ at [ 1 ] ] & DOT) != 0 ? 1 : 0;
    step (d, s);
    assertFalse (onBoard (s, m));
    // A ghost is worth 10 times multiplier 3, plus the dot, and the next ghost doubles to 20.
    assertEquals (score + 3 * (10 + dot), s.score);
    assertEquals (20, GameDriver.num (s, "ghostScore"));
  }

  @Test
  public void hittingARockRunsTheDeathSequenceToGameOver ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    step (d, s);
    int c = GameDriver.num (s, "headCol");
    die (d, s);
    // the head never entered the rock; the body was taken away cell by cell
    assertEquals (0, cells (s) [ c - 1 ] [ 13 ] & BODY);
    assertEquals (0, snakeCells (s));
    assertNotNull (GameDriver.get (s, "gameOverGroup"));
  }

  @Test
  public void clearingALevelSavesProgressAndLoadsTheNext ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    step (d, s);
    // Emptying both counts makes the next frame treat the level as cleared. The save record then
    // holds the score, followed by the level number.
    GameDriver.set (s, "dotCount", Integer.valueOf (0));
    GameDriver.set (s, "pillCount", Integer.valueOf (0));
    d.frame ( );
    assertEquals (2, GameDriver.num (s, "levelCounter"));
    DataInputStream in = MenuGameCanvas.openRecord ("DeluxeSnake");
    assertEquals (s.score, in.readInt ( ));
    assertEquals (2, in.readInt ( ));
    until (d, s, INTRO, 1500);
    assertEquals (count (map (2), ".GS"), GameDriver.num (s, "dotCount"));
    assertEquals (9, GameDriver.num (s, "headCol"));
    assertEquals (13, GameDriver.num (s, "headRow"));
  }

  @Test
  public void continueResumesTheSavedLevelAndScoreUnlessTheGameEnded ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    step (d, s);
    s.score = 1234;
    // These values are set before the clear so that the save written on clearing carries them.
    // After continuing, the food counter shows 15 * 3 = "0045".
    GameDriver.set (s, "foodScore", Integer.valueOf (15));
    GameDriver.set (s, "lastFoodType", Integer.valueOf (2));
    GameDriver.set (s, "dotCount", Integer.valueOf (0));
    GameDriver.set (s, "pillCount", Integer.valueOf (0));
    d.frame ( );
    // a later run continues level 2
    d = new GameDriver (false);
    d.openMenu (0);
    pick (d, 1);
    s = (SnakeScreen) d.game.currentScreen;
    assertEquals (1234, s.score);
    assertEquals (2, GameDriver.num (s, "levelCounter"));
    assertEquals (3, GameDriver.num (s, "stepDelay"));
    assertEquals (3, GameDriver.num (s, "scoreMultiplier"));
    assertEquals (15, GameDriver.num (s, "foodScore"));
    assertEquals (2, GameDriver.num (s, "lastFoodType"));
    assertEquals (3, GameDriver.num (s, "nextLevel"));
    assertEquals ("0001234", counter (s, "M_SNAKE_SCORE"));
    assertEquals ("0045", counter (s, "M_SNAKE_FOOD"));
    until (d, s, INTRO, 800);
    d.press (LEFT);
    die (d, s);
    // game over spent the save: continue starts a new game
    d = new GameDriver (false);
    d.openMenu (0);
    pick (d, 1);
    assertEquals (OPTIONS, ((SnakeScreen) d.game.currentScreen).state);
  }

  @Test
  public void gameOverAsksTryAgainOrTakesAHighScoreName ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    GameDriver.call (s, "addScore", Integer.valueOf (20));
    die (d, s);
    endLogo (d, s);
    assertEquals (YESNO, s.state);
    // yes: a new game from level 1
    d.press (YES);
    assertEquals (0, s.score);
    assertEquals ("0000000", counter (s, "M_SNAKE_SCORE"));
    assertEquals (1, GameDriver.num (s, "levelCounter"));
    until (d, s, INTRO, 800);
    d.press (LEFT);
    GameDriver.call (s, "addScore", Integer.valueOf (20));
    die (d, s);
    // the pause key on the game-over title, past its guard against early keys, asks once at once
    GameDriver.set (s, "gameOverTime", Long.valueOf (0));
    d.press (YES);
    assertEquals (YESNO, s.state);
    Sprite prompt = d.overlay ( );
    // no: back to the menu, and the question goes
    d.press (NO);
    assertTrue (d.until (11, 50));
    // Flag 64 marks a sprite still attached, so the prompt has been taken away.
    assertFalse (prompt.hasFlag (64));
    assertFalse (d.game.currentScreen instanceof SnakeScreen);
    // a score above the table's lowest goes to name entry
    pick (d, 0);
    s = (SnakeScreen) d.game.currentScreen;
    d.press (FIRE);
    until (d, s, INTRO, 800);
    d.press (LEFT);
    GameDriver.call (s, "addScore", Integer.valueOf (1000));
    die (d, s);
    endLogo (d, s);
    assertTrue (d.until (14, 50));
  }

  @Test
  public void levelMapsParseIntoCells ( ) throws Exception {
    SnakeScreen s = play (new GameDriver ( ));
    int [ ] [ ] f = cells (s);
    // Cells and pillCount are cleared first, so the exact checks below see only what loadLevel
    // writes.
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) f [ x ] [ y ] = 0;
    GameDriver.set (s, "pillCount", Integer.valueOf (0));
    // level 50 reads "00.txt", which has every symbol
    GameDriver.call (s, "loadLevel", Integer.valueOf (50));
    String [ ] map = map (50);
    assertEquals (19, map.length);
    for (int y = 0; y < 19; y++) for (int x = 0; x < 19; x++) {
      char ch = map [ y ].charAt (x);
      int want = ch == 'X' ? ROCK : ".GS".indexOf (ch) >= 0 ? DOT : ch == 'O' ? PILL : FLOOR;
      assertEquals (x + "," + y, want | HIDDEN, f [ x ] [ y ]);
      if (ch == 'S') {
        assertEquals (x, GameDriver.num (s, "levelStartCol"));
        assertEquals (y, GameDriver.num (s, "levelStartRow"));
      }
    }
    assertEquals (count (map, ".GS"), GameDriver.num (s, "dotCount"));
    assertEquals (count (map, "O"), GameDriver.num (s, "pillCount"));
    // revealed rocks join their neighbours: 1 left, 2 right, 4 up, 8 down
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) f [ x ] [ y ] &= ~HIDDEN;
    GameDriver.call (s, "computeRockBits");
    // Rock (0,0) has rock neighbours only to its right and below (2 | 8). Rock (1,0) joins left
    // and right (1 | 2).
    assertEquals (2 | 8, f [ 0 ] [ 0 ] & 0xf);
    assertEquals (1 | 2, f [ 1 ] [ 0 ] & 0xf);
  }

  @Test
  public void rocksAndTheBodyStopTheHeadFloorDoesNotAndTheEdgeWrapsOnlyInPlay ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    SnakeScreen s = play (d);
    d.press (LEFT);
    step (d, s);
    int [ ] [ ] f = cells (s);
    int c = GameDriver.num (s, "headCol");
    // floor ('-') is passed over
    assertEquals (FLOOR, f [ c - 1 ] [ 13 ] & FLOOR);
    GameDriver.call (s, "moveSnake");
    assertEquals (c - 1, GameDriver.num (s, "headCol"));
    int [ ] stops = { ROCK, BODY };
    for (int i = 0; i < stops.length; i++) {
      f [ c - 2 ] [ 13 ] |= stops [ i ];
      GameDriver.call (s, "moveSnake");
      assertEquals (MOVING, s.state);
      assertEquals (c - 1, GameDriver.num (s, "headCol"));
      f [ c - 2 ] [ 13 ] &= ~stops [ i ];
      // A blocked move leaves the snake in MOVING, so each case starts again from ACTIVE. Each
      // obstacle is removed so the next one is tested alone.
      s.state = ACTIVE;
    }
    assertEquals (0, f [ c - 2 ] [ 13 ] & BODY);
    // the left edge leads to the right one
    GameDriver.set (s, "headCol", Integer.valueOf (0));
    GameDriver.call (s, "moveSnake");
    assertEquals (18, GameDriver.num (s, "headCol"));
    // without wrapping (the snake leaving a cleared level) the head stays on the edge
    GameDriver.set (s, "wrapWalls", Boolean.FALSE);
    GameDriver.set (s, "headCol", Integer.valueOf (0));
    GameDriver.call (s, "moveSnake");
    assertEquals (0, GameDriver.num (s, "headCol"));
  }

  @Test
  public void eatingScoresByStreakTimesMultiplierWithCapsAndGhostsDouble ( ) throws Exception {
    SnakeScreen s = play (new GameDriver ( ));
    int [ ] [ ] f = cells (s);
    GameDriver.set (s, "scoreMultiplier", Integer.valueOf (5));
    s.score = 0;
    // { food type, foodScore after, score gained }
    int [ ] [ ] meals = { { 1, 5, 25 }, { 1, 10, 50 }, { 1, 15, 75 }, { 3, 5, 25 } };
    for (int i = 0; i < meals.length; i++) {
      int score = s.score;
      f [ 4 ] [ 4 ] |= EDIBLE | meals [ i ] [ 0 ] << 13;
      GameDriver.call (s, "eatFood", Integer.valueOf (4), Integer.valueOf (4));
      assertEquals (meals [ i ] [ 1 ], GameDriver.num (s, "foodScore"));
      assertEquals (score + meals [ i ] [ 2 ], s.score);
      assertEquals (0, f [ 4 ] [ 4 ] & (EDIBLE | 0x6000));
    }
    assertEquals ("0025", counter (s, "M_SNAKE_FOOD"));
    // the streak stops where the multiplied value would pass 9999
    GameDriver.set (s, "foodScore", Integer.valueOf (1995));
    int score = s.score;
    f [ 4 ] [ 4 ] |= EDIBLE | 3 << 13;
    GameDriver.call (s, "eatFood", Integer.valueOf (4), Integer.valueOf (4));
    assertEquals (1995, GameDriver.num (s, "foodScore"));
    assertEquals (score + 1995 * 5, s.score);
    // ghosts: 10, 20, 40 times the multiplier
    GameDriver.set (s, "ghostScore", Integer.valueOf (10));
    for (int i = 0; i < 3; i++) {
      score = s.score;
      f [ 4 ] [ 4 ] |= GHOST;
      GameDriver.call (s, "eatGhost", Integer.valueOf (4), Integer.valueOf (4));
      // Each ghost doubles the next, so 10, 20 and 40 are each times 5, giving 50, 100 and 200.
      assertEquals (score + (10 << i) * 5, s.score);
      assertEquals (0, f [ 4 ] [ 4 ] & GHOST);
    }
  }
}
