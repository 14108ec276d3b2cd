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
 * The Battle game (BattleMode, its enemy snakes GridMover and the Ring effect), reached from the
 * start as a user does: language, splashes, game choice, main menu, then the game.
 */
public class BattleTest {
  /**
   * Short names for the game actions the tests press.
   */
  static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
  /**
   * Cell flag bits as the tests read them from cellFlags.
   */
  static final int WALL = 0x400, GENERATOR = 0x800000, EGG = 0x400000, SNAKE = 0x100, ENEMY = 0x200000, FOOD = 0x200;

  @Before
  public void seed ( ) throws Exception {
    // A fixed seed makes food and egg placement repeat from run to run.
    random (new Random (7));
  }

  /** A game over without a save leaves the save store open (MenuGameCanvas.clearSaveData). */
  @After
  public void closeStores ( ) throws Exception {
    String [ ] stores = RecordStore.listRecordStores ( );
    // listRecordStores gives null when no store exists, hence the null check.
    for (int i = 0; stores != null && i < stores.length; i++) RecordStore.openRecordStore (stores [ i ], false).closeRecordStore ( );
  }

  static void random (Random r) throws Exception {
    // random is a static field of GameView, so swapping it changes the rolls of all game code that
    // uses it.
    Field f = GameView.class.getDeclaredField ("random");
    f.setAccessible (true);
    f.set (null, r);
  }

  static Object get (Object o, String name) throws Exception {
    return GameDriver.get (o, name);
  }

  static int [ ] [ ] cells (BattleMode b) throws Exception {
    return (int [ ] [ ]) get (b, "cellFlags");
  }

  /** The text of a HUD counter. */
  static String hud (BattleMode b, String key) throws Exception {
    // The HUD labels are keyed by the translated text, not by the text key.
    Object counter = ((Hashtable) get (b, "labels")).get (b.canvas.getText (key));
    return (String) get (get (counter, "counterText"), "text");
  }

  /** From the start to the Battle game, through the main menu item with the given id (0 new game, 1 continue). */
  static BattleMode enter (GameDriver d, int item) throws Exception {
    d.openMenu (2);
    d.pick (item);
    // A new game waits for state 7, a continued one for state 20, each for at most 200 frames.
    assertTrue (d.until (item == 0 ? 7 : 20, 200));
    return (BattleMode) d.game.currentScreen;
  }

  static void until (GameDriver d, BattleMode b, int state, int max) {
    // Stops after max frames and then asserts, so a state never reached fails instead of hanging.
    for (int i = 0; i < max && b.state != state; i++) d.frame ( );
    assertEquals (state, b.state);
  }

  /** Confirms the difficulty and waits for the "move to start" prompt; eggs can be switched off. */
  static void toPrompt (GameDriver d, BattleMode b, boolean eggs) throws Exception {
    d.press (FIRE);
    until (d, b, 6, 1000);
    // With no listener the hatch timer's action reaches nobody, so no eggs hatch.
    if (!eggs) ((Sprite) get (b, "hatchTimer")).listener = null;
  }

  static BattleMode play (GameDriver d, boolean eggs) throws Exception {
    BattleMode b = enter (d, 0);
    toPrompt (d, b, eggs);
    // The snake starts with its body above its head, so down is the first move that is not a
    // reversal.
    d.press (DOWN);
    assertEquals (1, b.state);
    return b;
  }

  /** Presses a key and runs until the head has moved one cell (or the snake stopped). */
  static void turn (GameDriver d, BattleMode b, int key) {
    int x = b.headX, y = b.headY;
    d.press (key);
    // Waits at most 30 frames and stops early once the head moves or the game leaves state 1.
    for (int i = 0; i < 30 && b.headX == x && b.headY == y && b.state == 1; i++) d.frame ( );
  }

  /** Heading down, left-up-right runs the head into its own body. */
  static void crash (GameDriver d, BattleMode b) {
    turn (d, b, LEFT);
    turn (d, b, UP);
    turn (d, b, RIGHT);
    assertEquals (2, b.state);
  }

  /** Steers one frame toward the cell, by the shortest wrapped way that is not blocked. */
  static void chase (GameDriver d, BattleMode b, int tx, int ty) throws Exception {
    int [ ] dirs = { 1, 2, 4, 8 }, keys = { LEFT, RIGHT, UP, DOWN }, dx = { -1, 1, 0, 0 }, dy = { 0, 0, -1, 1 };
    int last = GameDriver.num (b, "lastDirection"), best = -1, bestDist = 99;
    for (int i = 0; i < 4; i++) {
      // Left and right make 1 | 2 = 3, up and down make 4 | 8 = 12; the way straight back is never
      // chosen.
      if ((dirs [ i ] | last) == 3 || (dirs [ i ] | last) == 12) continue;
      // Adding 19 keeps the wrap non-negative on the 19 by 19 board: (0 - 1 + 19) % 19 = 18.
      int x = (b.headX + dx [ i ] + 19) % 19, y = (b.headY + dy [ i ] + 19) % 19;
      if ((cells (b) [ x ] [ y ] & (WALL | GENERATOR | SNAKE)) != 0) continue;
      // A Manhattan distance that may go round the edge. From x 1 to x 17 that is min(16, 3) = 3.
      int dist = Math.min (Math.abs (x - tx), 19 - Math.abs (x - tx)) + Math.min (Math.abs (y - ty), 19 - Math.abs (y - ty));
      if (dist < bestDist) {
        bestDist = dist;
        best = i;
      }
    }
    // A key is pressed only to change direction. Otherwise a frame runs, so every call moves time
    // on.
    if (best >= 0 && dirs [ best ] != GameDriver.num (b, "direction")) d.press (keys [ best ]);
    else d.frame ( );
  }

  /** Eats the first food on the board; returns the score it brought. */
  static int eat (GameDriver d, BattleMode b) throws Exception {
    // until food shows, keep going along the row
    for (int i = 0; i < 400 && b.foodCells.isEmpty ( ); i++) chase (d, b, (b.headX + 9) % 19, b.headY);
    int [ ] cell = (int [ ]) b.foodCells.elementAt (0);
    int score = b.score;
    // Follows the food until the score changes, for at most 600 steps.
    for (int i = 0; i < 600 && b.score == score; i++) chase (d, b, cell [ 0 ], cell [ 1 ]);
    assertEquals (1, b.state);
    return b.score - score;
  }

  static boolean targetsFood (BattleMode b, GridMover m) throws Exception {
    for (int i = 0; i < b.foodCells.size ( ); i++) {
      int [ ] c = (int [ ]) b.foodCells.elementAt (i);
      if (c [ 0 ] == GameDriver.num (m, "targetX") && c [ 1 ] == GameDriver.num (m, "targetY")) return true;
    }
    return false;
  }

  static GridMover mover (BattleMode b, int x, int y, int length, final int dir) throws Exception {
    // The first move goes the way of the first random roll: 0 left, 1 right, 2 up, 3 down.
    random (new Random ( ) {
      public int nextInt ( ) {
        return dir;
      }
    });
    GridMover m = new GridMover (b, cells (b), x, y, length);
    // The seeded generator goes back right after construction, so only the first move is forced.
    random (new Random (7));
    return m;
  }

  /** A board with nothing on it but the frozen player head at (0, 0), for the rules of GridMover. */
  static BattleMode emptyBoard (GameDriver d) throws Exception {
    BattleMode b = play (d, false);
    ((Sprite) get (b, "foodTimer")).listener = null;
    while (!b.foodCells.isEmpty ( )) {
      int [ ] c = (int [ ]) b.foodCells.elementAt (0);
      b.removeFoodAt (c [ 0 ], c [ 1 ]);
    }
    // Clears every flag, the player's own body included. The head is then set to a cell that has
    // no flags.
    for (int x = 0; x < 19; x++) for (int y = 0; y < 19; y++) cells (b) [ x ] [ y ] = 0;
    b.headX = 0;
    b.headY = 0;
    return b;
  }

  @Test
  public void difficultyScreenPicksAndSavesTheLevel ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = enter (d, 0);
    assertEquals (4, b.state);
    assertEquals (3, GameDriver.num (b, "difficultyLevel"));
    // the board over the striped background
    assertEquals (0xB7D3A8, d.pixel (GameView.viewWidth / 2, 61));
    assertEquals (0x3C002E, d.pixel (2, 100));
    d.press (LEFT);
    assertEquals (2, GameDriver.num (b, "difficultyLevel"));
    // Level 2 waits 4 steps, and level 1 below waits 5.
    assertEquals (4, GameDriver.num (b, "stepDelay"));
    assertEquals (2, b.scoreMultiplier);
    assertEquals (b.canvas.getText ("M_SNAKE_SCORE") + " x 2", get (get (b, "multiplierLabel"), "text"));
    d.press (LEFT);
    d.press (LEFT);
    assertEquals (5, GameDriver.num (b, "difficultyLevel"));
    d.press (RIGHT);
    assertEquals (1, GameDriver.num (b, "difficultyLevel"));
    assertEquals (5, GameDriver.num (b, "stepDelay"));
    assertEquals (b.canvas.getText ("M_SNAKE_DIFFICULTY0"), get (get (b, "difficultyLabel"), "text"));
    d.press (FIRE);
    assertEquals (5, b.state);
    // The chosen level is stored in the record store "bsnake_dif".
    assertEquals (1, MenuGameCanvas.openRecord ("bsnake_dif").readInt ( ));
    // the next run opens on the saved level
    b = enter (new GameDriver (false), 0);
    assertEquals (1, GameDriver.num (b, "difficultyLevel"));
    assertEquals (1, b.scoreMultiplier);
  }

  @Test
  public void introThenDirectionKeysStartSteerAndWrap ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = enter (d, 0);
    toPrompt (d, b, false);
    // the three start cells stand upright above the start
    assertEquals (9, b.headX);
    assertEquals (13, b.headY);
    for (int y = 11; y <= 13; y++) assertTrue ((cells (b) [ 9 ] [ y ] & SNAKE) != 0);
    // Up would reverse into the body, so the game stays at the prompt.
    d.press (UP);
    assertEquals (6, b.state);
    turn (d, b, LEFT);
    assertEquals (1, b.state);
    assertEquals (8, b.headX);
    turn (d, b, RIGHT);
    assertEquals ("no reversal", 7, b.headX);
    turn (d, b, DOWN);
    assertEquals (14, b.headY);
    for (int i = 0; i < 5; i++) turn (d, b, DOWN);
    assertEquals ("the board wraps", 0, b.headY);
    assertEquals (1, b.state);
  }

  @Test
  public void foodRipensGrowsTheSnakeAndScoresUpToTheCap ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    for (int i = 0; i < 400 && b.foodCells.isEmpty ( ); i++) d.frame ( );
    int [ ] cell = (int [ ]) b.foodCells.elementAt (0);
    // Masked this way the cell has 0x8000 but not yet FOOD, so the food is not ripe.
    assertEquals (0x8000, cells (b) [ cell [ 0 ] ] [ cell [ 1 ] ] & (0x8000 | FOOD));
    for (int i = 0; i < 20 && (cells (b) [ cell [ 0 ] ] [ cell [ 1 ] ] & FOOD) == 0; i++) d.frame ( );
    assertEquals ("ripe", FOOD, cells (b) [ cell [ 0 ] ] [ cell [ 1 ] ] & (0x8000 | FOOD));
    int length = GameDriver.num (b, "snakeLength");
    // A food value of 5 times multiplier 3. Eating raises the value by 5, to 10.
    assertEquals (5 * 3, eat (d, b));
    assertEquals (10, GameDriver.num (b, "foodValue"));
    assertEquals ("030", hud (b, "M_SNAKE_FOOD"));
    assertEquals ("0000015", hud (b, "M_SNAKE_SCORE"));
    assertEquals (length + 1, GameDriver.num (b, "snakeLength"));
    // 335 x 3 would pass 999, so the value stays at 330
    GameDriver.set (b, "foodValue", new Integer (330));
    // 330 x 3 = 990.
    assertEquals (990, eat (d, b));
    assertEquals (330, GameDriver.num (b, "foodValue"));
  }

  @Test
  public void generatorsLayEggsThatHatchHuntingEnemies ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, true);
    // the player holds still
    GameDriver.set (b, "moveCounter", new Integer (-100000));
    int egg = 0;
    for (int i = 0; i < 10 && egg == 0; i++) {
      d.frame ( );
      // The generators stand at (2, 2) and (16, 2).
      egg = cells (b) [ 2 ] [ 2 ] & EGG | cells (b) [ 16 ] [ 2 ] & EGG;
    }
    assertEquals (EGG, egg);
    for (int i = 0; i < 100 && b.enemySnakes.isEmpty ( ); i++) d.frame ( );
    assertEquals (1, b.enemySnakes.size ( ));
    assertEquals (1, GameDriver.num (b, "spawnPointCount"));
    GridMover m = (GridMover) b.enemySnakes.elementAt (0);
    for (int i = 0; i < 600 && !(GameDriver.num (m, "chainLength") == 4 && targetsFood (b, m)); i++) d.frame ( );
    assertEquals ("grown to its length", 4, GameDriver.num (m, "chainLength"));
    assertTrue ("goes for food", targetsFood (b, m));
    // walled in, it dies and the player scores
    int score = b.score;
    int [ ] dx = { -1, 1, 0, 0 }, dy = { 0, 0, -1, 1 };
    for (int i = 0; i < 4; i++) {
      int x = (m.headX + dx [ i ] + 19) % 19, y = (m.headY + dy [ i ] + 19) % 19;
      if ((cells (b) [ x ] [ y ] & SNAKE) == 0) cells (b) [ x ] [ y ] |= WALL;
    }
    for (int i = 0; i < 100 && b.enemySnakes.contains (m); i++) d.frame ( );
    assertFalse (b.enemySnakes.contains (m));
    assertEquals (1, b.deadEnemyCount);
    // 50 for the kill times multiplier 3.
    assertEquals (50 * 3, b.score - score);
    for (int y = 0; y < 19; y++) for (int x = 0; x < 19; x++) assertEquals (0, cells (b) [ x ] [ y ] & ENEMY);
    // the last generator lays its egg at once
    d.frames (3);
    assertEquals (EGG, cells (b) [ 2 ] [ 2 ] & EGG | cells (b) [ 16 ] [ 2 ] & EGG);
  }

  @Test
  public void crashCostsALifeAndRestartsTheLevel ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    // Counts one enemy as killed before the crash.
    GameDriver.set (b, "deadEnemyCount", new Integer (1));
    crash (d, b);
    assertEquals (1, GameDriver.num (b, "lives"));
    assertEquals ("1", hud (b, "M_SNAKE_LIVES"));
    until (d, b, 16, 100);
    d.frames (10);
    int retries = 0;
    // Sprites of type 27 are the retry prompts; the loop counts them among the screen's children.
    for (Sprite s = b.getFirstChild ( ); s != null; s = s.linked) if (s.getType ( ) == 27) retries++;
    assertEquals ("one retry for all the bursts", 1, retries);
    until (d, b, 6, 1000);
    assertEquals (9, b.headX);
    assertEquals (13, b.headY);
    assertEquals (3, GameDriver.num (b, "snakeLength"));
    assertEquals ("an enemy killed before stays dead", 1, GameDriver.num (b, "spawnPointCount"));
  }

  @Test
  public void wallsGeneratorsEggsAndBodiesBlockButEnemyHeadsGiveWay ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    int [ ] [ ] c = cells (b);
    int [ ] blocking = { WALL, GENERATOR, GENERATOR | EGG | 0x800, SNAKE, SNAKE | ENEMY };
    b.headX = 4;
    b.headY = 8;
    for (int i = 0; i < blocking.length; i++) {
      c [ 4 ] [ 8 ] = blocking [ i ];
      assertEquals ("flags " + blocking [ i ], Boolean.TRUE, GameDriver.call (b, "isBlocked"));
    }
    c [ 4 ] [ 8 ] = FOOD | 0x20000;
    assertEquals (Boolean.FALSE, GameDriver.call (b, "isBlocked"));
    // running into an enemy's head kills it, and the player goes on
    c [ 4 ] [ 8 ] = 0;
    c [ 4 ] [ 7 ] = SNAKE;
    // Placed at (5, 8) and forced left, the enemy's head steps into (4, 8), the player's next
    // cell.
    GridMover m = mover (b, 5, 8, 3, 0);
    assertEquals (4, m.headX);
    b.enemySnakes.addElement (m);
    b.score = 0;
    assertEquals (Boolean.FALSE, GameDriver.call (b, "isBlocked"));
    assertEquals (GridMover.STATE_BACKTRACK, GameDriver.num (m, "state"));
    assertEquals (1, b.deadEnemyCount);
    // A head-on kill scores 5 more than a walled-in death, times multiplier 3.
    assertEquals ((50 + 5) * 3, b.score);
  }

  @Test
  public void clearedLevelIsSavedAndTheNextOneLoads ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    // With no generators and no enemies left, the next frame clears level 10.
    GameDriver.set (b, "level", new Integer (10));
    GameDriver.set (b, "spawnPointCount", new Integer (0));
    GameDriver.set (b, "enemyCount", new Integer (0));
    d.frame ( );
    assertEquals (7, b.state);
    DataInputStream save = d.game.openSaveData ( );
    // The save holds 0 and then the next level, 11.
    assertEquals (0, save.readInt ( ));
    assertEquals (11, save.readInt ( ));
    until (d, b, 6, 1000);
    assertEquals (11, GameDriver.num (b, "level"));
    // level 11 has the walled map with five generators
    assertTrue ((cells (b) [ 0 ] [ 0 ] & WALL) != 0);
    assertEquals (5, GameDriver.num (b, "spawnPointCount"));
    assertEquals (3, GameDriver.num (b, "startGrowth"));
    // A hatch delay of 1440 less 96.
    assertEquals (1440 - 96, GameDriver.num (b, "hatchDelay"));
  }

  @Test
  public void continueResumesTheSaveAndLosingTheLastLifeClearsIt ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    b.score = 120;
    GameDriver.set (b, "lives", new Integer (1));
    GameDriver.set (b, "spawnPointCount", new Integer (0));
    GameDriver.set (b, "enemyCount", new Integer (0));
    d.frame ( );
    assertEquals (2, GameDriver.num (b, "level"));
    // a later run continues at level 2
    d = new GameDriver (false);
    b = enter (d, 1);
    assertEquals (2, GameDriver.num (b, "level"));
    assertEquals (120, b.score);
    assertEquals (1, GameDriver.num (b, "lives"));
    // The multiplier comes back from the save as well.
    assertEquals (3, b.scoreMultiplier);
    until (d, b, 6, 1000);
    ((Sprite) get (b, "hatchTimer")).listener = null;
    d.press (DOWN);
    GameDriver.set (b, "lives", new Integer (0));
    crash (d, b);
    until (d, b, 13, 1000);
    // the save is gone: continue starts a new game
    b = enter (new GameDriver (false), 1);
    assertEquals (4, b.state);
    assertEquals (1, GameDriver.num (b, "level"));
  }

  @Test
  public void gameOverOffersTryAgainOrNameEntry ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    GameDriver.set (b, "lives", new Integer (0));
    crash (d, b);
    until (d, b, 14, 1000);
    // try again: yes starts over at level 1
    b.score = 30;
    // -7 is the right soft key, game action 17 (yes).
    d.press (-7);
    assertEquals (8, b.state);
    assertEquals (0, b.score);
    assertEquals (2, GameDriver.num (b, "lives"));
    until (d, b, 6, 1000);
    ((Sprite) get (b, "hatchTimer")).listener = null;
    d.press (DOWN);
    GameDriver.set (b, "lives", new Integer (0));
    crash (d, b);
    until (d, b, 13, 1000);
    // the pause key on "Game over" asks at once, and once however long the question stands
    d.press (-7);
    assertEquals (14, b.state);
    d.frames (150);
    Sprite prompt = d.overlay ( );
    // the death ring, cut short, leaves no arc on the striped background below the board
    for (int y = 130; y < 195; y++) for (int x = 1; x < GameView.viewWidth; x++) assertEquals (d.pixel (0, y), d.pixel (x, y));
    // no: back to the main menu, and the question goes
    d.press (-6);
    d.frame ( );
    assertEquals (11, d.game.state);
    assertFalse (prompt.hasFlag (64));
    // a score for the table opens the name entry
    closeStores ( );
    b = play (d = new GameDriver ( ), false);
    GameDriver.set (b, "lives", new Integer (0));
    b.score = 1000;
    crash (d, b);
    for (int i = 0; i < 1000 && d.game.state == 7; i++) d.frame ( );
    assertEquals (14, d.game.state);
    assertNotNull (((GameData) get (d.game, "gameData")).nameField);
  }

  @Test
  public void enemiesHuntTheNearestFreeFoodAndTurnAwayFromBodies ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = emptyBoard (d);
    int [ ] [ ] c = cells (b);
    GridMover m = mover (b, 9, 9, 3, 3);
    assertEquals (10, m.headY);
    b.enemySnakes.addElement (m);
    b.foodCells.addElement (new int [ ] { 9, 16 });
    b.foodCells.addElement (new int [ ] { 14, 10 });
    b.foodCells.addElement (new int [ ] { 9, 14 });
    b.foodCells.addElement (new int [ ] { 4, 10 });
    // (9, 14) is nearest but walled on two sides; (14, 10) has the player's head close by
    c [ 8 ] [ 14 ] = c [ 10 ] [ 14 ] = WALL;
    b.headX = 15;
    b.headY = 10;
    // Here three updates move the enemy one cell.
    for (int i = 0; i < 3; i++) m.update ( );
    assertEquals (4, GameDriver.num (m, "targetX"));
    assertEquals (10, GameDriver.num (m, "targetY"));
    assertEquals ("turned left toward it", 9 - 1, m.headX);
    // with the player's body ahead and its own behind, it turns down
    c [ 7 ] [ 10 ] = SNAKE;
    b.foodCells.removeAllElements ( );
    for (int i = 0; i < 3; i++) m.update ( );
    // -1 means the enemy has no target.
    assertEquals (-1, GameDriver.num (m, "targetX"));
    assertEquals (8, m.headX);
    assertEquals (11, m.headY);
    // eating ripe food makes it one longer and lowers the food value
    GameDriver.set (b, "foodValue", new Integer (20));
    c [ 8 ] [ 12 ] |= FOOD | 0x800;
    b.foodCells.addElement (new int [ ] { 8, 12 });
    Method place = BattleMode.class.getDeclaredMethod ("placeSprite", new Class [ ] { Sprite.class, int.class, int.class });
    place.setAccessible (true);
    place.invoke (b, new Object [ ] { new Sprite ( ), new Integer (8), new Integer (12) });
    int length = GameDriver.num (m, "chainLength") + GameDriver.num (m, "growCount");
    for (int i = 0; i < 3; i++) m.update ( );
    assertEquals (12, m.headY);
    assertEquals (length + 1, GameDriver.num (m, "chainLength") + GameDriver.num (m, "growCount"));
    // Food eaten by an enemy drops the food value from 20 to 15.
    assertEquals (15, GameDriver.num (b, "foodValue"));
    assertTrue (b.foodCells.isEmpty ( ));
    // growth to 50 cells lowers the interval to the count reached: the relaxed move still comes
    GameDriver.set (m, "relaxInterval", new Integer (4));
    GameDriver.set (m, "planCount", new Integer (4));
    GameDriver.call (m, "planMove");
    assertEquals (0, GameDriver.num (m, "planCount"));
  }

  @Test
  public void enemiesDieWhenBoxedInAndScoreMoreAgainstThePlayer ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = emptyBoard (d);
    int [ ] [ ] c = cells (b);
    // a dead-end corridor down from (9, 9), closed by a wall or by the player's body
    int [ ] ends = { WALL, SNAKE }, scores = { 50 * 3, (50 + 3 * 5) * 3 };
    for (int k = 0; k < 2; k++) {
      for (int y = 8; y <= 12; y++) c [ 8 ] [ y ] = c [ 10 ] [ y ] = WALL;
      c [ 9 ] [ 8 ] = WALL;
      c [ 9 ] [ 12 ] = ends [ k ];
      b.score = 0;
      GridMover m = mover (b, 9, 9, 5, 3);
      int i = 0;
      // Runs until update returns false, for at most 31 updates.
      while (m.update ( ) && i++ < 30) {
      }
      assertEquals (GridMover.STATE_DONE, GameDriver.num (m, "state"));
      assertEquals (scores [ k ], b.score);
      // The dead enemy's corridor cells are cleared of body, enemy and low-byte flags.
      for (int y = 9; y <= 11; y++) assertEquals (0, c [ 9 ] [ y ] & (SNAKE | ENEMY | 0xff));
    }
    assertEquals (2, b.deadEnemyCount);
  }

  @Test
  public void levelTuningLivesAndTheSaveRoundTrip ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    BattleMode b = play (d, false);
    // a life every fifth level
    GameDriver.set (b, "level", new Integer (4));
    // Going from level 4 to 5 adds a life, 2 to 3; level 6 adds none.
    GameDriver.call (b, "advanceLevel");
    assertEquals (3, GameDriver.num (b, "lives"));
    assertEquals ("3", hud (b, "M_SNAKE_LIVES"));
    GameDriver.call (b, "advanceLevel");
    assertEquals (3, GameDriver.num (b, "lives"));
    // every 50 levels the snake gets faster
    GameDriver.set (b, "level", new Integer (49));
    GameDriver.set (b, "stepDelay", new Integer (3));
    GameDriver.call (b, "advanceLevel");
    // Going from level 49 to 50 lowers the step delay from 3 to 2.
    assertEquals (2, GameDriver.num (b, "stepDelay"));
    // a save of level 17 loads with the tuning of 16 level steps
    b.score = 4321;
    GameDriver.set (b, "level", new Integer (17));
    b.scoreMultiplier = 4;
    GameDriver.set (b, "foodValue", new Integer (30));
    GameDriver.set (b, "lives", new Integer (4));
    b.saveGame ( );
    d = new GameDriver (false);
    b = enter (d, 1);
    assertEquals (17, GameDriver.num (b, "level"));
    assertEquals (4321, b.score);
    assertEquals (2, GameDriver.num (b, "stepDelay"));
    assertEquals (4, b.scoreMultiplier);
    assertEquals (4, GameDriver.num (b, "lives"));
    // A food value of 30 times multiplier 4.
    assertEquals ("120", hud (b, "M_SNAKE_FOOD"));
    assertEquals (2 + 16, GameDriver.num (b, "startGrowth"));
    assertEquals (5 + 16, GameDriver.num (b, "enemyRelaxInterval"));
    assertEquals (4 + 8, GameDriver.num (b, "enemyLength"));
    // 1440 would drop by 16 steps, but the delay stops at 96.
    assertEquals ("never below 96", 96, GameDriver.num (b, "hatchDelay"));
    until (d, b, 6, 1000);
    d.press (DOWN);
    assertEquals (2, GameDriver.num (b, "enemyStepDelay"));
  }
}
