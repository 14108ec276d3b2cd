/*
 * Drives the whole game through GameDriver: language choice, splashes, game choice, main menu,
 * instructions, settings, pause, high scores and screen rotation. The helpers read private fields
 * by reflection and wait frame by frame for the menu to settle before sending keys. Because record
 * stores live on in memory, `new GameDriver (false)` plays the part of the next run of the game.
 * The assertions use the game's state numbers as the code shows them, for example 16 language
 * list, 3 game choice, 11 main menu and 7 a running level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
  static Object get (Object o, String name) throws Exception {
    return GameDriver.get (o, name);
  }

  /** The main menu of the game in the slot: 0 Deluxe, 1 Retro, 2 Battle. */
  static GameDriver menu (int slot) throws Exception {
    GameDriver d = new GameDriver ( );
    d.openMenu (slot);
    assertEquals (11, d.game.state);
    idle (d);
    return d;
  }

  static ListMenu list (GameDriver d) throws Exception {
    return (ListMenu) get (d.game, "menuScreen");
  }

  /** Runs frames until the menu takes keys. */
  static void idle (GameDriver d) throws Exception {
    // A menu "state" of 0 means its animations are done. The loop gives up after 100 frames
    // instead of failing.
    for (int i = 0; i < 100 && ((Integer) get (list (d), "state")).intValue ( ) != 0; i++) d.frame ( );
  }

  static Vector ids (GameDriver d) throws Exception {
    Vector ids = new Vector ( );
    Vector rows = (Vector) get (list (d), "itemViews");
    // A row's id is the type of its view sprite, so this Vector lists ids in on-screen order.
    for (int i = 0; i < rows.size ( ); i++) ids.addElement (new Integer (((Sprite) rows.elementAt (i)).getType ( )));
    return ids;
  }

  static String row (GameDriver d, int id) throws Exception {
    Vector labels = (Vector) get (list (d), "itemLabels");
    // The label at the same index as the id gives the text. An absent id gives index -1, and
    // `elementAt` then throws.
    return (String) get (labels.elementAt (ids (d).indexOf (new Integer (id))), "text");
  }

  static void focus (GameDriver d, int id) throws Exception {
    idle (d);
    // The assertion runs before each press, so at most 12 DOWN presses are tried before the test
    // fails.
    for (int i = 0; list (d).getSelectedId ( ) != id; i++) {
      assertTrue ("no row " + id, i < 12);
      d.press (Canvas.DOWN);
      idle (d);
    }
  }

  /** Selects the menu row: it blinks, the menu slides away and the choice is made. */
  static void pick (GameDriver d, int id) throws Exception {
    focus (d, id);
    d.press (Canvas.FIRE);
    // Sixty frames leave time for the blink and the slide-out before the caller checks the new
    // state.
    d.frames (60);
  }

  /** Starts a new game of the menu's game. */
  static Sprite play (GameDriver d) throws Exception {
    focus (d, 0);
    d.press (Canvas.FIRE);
    // A new game must reach the running-level state 7 within 100 frames.
    assertTrue (d.until (7, 100));
    return d.game.currentScreen;
  }

  /** The level ends with that score, as a level does on game over. */
  static void end (GameDriver d, int score) throws Exception {
    // The private score is set on the level itself, then `markRestart` and one frame let the game
    // handle the end.
    GameDriver.set (d.game.currentScreen, "score", new Integer (score));
    d.game.markRestart ( );
    d.frame ( );
  }

  static int [ ] pixels (Image img, int x, int y, int w, int h) {
    int [ ] px = new int [ w * h ];
    img.getRGB (px, 0, w, x, y, w, h);
    // Alpha is masked off, so only RGB is compared.
    for (int i = 0; i < px.length; i++) px [ i ] &= 0xFFFFFF;
    return px;
  }

  /** A high-score record where only the first row of one game is claimed. */
  static byte [ ] scores (int game, int score, String name) throws Exception {
    // Layout: the last-used name, then 30 entries of an int score and a UTF name, ten per game.
    // Entry game*10 is that game's top row; for game 2 that is entry 20. Every other entry gets 0
    // and "maturus".
    ByteArrayOutputStream bytes = new ByteArrayOutputStream ( );
    DataOutputStream out = new DataOutputStream (bytes);
    out.writeUTF (name);
    for (int i = 0; i < 30; i++) {
      out.writeInt (i == game * 10 ? score : 0);
      out.writeUTF (i == game * 10 ? name : "maturus");
    }
    return bytes.toByteArray ( );
  }

  @Test
  public void firstRunChoosesTheLanguageAndLaterRunsSkipTheList ( ) throws Exception {
    // A first run opens the language list. UP from the starting entry gives _IT, and two DOWN
    // presses then settle on _ES, which FIRE confirms.
    GameDriver d = new GameDriver ( );
    assertEquals (16, d.game.state);
    d.press (Canvas.UP);
    assertEquals ("_IT", get (d.game, "langSuffix"));
    d.press (Canvas.DOWN);
    d.press (Canvas.DOWN);
    d.press (Canvas.FIRE);
    assertEquals (1, d.game.state);
    // A later run reads the saved language and starts straight at the first splash (state 1).
    GameDriver later = new GameDriver (false);
    assertEquals (1, later.game.state);
    assertEquals ("_ES", get (later.game, "langSuffix"));
  }

  @Test
  public void splashScreensEndOnAKeyOrAfterTheirTime ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    d.press (Canvas.FIRE);
    assertEquals (1, d.game.state);
    // Any key, here KEY_NUM1, ends a splash early.
    d.press (Canvas.KEY_NUM1);
    assertEquals (2, d.game.state);
    d.press (Canvas.KEY_NUM1);
    assertEquals (3, d.game.state);
    GameDriver later = new GameDriver (false);
    // With no key, each splash must end by itself within 80 frames.
    assertTrue (later.until (2, 80));
    assertTrue (later.until (3, 80));
  }

  @Test
  public void gameChoiceStepsThroughTheGamesAndEachCardShowsItsBestScore ( ) throws Exception {
    // This first run gets past the language list, so the driver below starts at the splash. The
    // record then gives game 2 a top score of 4321.
    new GameDriver ( ).press (Canvas.FIRE);
    MenuGameCanvas.writeRecord ("highscore_agent", scores (2, 4321, "ANN"));
    GameDriver d = new GameDriver (false);
    d.press (Canvas.FIRE);
    d.press (Canvas.FIRE);
    Image [ ] cards = (Image [ ]) get (d.game, "menuImages");
    int w = cards [ 0 ].getWidth ( ), h = cards [ 0 ].getHeight ( );
    // Card 2, whose game has a written score, must differ from card 0.
    assertFalse (Arrays.equals (pixels (cards [ 0 ], 0, 0, w, h), pixels (cards [ 2 ], 0, 0, w, h)));
    // RIGHT steps the slot 0 → 2 → 1 and back to 0, which `(slot + 2) % 3` reproduces. LEFT from 0
    // then gives 1.
    for (int i = 0, slot = 0; i < 3; i++, slot = (slot + 2) % 3) {
      assertEquals (slot, d.game.currentSlot);
      ChildGroup card = (ChildGroup) ((Indicator) get (d.game, "gamePicker")).getCurrent ( );
      Sprite label = card.getFirstChild ( ).linked;
      // The label's screen position is the card's position plus the label's offset inside it. The
      // pixels there must equal that slot's card image.
      int x = card.pos [ 0 ] + label.getLeft ( ), y = card.pos [ 1 ] + label.getTop ( );
      assertArrayEquals (pixels (cards [ slot ], 0, 0, w, h), pixels (d.screen, x, y, w, h));
      d.press (Canvas.RIGHT);
      d.frames (10);
    }
    d.press (Canvas.LEFT);
    d.frames (10);
    d.press (Canvas.FIRE);
    assertTrue (d.until (11, 100));
    assertEquals (1, d.game.currentSlot);
  }

  @Test
  public void mainMenuStartsANewGameOrContinuesASavedOne ( ) throws Exception {
    GameDriver d = menu (1);
    // Retro on a fresh device offers no continue row (id 1), and row 0 reads as Start Game.
    assertFalse (ids (d).contains (new Integer (1)));
    assertEquals (d.game.getText ("M_START_GAME"), row (d, 0));
    // The row text is drawn centred into the row image, at the row height less the label offset.
    int height = ((Integer) get (list (d), "itemHeight")).intValue ( );
    // Baseline of the text inside the row image: row height less the label offset.
    int base = height - ((Integer) get (list (d), "labelOffset")).intValue ( );
    int [ ] text = ((LabelSprite) ((Vector) get (list (d), "itemLabels")).elementAt (0)).getBounds ( );
    // Horizontally centred on 0: a label 40 pixels wide must start at -20.
    assertEquals (0 - text [ 2 ] / 2, text [ 0 ]);
    assertTrue (base + text [ 1 ] >= 0 && base + text [ 1 ] + text [ 3 ] <= height);
    // Retro's new game builds a SnakeScreen2, and Deluxe's continue row opens state 20 with a
    // SnakeScreen.
    assertTrue (play (d) instanceof SnakeScreen2);
    d = menu (0);
    assertEquals (d.game.getText ("M_NEW_GAME"), row (d, 0));
    pick (d, 1);
    assertEquals (20, d.game.state);
    assertTrue (d.game.currentScreen instanceof SnakeScreen);
    // a row painter of one frame draws the focused row with that frame
    Drawable one = new Drawable (Image.createImage (40, 12), 0, 0, 40, 12, 1);
    new ListMenu (d.game, one, MenuGameCanvas.getDefaultFont ( )).addItem ("A", null, 0);
    assertEquals (0, one.getFrameIndex ( ));
  }

  @Test
  public void instructionsTurnPagesWithLeftAndRightAndScrollWithUpAndDown ( ) throws Exception {
    GameDriver d = menu (1);
    StringBuffer page = new StringBuffer ( );
    // Fourteen lines under the Retro English page key make that page taller than the view, so it
    // must scroll.
    for (int i = 0; i < 14; i++) page.append ("A long page of text, line " + i + "\r\n");
    d.game.stringTable.put ("RetroSnake1_EN", page.toString ( ));
    pick (d, 2);
    assertEquals (4, d.game.state);
    d.press (Canvas.RIGHT);
    d.frames (20);
    assertEquals (1, get (d.game, "currentPage"));
    Sprite shown = ((Indicator) get (d.game, "pageList")).getCurrent ( );
    // The lowest top a page can reach is viewHeight - 8 - contentHeight. A negative value confirms
    // the page overflows.
    int lowest = GameView.viewHeight - 8 - ((Integer) get (d.game, "contentHeight")).intValue ( );
    assertTrue (lowest < 0);
    assertEquals (8, shown.getTop ( ));
    // The page starts at top 8, and one DOWN brings it to 0. Holding DOWN for 40 frames stops it
    // at the lowest top, and one UP moves it back 8.
    d.press (Canvas.DOWN);
    assertEquals (0, shown.getTop ( ));
    d.game.keyPressed (Canvas.DOWN);
    d.frames (40);
    d.game.keyReleased (Canvas.DOWN);
    assertEquals (lowest, shown.getTop ( ));
    d.press (Canvas.UP);
    assertEquals (lowest + 8, shown.getTop ( ));
    d.press (Canvas.LEFT);
    d.frames (20);
    assertEquals (0, get (d.game, "currentPage"));
    // LEFT on the first page leaves the instructions for the main menu.
    d.press (Canvas.LEFT);
    assertEquals (11, d.game.state);
  }

  /** Each Instructions page of each game, in each language, is no wider than the image it is painted into. */
  @Test
  public void instructionsPagesFitTheirImageInEveryLanguage ( ) throws Exception {
    String [ ] langs = { "_EN", "_ES", "_DE", "_FR", "_IT" };
    for (int slot = 0; slot < 3; slot++) {
      for (int l = 0; l < langs.length; l++) {
        GameDriver d = menu (slot);
        GameDriver.set (d.game, "langSuffix", langs [ l ]);
        pick (d, 2);
        Vector texts = (Vector) get (d.game, "pageTexts");
        int width = ((Image) get (d.game, "pageImage")).getWidth ( );
        for (int p = 0; p < texts.size ( ); p++) {
          ChildGroup page = new ChildGroup ( );
          // Each page is laid out into a fresh group by its index. The group's width, bounds[2],
          // must not exceed the page image's width.
          GameDriver.call (d.game, "layoutText", page, texts.elementAt (p), new Integer (p));
          page.updateBounds ( );
          assertTrue (slot + langs [ l ] + " page " + (p + 1), page.getBounds ( ) [ 2 ] <= width);
        }
      }
    }
  }

  @Test
  public void volumeAndSoundAreSetFromTheMenuAndKept ( ) throws Exception {
    GameDriver d = menu (0);
    focus (d, 8);
    // One LEFT gives volume 40 and the row shows volume/10, here 4. Four more presses turn the
    // sound off, and RIGHT turns it back on at 10. Picking the row toggles sound off, and both
    // settings survive into a later run.
    d.press (Canvas.LEFT);
    assertEquals (40, MenuGameCanvas.volume);
    assertEquals (d.game.getText ("M_VOLUME") + ": 4", row (d, 8));
    for (int i = 0; i < 4; i++) d.press (Canvas.LEFT);
    assertFalse (MenuGameCanvas.soundEnabled);
    assertEquals (d.game.getText ("M_SOUND_IS_OFF"), row (d, 8));
    d.press (Canvas.RIGHT);
    assertTrue (MenuGameCanvas.soundEnabled);
    assertEquals (10, MenuGameCanvas.volume);
    pick (d, 8);
    assertFalse (MenuGameCanvas.soundEnabled);
    assertEquals (d.game.getText ("M_SOUND_IS_OFF"), row (d, 8));
    new GameDriver (false);
    assertEquals (10, MenuGameCanvas.volume);
    assertFalse (MenuGameCanvas.soundEnabled);
  }

  @Test
  public void languageRowRebuildsTheMenuInTheChosenLanguage ( ) throws Exception {
    GameDriver d = menu (0);
    // The language row opens the list (state 17). Two DOWN presses and FIRE choose _DE, and the
    // rebuilt menu's row 5 shows the German exit text.
    pick (d, 11);
    assertEquals (17, d.game.state);
    d.press (Canvas.DOWN);
    d.press (Canvas.DOWN);
    d.press (Canvas.FIRE);
    assertEquals (11, d.game.state);
    assertEquals (d.game.stringTable.get ("M_EXIT_GAME_DE"), row (d, 5));
    assertEquals ("_DE", get (new GameDriver (false).game, "langSuffix"));
  }

  @Test
  public void highScoresShowTheGamesTableUntilAKey ( ) throws Exception {
    GameDriver d = menu (1);
    pick (d, 9);
    assertEquals (13, d.game.state);
    d.frames (100);
    ChildGroup table = (ChildGroup) get (d.game, "highscoreScreen");
    int rows = 0;
    Sprite s = table.getFirstChild ( );
    // Each row must sit below the one before. The link count gives rows, one less than the number
    // of children.
    for (; s.linked != null; s = s.linked, rows++) assertTrue (s.linked.getTop ( ) > s.getTop ( ));
    assertEquals (11, rows);
    assertTrue (s.getBottom ( ) <= GameView.viewHeight);
    d.press (Canvas.FIRE);
    assertEquals (11, d.game.state);
    // A key closes the table, and the game drops it.
    assertNull (get (d.game, "highscoreScreen"));
  }

  @Test
  public void aboutShowsTheMidletVersion ( ) throws Exception {
    HeadlessDevice.init ( );
    ((java.util.jar.Manifest) get (HeadlessDevice.emulator, "jad")).getMainAttributes ( ).putValue ("MIDlet-Version", "4.5.6");
    GameDriver d = menu (2);
    pick (d, 7);
    assertEquals (8, d.game.state);
    String text = "";
    for (Sprite s = d.game.currentScreen.getFirstChild ( ); s != null; s = s.linked) text += get (s.getModel ( ).getFrame ( ), "text");
    assertTrue (text, text.indexOf ("4.5.6") >= 0);
    d.press (Canvas.FIRE);
    assertEquals (11, d.game.state);
  }

  @Test
  public void backReturnsToTheGameChoice ( ) throws Exception {
    GameDriver d = menu (0);
    pick (d, 4);
    assertEquals (10, d.game.state);
    // Back goes to the game choice (state 10). There LEFT moves the slot from 0 to 1, as in the
    // card test.
    d.press (Canvas.LEFT);
    d.frames (10);
    assertEquals (1, d.game.currentSlot);
  }

  @Test
  public void exitAsksFirstAndYesStopsTheLoop ( ) throws Exception {
    GameDriver d = menu (0);
    pick (d, 5);
    assertEquals (12, d.game.state);
    // -6 is the driver's key a and answers no: the menu returns, and only one ListMenu must stand
    // in the scene.
    d.press (-6);
    assertEquals (11, d.game.state);
    int menus = 0;
    for (Sprite s = d.game.getScene ( ).getFirstChild ( ); s != null; s = s.linked) {
      if (s instanceof ListMenu) menus++;
    }
    assertEquals (1, menus);
    idle (d);
    pick (d, 5);
    // Set again so that the next check can only pass if key c's yes turns it to false.
    GameDriver.set (d.game, "started_game_thread", Boolean.TRUE);
    d.press (-7);
    assertEquals (Boolean.FALSE, get (d.game, "started_game_thread"));
  }

  @Test
  public void pauseKeyOpensThePauseMenuAndContinueResumes ( ) throws Exception {
    GameDriver d = menu (1);
    Sprite level = play (d);
    // In a level, key c pauses it: the menu opens and `pausedLevel` holds the level.
    d.press (-7);
    assertEquals (11, d.game.state);
    assertSame (level, d.game.pausedLevel);
    idle (d);
    Vector ids = ids (d);
    assertTrue (ids.contains (new Integer (1)));
    // The pause menu offers continue, but not new game, high scores or language.
    assertFalse (ids.contains (new Integer (0)) || ids.contains (new Integer (9)) || ids.contains (new Integer (11)));
    // Continue resumes the same level with flag 1024 set and clears `pausedLevel`.
    pick (d, 1);
    assertEquals (7, d.game.state);
    assertSame (level, d.game.currentScreen);
    assertNull (d.game.pausedLevel);
    assertTrue (level.hasFlag (1024));
    // Back and Exit in the pause menu end the game: Back goes to the game choice, Exit to the menu.
    d.press (-7);
    // Back (row 4) leaves for the game choice, and the paused level loses flag 64, the flag
    // `overlay` treats as shown.
    pick (d, 4);
    d.frames (5);
    assertEquals (10, d.game.state);
    assertNotSame (level, d.game.currentScreen);
    assertFalse (level.hasFlag (64));
    d = menu (1);
    play (d);
    d.press (-7);
    // Exit (row 5) goes back to the main menu with no paused level left.
    pick (d, 5);
    assertTrue (d.until (11, 100));
    assertNull (d.game.pausedLevel);
  }

  @Test
  public void qualifyingScoreTakesANameThatIsKeptAcrossRuns ( ) throws Exception {
    GameDriver d = menu (1);
    play (d);
    // 30000 beats the Retro table, so name entry (state 14) opens.
    end (d, 30000);
    assertEquals (14, d.game.state);
    GameData data = (GameData) get (d.game, "gameData");
    // The field sits in the title's box, below the title's line.
    Sprite title = d.game.currentScreen.getFirstChild ( );
    // The name field must sit below the title's first line and inside the title's bounds.
    assertTrue (data.nameField.getTop ( ) >= title.getTop ( ) + MenuGameCanvas.getDefaultFont ( ).getLineHeight ( ));
    assertTrue (data.nameField.getBottom ( ) <= title.getBottom ( ));
    while (data.nameField.getText ( ).length ( ) > 0) d.press (Canvas.LEFT);
    // One press of each key from 2 to 9 leaves ADGJMPT in the field.
    for (int key = Canvas.KEY_NUM2; key <= Canvas.KEY_NUM9; key++) d.press (key);
    assertEquals ("ADGJMPT", data.nameField.getText ( ));
    // Key c confirms the name: it becomes the game's first row and the table is shown (state 13).
    d.press (-7);
    assertEquals (13, d.game.state);
    assertEquals ("ADGJMPT", ((String [ ] [ ]) get (data, "names")) [ 1 ] [ 0 ]);
    d.frames (60);
    d.press (Canvas.FIRE);
    idle (d);
    play (d);
    end (d, 40000);
    assertEquals (14, d.game.state);
    // Key a leaves this second name entry without a name and returns to the menu.
    d.press (-6);
    assertEquals (11, d.game.state);
    MenuGameCanvas next = new GameDriver (false).game;
    GameData later = (GameData) get (next, "gameData");
    // The later run still has the first score on top of the table, while `bestScores` holds 40000.
    assertEquals ("ADGJMPT", ((String [ ] [ ]) get (later, "names")) [ 1 ] [ 0 ]);
    assertEquals (30000, ((int [ ] [ ]) get (later, "scores")) [ 1 ] [ 0 ]);
    assertEquals (30000, later.getScore (1));
    assertEquals ("the best score is kept", 40000, next.bestScores [ 1 ]);
  }

  @Test
  public void landscapeScreenShowsTheWarningUntilTurnedBack ( ) throws Exception {
    GameDriver d = menu (1);
    play (d);
    d.frames (20);
    // A strip of the left margin is captured in portrait to compare after rotation.
    int [ ] margin = pixels (d.screen, 0, 20, 16, 150);
    // A landscape size shows the warning (state 15), which a key does not dismiss.
    d.game.sizeChanged (220, 176);
    d.frame ( );
    assertEquals (15, d.game.state);
    assertNotNull (get (d.game, "landscapeScreen"));
    d.press (Canvas.FIRE);
    assertEquals (15, d.game.state);
    // Back in portrait, two frames resume the level. The scene has no fill colour and the margin
    // is painted as before.
    d.game.sizeChanged (176, 220);
    d.frames (2);
    assertEquals (7, d.game.state);
    assertNull (d.game.getScene ( ).getFillColor ( ));
    assertArrayEquals (margin, pixels (d.screen, 0, 20, 16, 150));
  }

  @Test
  public void settingsRecordKeepsTheBestScoreOfEachGame ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    d.press (Canvas.FIRE);
    d.game.currentSlot = 2;
    // Only a higher score updates the record: the same 700 a second time returns false.
    assertTrue (d.game.updateHighScore (700));
    assertFalse (d.game.updateHighScore (700));
    assertEquals (700, new GameDriver (false).game.bestScores [ 2 ]);
  }

  @Test
  public void highScoreRecordReadsBackOrFallsBackToTheDefaults ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    GameData data = (GameData) get (d.game, "gameData");
    int [ ] [ ] scores = (int [ ] [ ]) get (data, "scores");
    // Default tables: game 0 is led by 25000, and game 1 falls from 500 to 50 in steps of 50.
    assertEquals (25000, scores [ 0 ] [ 0 ]);
    assertEquals (50, scores [ 1 ] [ 9 ]);
    // `getScore` counts only rows whose name is not the default. Renaming row 3 of game 1 gives
    // its 350.
    assertEquals (0, data.getScore (1));
    ((String [ ] [ ]) get (data, "names")) [ 1 ] [ 3 ] = "BO";
    assertEquals (350, data.getScore (1));
    // A three-byte record is too short for the table, so the defaults come back and game 2's last
    // row is 500.
    MenuGameCanvas.writeRecord ("highscore_agent", new byte [ ] { 0, 1, 65 });
    assertEquals (500, ((int [ ] [ ]) get (new GameData (d.game, 3, 10), "scores")) [ 2 ] [ 9 ]);
    MenuGameCanvas.writeRecord ("highscore_agent", scores (2, 4321, "ANN"));
    // A full record reads back: game 2 leads with ANN and 4321, and game 0 has no named row.
    data = new GameData (d.game, 3, 10);
    assertEquals (4321, data.getScore (2));
    assertEquals ("ANN", ((String [ ] [ ]) get (data, "names")) [ 2 ] [ 0 ]);
    assertEquals (0, data.getScore (0));
  }

  @Test
  public void qualifyingIsStrictAndANewScoreGoesAboveEqualOnes ( ) throws Exception {
    GameDriver d = new GameDriver ( );
    GameData data = (GameData) get (d.game, "gameData");
    // Qualifying needs a score above the last row: 50 is refused and 51 accepted.
    assertFalse (data.qualifies (1, 50));
    assertTrue (data.qualifies (1, 51));
    Method insert = GameData.class.getDeclaredMethod ("insertScore", new Class [ ] { String.class, int.class, int.class });
    insert.setAccessible (true);
    // 300 lands at index 4, above the existing 300, which moves to index 5 with its default name.
    // The old last row, 50, drops off.
    assertEquals (new Integer (4), insert.invoke (data, new Object [ ] { "X", new Integer (1), new Integer (300) }));
    int [ ] [ ] scores = (int [ ] [ ]) get (data, "scores");
    String [ ] [ ] names = (String [ ] [ ]) get (data, "names");
    assertArrayEquals (new int [ ] { 500, 450, 400, 350, 300, 300, 250, 200, 150, 100 }, scores [ 1 ]);
    assertEquals ("X", names [ 1 ] [ 4 ]);
    assertEquals ("maturus", names [ 1 ] [ 5 ]);
    // 10 does not fit, so -1 comes back and the table is left unchanged.
    assertEquals (new Integer (-1), insert.invoke (data, new Object [ ] { "Y", new Integer (1), new Integer (10) }));
    assertEquals (100, scores [ 1 ] [ 9 ]);
  }
}
