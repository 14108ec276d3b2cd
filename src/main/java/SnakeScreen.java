/*
 * Runs a snake game on a 19 by 19 grid whose cells are bitmasks in cellFlags; the drawing routines
 * read those bits and paint into one off-screen board image that the boardView sprite shows on
 * screen. Control starts in onLoadScreen or loadGame, both of which run loadResources before
 * anything else, and then moves through the GAME_ states. A menu snake loops while the difficulty
 * is chosen, levels are revealed row by row, and updateGame steps the snake every stepDelay
 * frames. A crash replays the body away before the game-over screen and the try-again dialog.
 * Timed work arrives as sprite timer events in onSpriteAction, keyed by sprite type and command
 * number, while onKey steers the snake and drives the menus.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As the GameCallback of its sprites, the screen receives their timer events, animation changes,
 * removals and pointer presses, and dispatches each one by sprite type.
 */
public class SnakeScreen extends BaseScreen implements GameCallback {

   /**
    * Font loaded from the game's own font file and made the default while the game is in front;
    * restartGame, onBackPressed and resuming from pause set it again.
    */
   private Font2 gameFont;
   /**
    * The default font found when loadResources runs; pausing, endGameOver and onDestroy set it
    * back.
    */
   private Font2 savedFont;
   /**
    * Running total, raised only by addScore as value times scoreMultiplier; saveProgress stores it
    * and endGameOver passes it to updateHighScore.
    */
   public int score;

   public static final int[] shadowColor = {0xb7, 0xd3, 0xa8};

   /**
    * Copied into panelColor by loadResources.
    */
   public static final int[] bandColor = {170, 204, 153};
   /**
    * Copied into highlightColor by loadResources.
    */
   public static final int[] bandLineColor = {127, 153, 114};

   /**
    * Becomes backgroundColor, which paint fills below the top 12 pixels, and is also passed to
    * setScreenColors.
    */
   public static final int[] screenColor = {12, 37, 26};

   /**
    * Colour of the first coloured border ring; drawBorder subtracts borderShadeStep, clamped,
    * after each ring.
    */
   public static final int[] borderColor = {10, 100, 0};
   public static final int[] borderShadeStep = {1, 15, 0};

   /**
    * When true, loadSpriteFrames loads the footer image; otherwise the footer is an empty
    * Drawable.
    */
   public static boolean debugMode = false;

   /**
    * Sound handles filled by loadSounds, -1 until then. Navigation and select are always loaded.
    * Arp-down, intro and dead are loaded and played only when musicMode is false, and deluxe is
    * loaded only when it is true and is played through playMusic.
    */
   public static int navSoundId = -1;
   public static int selectSoundId = -1;
   public static int deluxeSoundId = -1;
   public static int arpDownSoundId = -1;
   public static int introSoundId = -1;
   public static int deadSoundId = -1;

   /**
    * Chooses between one music track and per-event effect tones; loadSounds reads it, and every
    * effect tone is guarded by it.
    */
   public static boolean musicMode = true;

   /**
    * Keeps playMusic from starting the track twice; setPaused clears it so that the music starts
    * again on resume.
    */
   private boolean musicStarted = false;

   /**
    * Values stored in state; their numbers are not in flow order. The menu runs GAME_OPTIONS →
    * GAME_READY → GAME_EATING → GAME_REVEALING → GAME_MOVETOSTART → GAME_ACTIVE. A level end runs
    * GAME_SHRINKING → GAME_CLEANUP → GAME_CLEARING → GAME_EATING → GAME_REVEALING. A crash runs
    * GAME_CRASHED → GAME_OVER → GAME_LOGO → GAME_EXIT or GAME_YESNO.
    */
   static final int GAME_ACTIVE = 1;
   static final int GAME_CRASHED = 2;
   static final int GAME_OVER = 3;
   static final int GAME_OPTIONS = 4;
   static final int GAME_MOVETOSTART = 6;
   static final int GAME_READY = 5;
   static final int GAME_CLEARING = 9;
   static final int GAME_EATING = 10;
   static final int GAME_REVEALING = 11;
   static final int GAME_SHRINKING = 7;
   static final int GAME_CLEANUP = 8;
   static final int GAME_LOGO = 12;
   static final int GAME_YESNO = 13;
   static final int GAME_EXIT = 14;

   /**
    * Sprite types given to the yes and no labels of the try-again dialog; onSpritePointer matches
    * on them.
    */
   private static final short YES_BUTTON = 19;
   private static final short NO_BUTTON = 20;

   /**
    * Time at which showGameOverScreen ran; endGameOver ignores calls made within 200 ms of it.
    */
   private long gameOverTime = 0;

   /**
    * Source rectangles in the sprite sheet, set once in the static block: each ...SheetX/SheetY
    * pair is a top-left corner, and each ...TileW/TileH pair is a frame size.
    */
   public static int sheetX0;
   public static int sheetY0;
   public static int tileW;
   public static int tileH;
   public static int fullBodySheetX;
   public static int fullBodySheetY;
   public static int fullBodyTileW;
   public static int fullBodyTileH;
   public static int tailSheetX;
   public static int tailSheetY;
   public static int tailTileW;
   public static int tailTileH;
   public static int tailFrameCount;
   public static int headSheetX;
   public static int headSheetY;
   public static int headTileW;
   public static int headTileH;
   public static int headFrameCount;
   public static int eatingHeadSheetX;
   public static int eatingHeadSheetY;
   public static int eatingHeadTileW;
   public static int eatingHeadTileH;
   public static int mushroomSheetX;
   public static int mushroomSheetY;
   public static int mushroomTileW;
   public static int mushroomTileH;
   public static int sproutSheetX;
   public static int sproutSheetY;
   public static int sproutTileW;
   public static int sproutTileH;
   public static int rockSheetX;
   public static int rockSheetY;
   public static int rockTileW;
   public static int rockTileH;
   public static int vanishSheetX;
   public static int vanishSheetY;
   public static int vanishTileW;
   public static int vanishTileH;
   public static int boardTileSheetX;
   public static int boardTileSheetY;
   public static int boardTileW;
   public static int boardTileH;
   public static int dotSheetX;
   public static int dotSheetY;
   public static int dotTileW;
   public static int dotTileH;
   public static int pillSheetX;
   public static int pillSheetY;
   public static int pillTileW;
   public static int pillTileH;
   public static int ghostSheetX;
   public static int ghostSheetY;
   public static int ghostTileW;
   public static int ghostTileH;
   public static int floorSheetX;
   public static int floorSheetY;
   public static int floorTileW;
   public static int floorTileH;
   public static int scoreSheetX;
   public static int scoreSheetY;
   public static int scoreTileW;
   public static int scoreTileH;
   public static int hintArrowSheetX;
   public static int hintArrowSheetY;
   public static int hintArrowTileW;
   public static int hintArrowTileH;
   public static int numberSheetX;
   public static int numberSheetY;
   public static int numberTileW;
   public static int numberTileH;
   public static int pickupCount;
   public static int pickupFrameCount;

   /**
    * Board geometry in cells and pixels, set once in the static block; cellSize is the pixel pitch
    * of one cell.
    */
   private static int boardRows;
   private static int boardCols;
   private static int cellSize;
   public static int boardPixelW;
   public static int boardPixelH;
   public static final int boardMarginX;
   public static final int boardMarginY;
   /**
    * Becomes bandInset and lifts the message label; it is 0 in the active case.
    */
   private static int headerInset;
   /**
    * Becomes counterGap for the HUD counters.
    */
   private static int counterSpacing;
   /**
    * startCol, endCol, startRow and bottomRow are the corners of the rectangle the menu snake
    * circles: columns 7 and 11, rows 4 and 10 on the 19-cell board.
    */
   private static int startCol;
   private static int endCol;
   private static int startRow;
   private static int bottomRow;
   /**
    * Screen y values for the bottoms of the difficulty and score-multiplier labels, and the y of
    * the menu arrows.
    */
   private static int difficultyY;
   private static int scoreY;
   private static int menuArrowY;
   /**
    * Top edge of boardView on screen, in pixels.
    */
   private static int boardTop;
   /**
    * Screen rectangle given to setFocusArea while the menu is shown; it is computed in
    * loadResources.
    */
   private static int menuPathX;
   private static int menuPathY;
   private static int menuPathW;
   private static int menuPathH;

   static {
      // The selector is the constant 8, so only the case 8 sizes apply. In that case each sheet
      // region is stacked under the one before: full bodies at y 7, tails at 14, heads at 28,
      // eating heads at 48, mushrooms at 58 and vanish frames at 98.
      switch (8) {
      case 8:
         boardRows = 19;
         boardCols = 19;
         cellSize = 6;
         // With 19 cells of 6 pixels, boardPixelW and boardPixelH are both 114.
         boardPixelW = boardCols * cellSize;
         boardPixelH = boardRows * cellSize;
         headerInset = 0;
         counterSpacing = 20;
         difficultyY = 102;
         scoreY = 114;
         menuArrowY = 53;
         // 19/2 is 9, so startCol is 7 and endCol is 11, centred on the middle column.
         startCol = ((boardCols / 2) - 2);
         endCol = ((boardCols / 2) + 2);
         startRow = 4;
         bottomRow = 10;
         boardTop = 4;
         sheetX0 = 0;
         sheetY0 = 0;
         tileW = 6;
         tileH = 7;
         fullBodySheetX = sheetX0;
         fullBodySheetY = sheetY0 + tileH;
         fullBodyTileW = tileW;
         fullBodyTileH = tileH;
         tailSheetX = sheetX0;
         tailSheetY = fullBodySheetY + fullBodyTileH;
         tailTileW = tileW;
         tailTileH = tileH;
         tailFrameCount = 2;
         headSheetX = sheetX0;
         headSheetY = tailSheetY + (tailTileH * 2);
         headTileW = 10;
         headTileH = 10;
         headFrameCount = 2;
         eatingHeadSheetX = sheetX0;
         eatingHeadSheetY = headSheetY + (headTileH * 2);
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         mushroomSheetX = 0;
         mushroomSheetY = eatingHeadSheetY + eatingHeadTileH;
         mushroomTileW = headTileW;
         mushroomTileH = headTileH;
         // Pieces beside the stacked column: sprout at x 36 in the top row, board tile at x 36 y
         // 7, dot at x 24 and pill at x 30 on y 14, floor at x 24 y 21, rocks at x 40 and ghosts
         // at x 52 on y 28, hint arrows at x 40 y 84, and score and number digits at y 108.
         sproutSheetX = tileW * 6;
         sproutSheetY = 0;
         sproutTileW = tileW;
         sproutTileH = tileH;
         rockSheetX = headSheetX + (headTileW * 4);
         rockSheetY = headSheetY;
         rockTileW = tileW;
         rockTileH = tileH;
         vanishSheetX = 0;
         vanishSheetY = mushroomSheetY + (mushroomTileH * 4);
         vanishTileW = headTileW;
         vanishTileH = headTileW;
         boardTileSheetX = fullBodyTileW * 6;
         boardTileSheetY = fullBodySheetY;
         boardTileW = 21;
         boardTileH = 21;
         dotSheetX = tailTileW * 4;
         dotSheetY = tailSheetY;
         dotTileW = cellSize;
         dotTileH = cellSize;
         pillSheetX = dotSheetX + dotTileW;
         pillSheetY = dotSheetY;
         pillTileW = tileW;
         pillTileH = tileH;
         ghostSheetX = rockSheetX + (rockTileW * 2);
         ghostSheetY = rockSheetY;
         ghostTileW = mushroomTileW;
         ghostTileH = mushroomTileH;
         floorSheetX = tailTileW * 4;
         floorSheetY = tailSheetY + tailTileH;
         floorTileW = tileW;
         floorTileH = tileH;
         scoreSheetX = 0;
         scoreSheetY = vanishSheetY + vanishTileH;
         scoreTileW = 9;
         scoreTileH = 9;
         hintArrowSheetX = rockSheetX;
         hintArrowSheetY = rockSheetY + (rockTileH * 8);
         hintArrowTileW = 7;
         hintArrowTileH = 7;
         numberSheetX = 0;
         numberSheetY = vanishSheetY + vanishTileH;
         numberTileW = 6;
         numberTileH = 7;
         pickupCount = 12;
         pickupFrameCount = 12;
         break;
      case 12:
         boardRows = 19;
         boardCols = 19;
         cellSize = 9;
         boardPixelW = boardCols * cellSize;
         boardPixelH = boardRows * cellSize;
         headerInset = 0;
         counterSpacing = 40;
         difficultyY = 141;
         scoreY = 160;
         menuArrowY = 70;
         startCol = ((boardCols / 2) - 2);
         endCol = ((boardCols / 2) + 2);
         startRow = 4;
         bottomRow = 10;
         boardTop = 6;
         sheetX0 = 0;
         sheetY0 = 0;
         tileW = 9;
         tileH = 11;
         fullBodySheetX = sheetX0;
         fullBodySheetY = sheetY0 + tileH;
         fullBodyTileW = tileW;
         fullBodyTileH = tileH;
         tailSheetX = sheetX0;
         tailSheetY = fullBodySheetY + fullBodyTileH;
         tailTileW = tileW;
         tailTileH = tileH;
         tailFrameCount = 2;
         headSheetX = sheetX0;
         headSheetY = tailSheetY + (tailTileH * 2);
         headTileW = 15;
         headTileH = 15;
         headFrameCount = 2;
         eatingHeadSheetX = sheetX0;
         eatingHeadSheetY = headSheetY + (headTileH * 2);
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         mushroomSheetX = 0;
         mushroomSheetY = eatingHeadSheetY + eatingHeadTileH;
         mushroomTileW = headTileW;
         mushroomTileH = headTileH;
         sproutSheetX = tileW * 6;
         sproutSheetY = 0;
         sproutTileW = tileW;
         sproutTileH = tileH;
         rockSheetX = headSheetX + (headTileW * 4);
         rockSheetY = headSheetY;
         rockTileW = tileW;
         rockTileH = tileH;
         vanishSheetX = 0;
         vanishSheetY = mushroomSheetY + (mushroomTileH * 4);
         vanishTileW = headTileW;
         vanishTileH = headTileW;
         boardTileSheetX = fullBodyTileW * 6;
         boardTileSheetY = fullBodySheetY;
         boardTileW = 32;
         boardTileH = 32;
         dotSheetX = tailTileW * 4;
         dotSheetY = tailSheetY;
         dotTileW = cellSize;
         dotTileH = cellSize;
         pillSheetX = dotSheetX + dotTileW;
         pillSheetY = dotSheetY;
         pillTileW = tileW;
         pillTileH = tileH;
         ghostSheetX = rockSheetX + (rockTileW * 2);
         ghostSheetY = rockSheetY;
         ghostTileW = mushroomTileW;
         ghostTileH = mushroomTileH;
         floorSheetX = tailTileW * 4;
         floorSheetY = tailSheetY + tailTileH;
         floorTileW = tileW;
         floorTileH = tileH;
         scoreSheetX = 0;
         scoreSheetY = vanishSheetY + vanishTileH;
         scoreTileW = 9;
         scoreTileH = 9;
         hintArrowSheetX = vanishTileW * 5;
         hintArrowSheetY = vanishSheetY;
         hintArrowTileW = 9;
         hintArrowTileH = 9;
         numberSheetX = 0;
         numberSheetY = vanishSheetY + vanishTileH;
         numberTileW = 7;
         numberTileH = 10;
         pickupCount = 18;
         pickupFrameCount = 18;
         break;
      case 18:
         boardRows = 19;
         boardCols = 19;
         cellSize = 12;
         boardPixelW = boardCols * cellSize;
         boardPixelH = boardRows * cellSize;
         headerInset = 6;
         counterSpacing = 32;
         startCol = ((boardCols / 2) - 2);
         endCol = ((boardCols / 2) + 2);
         startRow = 4;
         bottomRow = 10;
         difficultyY = 185;
         scoreY = 216;
         menuArrowY = 110;
         boardTop = 3;
         sheetX0 = 0;
         sheetY0 = 0;
         tileW = 12;
         tileH = 14;
         fullBodySheetX = sheetX0;
         fullBodySheetY = sheetY0 + tileH;
         fullBodyTileW = tileW;
         fullBodyTileH = tileH;
         tailSheetX = sheetX0;
         tailSheetY = fullBodySheetY + fullBodyTileH;
         tailTileW = tileW;
         tailTileH = tileH;
         tailFrameCount = 2;
         headSheetX = sheetX0;
         headSheetY = tailSheetY + (tailTileH * 2);
         headTileW = 20;
         headTileH = 20;
         headFrameCount = 2;
         eatingHeadSheetX = sheetX0;
         eatingHeadSheetY = headSheetY + (headTileH * 2);
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         mushroomSheetX = 0;
         mushroomSheetY = eatingHeadSheetY + eatingHeadTileH;
         mushroomTileW = headTileW;
         mushroomTileH = headTileH;
         sproutSheetX = tileW * 6;
         sproutSheetY = 0;
         sproutTileW = tileW;
         sproutTileH = tileH;
         rockSheetX = headSheetX + (headTileW * 4);
         rockSheetY = headSheetY;
         rockTileW = tileW;
         rockTileH = tileH;
         vanishSheetX = 0;
         vanishSheetY = mushroomSheetY + (mushroomTileH * 4);
         vanishTileW = headTileW;
         vanishTileH = headTileW;
         boardTileSheetX = fullBodyTileW * 6;
         boardTileSheetY = fullBodySheetY;
         boardTileW = 42;
         boardTileH = 42;
         dotSheetX = tailTileW * 4;
         dotSheetY = tailSheetY;
         dotTileW = cellSize;
         dotTileH = cellSize;
         pillSheetX = dotSheetX + dotTileW;
         pillSheetY = dotSheetY;
         pillTileW = tileW;
         pillTileH = tileH;
         ghostSheetX = rockSheetX + (rockTileW * 2);
         ghostSheetY = rockSheetY;
         ghostTileW = mushroomTileW;
         ghostTileH = mushroomTileH;
         floorSheetX = tailTileW * 4;
         floorSheetY = tailSheetY + tailTileH;
         floorTileW = tileW;
         floorTileH = tileH;
         scoreSheetX = 0;
         scoreSheetY = vanishSheetY + vanishTileH;
         scoreTileW = 9;
         scoreTileH = 9;
         hintArrowSheetX = ghostSheetX;
         hintArrowSheetY = ghostSheetY + (ghostTileH * 4);
         hintArrowTileW = 10;
         hintArrowTileH = 12;
         numberSheetX = 0;
         numberSheetY = vanishSheetY + vanishTileH;
         numberTileW = 10;
         numberTileH = 12;
         pickupCount = 24;
         pickupFrameCount = 24;
         break;
      default:
         boardRows = 19;
         boardCols = 19;
         cellSize = 18;
         boardPixelW = boardCols * cellSize;
         boardPixelH = boardRows * cellSize;
         headerInset = 0;
         counterSpacing = 32;
         startCol = ((boardCols / 2) - 2);
         endCol = ((boardCols / 2) + 2);
         startRow = 4;
         bottomRow = 10;
         scoreY = 322;
         difficultyY = 286;
         menuArrowY = 150;
         boardTop = 12;
         sheetX0 = 0;
         sheetY0 = 0;
         tileW = 18;
         tileH = 21;
         fullBodySheetX = sheetX0;
         fullBodySheetY = sheetY0 + tileH;
         fullBodyTileW = tileW;
         fullBodyTileH = tileH;
         tailSheetX = sheetX0;
         tailSheetY = fullBodySheetY + fullBodyTileH;
         tailTileW = tileW;
         tailTileH = tileH;
         tailFrameCount = 2;
         headSheetX = sheetX0;
         headSheetY = tailSheetY + (tailTileH * 2);
         headTileW = 30;
         headTileH = 30;
         headFrameCount = 2;
         eatingHeadSheetX = sheetX0;
         eatingHeadSheetY = headSheetY + (headTileH * 2);
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         mushroomSheetX = 0;
         mushroomSheetY = eatingHeadSheetY + eatingHeadTileH;
         mushroomTileW = headTileW;
         mushroomTileH = headTileH;
         sproutSheetX = tileW * 6;
         sproutSheetY = 0;
         sproutTileW = tileW;
         sproutTileH = tileH;
         rockSheetX = headSheetX + (headTileW * 4);
         rockSheetY = headSheetY;
         rockTileW = tileW;
         rockTileH = tileH;
         vanishSheetX = 0;
         vanishSheetY = mushroomSheetY + (mushroomTileH * 4);
         vanishTileW = headTileW;
         vanishTileH = headTileW;
         boardTileSheetX = fullBodyTileW * 6;
         boardTileSheetY = fullBodySheetY;
         boardTileW = 63;
         boardTileH = 63;
         dotSheetX = tailTileW * 4;
         dotSheetY = tailSheetY;
         dotTileW = cellSize;
         dotTileH = cellSize;
         pillSheetX = dotSheetX + dotTileW;
         pillSheetY = dotSheetY;
         pillTileW = tileW;
         pillTileH = tileH;
         ghostSheetX = rockSheetX + (rockTileW * 2);
         ghostSheetY = rockSheetY;
         ghostTileW = mushroomTileW;
         ghostTileH = mushroomTileH;
         floorSheetX = tailTileW * 4;
         floorSheetY = tailSheetY + tailTileH;
         floorTileW = tileW;
         floorTileH = tileH;
         scoreSheetX = 0;
         scoreSheetY = vanishSheetY + vanishTileH;
         scoreTileW = 9;
         scoreTileH = 9;
         hintArrowSheetX = ghostSheetX;
         hintArrowSheetY = ghostSheetY + (ghostTileH * 4);
         hintArrowTileW = 14;
         hintArrowTileH = 18;
         numberSheetX = 0;
         numberSheetY = vanishSheetY + vanishTileH;
         numberTileW = 10;
         numberTileH = 12;
         pickupCount = 36;
         pickupFrameCount = 36;
         break;
      }
      // Reads GameView.viewWidth when the class is first initialised, so the view width must be
      // known by then. The margin is capped at 4 pixels: a 128-pixel view gives (128-114)/2 = 7,
      // which is cut to 4. boardMarginY copies it.
      boardMarginX = Math.min((GameView.viewWidth - boardPixelW) / 2, 4);
      boardMarginY = boardMarginX;
   }

   /**
    * Created once in loadSpriteFrames and kept while non-null; onDestroy releases it and sets it
    * to null, so a later load builds a new one.
    */
   private SpriteSheet spriteSheet;
   /**
    * Sized to the board plus one margin on every side. All board and cell painting goes into this
    * image, and the screen sees it only through boardView.
    */
   private Image boardImage; // background image of board
   private Graphics boardGraphics; // graphics context of background image
   /**
    * Indexed by the numbers that getBodyFrame, getTailFrameIndex and getHeadFrameIndex return;
    * mushroomFrames and foodFrames are indexed by food type 0–3.
    */
   private Drawable[] bodyFrames;
   private Drawable[] fullBodyFrames;
   private Drawable[] tailFrames;
   private Drawable[] headFrames;
   private Drawable[] eatingHeadFrames;
   private Drawable[] mushroomFrames;
   private Drawable[] foodFrames;
   private Drawable boardFrame; // board background frame
   private Drawable vanishFrame;
   private Drawable zeroDigitFrame, oneDigitFrame, twoDigitFrame, threeDigitFrame;
   /**
    * The left, right and down arrows are used by the menu and by the move-to-start hint; the up
    * arrow is loaded but not placed.
    */
   private Drawable arrowRightFrame, arrowUpFrame, arrowDownFrame, arrowLeftFrame;
   private Drawable sproutFrame;
   private Drawable rockFrame;
   private Drawable boardTileFrame;
   private Drawable dotFrame;
   private Drawable floorFrame;
   private Drawable pillFrame;
   private Drawable ghostFrames;
   private Drawable numberFrames;
   private Drawable footerFrame;
   /**
    * Labels whose text setDifficulty rewrites on every change.
    */
   private LabelSprite difficultyText, scoreText;
   /**
    * Shows boardImage on screen. Its listener receives the board timer events 10–16 in
    * onSpriteAction, and its position turns cells into screen coordinates in cellToScreen.
    */
   private Sprite boardView;
   /**
    * segmentSprite, rockSprite, dotSprite, pillSprite, floorSprite and boardTileSprite are stamps:
    * drawSprite or clipAndRedraw moves the one sprite to each cell and paints it there, so none of
    * them is placed in spriteGrid.
    */
   private Sprite segmentSprite;
   private Sprite headSprite;
   private Sprite tailSprite;
   /**
    * spriteGrid, spriteList and spriteGroup hold the same sprites; placeSprite and removeSpriteAt
    * change all three together.
    */
   private Sprite[][] spriteGrid; // indexed by column, row
   private Vector spriteList;
   /**
    * Blinking arrows. createArrowSprites replaces the reference with a new group, and the menu set
    * is detached by onKey on confirm.
    */
   private ChildGroup selectArrows;
   /**
    * Snake picture and per-letter title shown by showGameOverScreen; restartGame and onBackPressed
    * detach it.
    */
   private ChildGroup gameOverGroup;
   private Sprite rockSprite;
   /**
    * Most recent message label group; showMessage replaces it, and hideMessage detaches it.
    */
   private ChildGroup messageGroup;
   private Sprite difficultySprite;
   private Sprite scoreLabelSprite;
   /**
    * Invisible type 16 sprite whose timer drives regular food spawning. newGame recreates it, and
    * clearFood and showGameOverScreen detach it.
    */
   private Sprite foodTimer;
   private Sprite boardTileSprite;
   private Sprite dotSprite, pillSprite;
   private Sprite floorSprite;
   /**
    * Sprites that are painted into the board image rather than on screen: food, ghosts and the
    * head.
    */
   private ChildGroup spriteGroup;
   private ChildGroup tryAgainGroup;
   private ChildGroup backgroundGroup;
   private Sprite footerSprite;
   private ChildGroup menuGroup;

   private int tailCol, tailRow; // coords of the tail
   private int headCol, headRow; // coords of snake head
   /**
    * stepCounter counts frames since the last move, and difficulty runs 1–5. stepDelay is the
    * number of frames per move and comes from setDifficulty, advanceLevel or loadGame.
    * scoreMultiplier scales every score.
    */
   private int stepCounter, difficulty, stepDelay, scoreMultiplier;
   /**
    * Direction codes are 1 left, 2 right, 4 up and 8 down; the value -1 after newGame means no
    * direction has been chosen yet.
    */
   private int nextDir; // next direction the snake will move
   private int lastDir; // last direction the snake moved

   /**
    * While this is above 0, moveSnake skips moveTail and adds one to snakeLength instead.
    */
   private int pendingGrowth; // the total amount of growth the snake is waiting
                              // for

   private int[][] cellFlags; // bitmask for each square of the board

   /**
    * False in the menu and during GAME_CLEARING; moveSnake then holds the head at the wall instead
    * of wrapping it.
    */
   private boolean wrapWalls; // teleport to other side of the board at contact
                              // with wall

   private boolean justAte = false;

   /**
    * foodScore is the value of one food before scoreMultiplier and grows while the same type is
    * eaten in a row. ghostScore is the value of the next ghost.
    */
   private int foodScore, ghostScore;
   /**
    * Type 0–3 of the last food eaten. It decides the streak, picks the HUD icon and is saved with
    * the progress.
    */
   private int lastFoodType;

   /**
    * Type the food timer spawns next, cycled 0–3.
    */
   private int nextSpawnIndex = 0;

   /**
    * Food and ghost pieces on the board: spawnFood counts up, and removeFood and clearFood count
    * down. Timed spawns stop while it is 6 or more.
    */
   private int foodOnBoard;

   /**
    * Length of the snake as counted here; shrinking and ghost eating both stop at 4.
    */
   private int snakeLength;
   /**
    * rowIndex is the row pair being cleared or revealed. dotCount is the number of dots left, and
    * nextLevel sets the growth that a new game starts with.
    */
   private int rowIndex, dotCount, nextLevel;
   /**
    * True from eating a pill until revertGhosts runs or the last piece is eaten. Meanwhile
    * spawnFood postpones new food and moveSnake does not eat pills.
    */
   private boolean ghostsActive;
   /**
    * Pills on the board, hidden ones included; the level cannot end until it reaches 0.
    */
   private int pillCount;

   /**
    * Picks the level file (modulo 50); every 50th value also speeds the snake up.
    */
   private int levelCounter;
   /**
    * Start cell taken from the level's S; if a level has none, the values from the previous load
    * stay.
    */
   private int levelStartCol, levelStartRow;

   /**
    * Clip rectangle shared by drawCellClipped and redrawRect; redrawRect also tests sprite bounds
    * against it.
    */
   private int[] clipBuf = new int[4];
   /**
    * cellToScreen, cellToPixel and pixelToGrid all return this same array, so a result must be
    * read before the next conversion call overwrites it.
    */
   public int[] pointBuf = new int[2];

   /**
    * Only hands the canvas to the base screen; resources are loaded later by onLoadScreen or
    * loadGame.
    */
   public SnakeScreen(MenuGameCanvas canvas) {
      super(canvas);
   }

   /**
    * Builds a new centred, one-line green label, adds it to the canvas and refreshes the HUD
    * labels. The previous group is not detached here, and hideMessage detaches only the most
    * recent one.
    */
   private void showMessage(String message) {
      Font2 font = MenuGameCanvas.getDefaultFont();
      TextStyle style = new TextStyle(-1, 3, 26, GameView.viewWidth);
      LabelSprite messageText = new LabelSprite(font, style, message, new int[] { 0, 0, 0, 0 });
      messageText.setColor(GameView.colorGreen);
      Image messageImage = GameView.unmask(messageText.render(), GameView.colorGreen);
      messageGroup = new ChildGroup();
      messageGroup.addChild(new Sprite(new Drawable(messageImage)));
      // The message sits 12 pixels from the top, less headerInset.
      messageGroup.alignBottom(12 - headerInset);
      messageGroup.pos[0] = screenWidth / 2;
      // The message paints with every frame while it stands: it lies on the board, which frames
      // repaint.
      canvas.addEntity(messageGroup);

      refreshLabels();
   }

   /**
    * Needs messageGroup from an earlier showMessage. It detaches that group, refreshes the labels
    * and calls restoreHeader.
    */
   private void hideMessage() {
      messageGroup.detach();
      refreshLabels();
      restoreHeader();
   }

   /**
    * Sets up the difficulty menu: a message, two labels, blinking arrows and a snake on the menu
    * rectangle. It then paints the board, applies the saved difficulty and enters GAME_OPTIONS. It
    * needs loadResources first, for cellFlags, the frames, headSprite and spriteGroup.
    */
   private void initMenu() {
      showMessage(canvas.getText("M_SNAKE_CHOOSE_SNAKE"));

      menuGroup = new ChildGroup();

      Font2 font = MenuGameCanvas.getDefaultFont();
      TextStyle style = new TextStyle(-1, 3, 26, GameView.viewWidth);
      difficultyText = new LabelSprite(font, style, canvas.getText("M_SNAKE_DIFFICULTY"), null);
      difficultySprite = new Sprite(new Drawable(difficultyText));
      difficultySprite.pos[0] = screenWidth / 2;
      difficultySprite.alignBottom(difficultyY);
      menuGroup.addChild(difficultySprite);

      scoreText = new LabelSprite(font, style, canvas.getText("M_SNAKE_SCORE") + " x 0", null);
      scoreLabelSprite = new Sprite(new Drawable(scoreText));
      scoreLabelSprite.pos[0] = screenWidth / 2;
      scoreLabelSprite.alignBottom(scoreY);
      menuGroup.addChild(scoreLabelSprite);
      addChild(menuGroup);

      selectArrows = new ChildGroup();

      Sprite left = new Sprite(arrowLeftFrame);
      // The left arrow ends one cell left of column 7; the right arrow starts two cells right of
      // column 11's left edge, at column 13.
      left.alignRight(cellToScreen(startCol, startRow)[0] - cellSize);
      left.pos[1] = menuArrowY;
      selectArrows.addChild(left);

      Sprite right = new Sprite(arrowRightFrame);
      right.alignLeft(cellToScreen(endCol, startRow)[0] + (cellSize * 2));
      right.pos[1] = menuArrowY;
      selectArrows.addChild(right);
      selectArrows.startBlinking(MenuGameCanvas.blinkPeriod);
      addChild(selectArrows);

      // The menu snake starts on the top-left corner heading right, one cell long, with head and
      // tail on the same cell. pendingGrowth 4 makes it five cells long after its first four
      // moves, and only then does the tail start to follow.
      nextDir = 2;
      pendingGrowth = 4;
      stepCounter = 0;
      headCol = startCol;
      headRow = startRow;
      tailCol = headCol;
      tailRow = headRow;
      wrapWalls = false;

      // mark the tail location
      cellFlags[tailCol][tailRow] |= 0x10;
      // Exit 2 gives tail frame 1, and entry 0x10 gives head frame 0.
      cellFlags[tailCol][tailRow] |= 2;
      cellFlags[tailCol][tailRow] |= 0x100;

      // mark the head location
      cellFlags[headCol][headRow] |= 0x10;

      cellFlags[headCol][headRow] |= 0x100;

      // Entering the head into spriteGrid and spriteGroup lets updateGame's sprite walk paint it.
      // The cell gets no 0x800, so drawCell still draws it as body.
      placeSprite(headSprite, headCol, headRow);

      buildBoard();

      // With no saved record, or a failed read, difficulty 3 is used. setDifficulty needs
      // difficultyText, scoreText and menuGroup from above and backgroundGroup from createSprites.
      try {
         loadDifficulty();
      } catch (Exception err) {
         setDifficulty(3);
         err.printStackTrace();
      }

      // GAME_OPTIONS lets updateGame steer the snake round the rectangle and lets onKey change the
      // difficulty.
      state = GAME_OPTIONS;
   }

   /**
    * Hides the message and detaches both menu labels; it is called once, when the menu snake has
    * finished.
    */
   private void hideMenuLabels() {
      hideMessage();
      difficultySprite.detach();
      scoreLabelSprite.detach();
   }

   /**
    * A value outside 1–5 stores difficulty but leaves stepDelay, the multiplier and both labels as
    * they were.
    */
   private void setDifficulty(int value) {
      difficulty = value;
      // Difficulty n sets stepDelay 6-n and multiplier n. Example: 5 gives stepDelay 1 (a move
      // every frame) and a score x5.
      switch (value) {
      case 1:
         stepDelay = 5;
         scoreMultiplier = 1;
         this.difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY0"));
         this.scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
         break;
      case 2:
         stepDelay = 4;
         scoreMultiplier = 2;
         this.difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY1"));
         this.scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
         break;
      case 3:
         stepDelay = 3;
         scoreMultiplier = 3;
         this.difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY2"));
         this.scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
         break;
      case 4:
         stepDelay = 2;
         scoreMultiplier = 4;
         this.difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY3"));
         this.scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
         break;
      case 5:
         stepDelay = 1;
         scoreMultiplier = 5;
         this.difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY4"));
         this.scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
         break;
      }
      // Marks the menu and background groups for one more paint, pushes the frame, and then limits
      // the focus to the menu path area.
      refreshLayout();
      this.menuGroup.paintsLeft = 1;
      this.backgroundGroup.paintsLeft = 1;

      canvas.flush();

      focusMenuPath();
   }

   private void focusMenuPath() {
      setFocusArea(menuPathX, menuPathY, menuPathW, menuPathH);
   }

   /**
    * Shows the hint and arrows around the head; updateGame does not step the snake in this state,
    * so it waits for a key.
    */
   private void startMoveMode() {
      state = GAME_MOVETOSTART;

      showMessage(canvas.getText("M_SNAKE_MOVETOSTART"));
      createArrowSprites();
      // Effect tones are loaded only when musicMode is false, so the intro tone is played only
      // then.
      if (musicMode == false) {
         MenuGameCanvas.playTone(introSoundId, 1);
      }
   }

   /**
    * Places the left, right and down arrows 1.5 cells from the head's centre; with cellSize 6 the
    * centre is the cell corner plus 3, and each arrow's near edge lies 9 pixels away from it.
    */
   private void createArrowSprites() {
      selectArrows = new ChildGroup();
      // coords is pointBuf itself, offset in place; no other conversion call happens before it is
      // last read.
      int[] coords = cellToScreen(headCol, headRow);
      coords[0] += cellSize / 2;
      coords[1] += cellSize / 2;

      Sprite left = new Sprite(coords[0], coords[1], arrowLeftFrame);
      left.alignRight(coords[0] - (cellSize + (cellSize / 2)));
      this.selectArrows.addChild(left);

      Sprite right = new Sprite(coords[0], coords[1], arrowRightFrame);
      right.alignLeft(coords[0] + (cellSize + (cellSize / 2)));
      selectArrows.addChild(right);

      Sprite down = new Sprite(coords[0], coords[1], arrowDownFrame);
      down.alignTop(coords[1] + (cellSize + (cellSize / 2)));
      selectArrows.addChild(down);
      selectArrows.startBlinking(MenuGameCanvas.blinkPeriod);
      addChild(selectArrows);
   }

   /**
    * Needs both selectArrows and messageGroup; both are detached together.
    */
   private void hideArrows() {
      selectArrows.detach();
      hideMessage();
   }

   /**
    * Zeroes every cell, level bits included.
    */
   private void clearBoardFlags() {
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            cellFlags[col][row] = 0;
         }
      }
   }

   /**
    * Starts play with a random first food type from the round-robin.
    */
   private void beginRound() {
      state = GAME_ACTIVE;
      nextSpawnIndex = GameView.randomInt(4);
      // Command 9 on the type 16 food timer: after one tick, onSpriteAction spawns food and rearms
      // the timer.
      foodTimer.setTimer(1, (byte) 9);
   }

   /**
    * Example: levelCounter moving from 49 to 50 lowers stepDelay from 3 to 2, and the next
    * loadLevel reads entry 00 because 50 % 50 is 0.
    */
   private void advanceLevel() {
      nextLevel++;
      levelCounter++;
      // Every 50th level lowers stepDelay by one, to no less than 1.
      if ((levelCounter % 50) == 0) {
         if (stepDelay > 1) {
            stepDelay--;
         }
      }

      try {
         // Progress is saved at each level change so that loadGame can resume at the new level; a
         // failed save is only logged.
         saveProgress();
      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   /**
    * Empties cellFlags, spriteGrid, spriteList and spriteGroup, and detaches the head, the tail
    * and the food timer.
    */
   private void resetBoard() {
      clearBoardFlags();
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            spriteGrid[col][row] = null;
         }
      }
      spriteList.removeAllElements();
      spriteGroup.removeAllChildren();
      headSprite.detach();
      tailSprite.detach();
      // foodTimer is still null before the first newGame.
      if (foodTimer != null) {
         foodTimer.detach();
      }
   }

   /**
    * Rebuilds the board for the level in levelCounter and lays a three-cell snake on it that
    * points down; the caller follows with startReveal.
    */
   private void newGame() {
      resetBoard();

      // A new food timer for each game: it is inserted first with this screen as its listener, so
      // its events reach onSpriteAction as type 16.
      foodTimer = new Sprite();
      foodTimer.setType((short) 16);
      foodTimer.listener = this;
      insertChild(foodTimer, 0);
      pillCount = 0;
      ghostsActive = false;
      foodOnBoard = 0;
      snakeLength = 3;
      // -1 holds the snake still until onKey, in GAME_MOVETOSTART, sets a real direction.
      nextDir = -1;
      lastDir = 8;
      // Starting length grows with nextLevel. resetStats sets 2, so the first game grows one extra
      // cell.
      pendingGrowth = nextLevel - 1;
      stepCounter = 0;
      // Walls wrap during play; initMenu and finishRowClear turn this off.
      wrapWalls = true;
      ghostScore = 10;

      // New head and tail sprites for each game, since resetBoard only detached the old ones.
      headSprite = new Sprite(headFrames[0]);
      headSprite.setType((short) 6);
      tailSprite = new Sprite(tailFrames[0]);

      // loadLevel sets levelStartCol and levelStartRow and the hidden level bits before the snake
      // is marked on top of them.
      loadLevel(levelCounter);

      headCol = levelStartCol;
      headRow = levelStartRow;
      tailCol = headCol;
      // The snake starts two cells long above the head, heading down: tail at levelStartRow-2, body
      // at levelStartRow-1, head at levelStartRow. Each cell gets entry 0x40 and exit 8. A start in
      // row 0 or 1 would index row -1 or -2.
      tailRow = headRow - 2;

      // mark the tail location
      cellFlags[tailCol][tailRow] |= 0x40;
      cellFlags[tailCol][tailRow] |= 8;
      cellFlags[tailCol][tailRow] |= 0x100;
      cellFlags[tailCol][tailRow + 1] |= 0x40;
      cellFlags[tailCol][tailRow + 1] |= 8;
      cellFlags[tailCol][tailRow + 1] |= 0x100;

      // mark the head location
      cellFlags[headCol][headRow] |= 0x40;

      cellFlags[headCol][headRow] |= 0x100;

      // The head goes into spriteGrid at its start cell, as the menu head does.
      placeSprite(headSprite, headCol, headRow);

      drawTail();

      drawSnakeHead();
   }

   /**
    * Builds the try-again prompt with yes and no labels in the bottom corners; yes on the right,
    * no on the left.
    */
   private void showTryAgainDialog() {
      tryAgainGroup = new ChildGroup();
      MenuGameCanvas.createPaddedLabel(tryAgainGroup, canvas.getText("M_TRY_AGAIN"), (short) 0, 0, new int[] { 4, 4, 4, 4 });

      // With markSelected, the yes label gets a "# " prefix and the no label gets a "* " prefix.
      Sprite yes = MenuGameCanvas.createLabel(tryAgainGroup, (MenuGameCanvas.markSelected ? "# " + canvas.getText("M_YES") : canvas.getText("M_YES")), YES_BUTTON, 0);
      yes.alignBottom(GameView.screenHeight);
      yes.alignRight(GameView.viewWidth);
      yes.listener = this;
      Sprite no = MenuGameCanvas.createLabel(tryAgainGroup, (MenuGameCanvas.markSelected ? "* " + canvas.getText("M_NO") : canvas.getText("M_NO")), NO_BUTTON, 0);
      no.alignBottom(GameView.screenHeight);
      no.alignLeft(0);
      no.listener = this;
      state = GAME_YESNO;

      canvas.addEntity(tryAgainGroup);
      // The answers stand below the board, outside the area later frames repaint.
      invalidate(tryAgainGroup);
   }

   /**
    * Leaves the game-over screen: either the canvas is marked for restart or the try-again dialog
    * appears.
    */
   public final void endGameOver() {
      // Calls within 200 ms of showGameOverScreen are ignored.
      if ((gameOverTime + 200L) > System.currentTimeMillis()) {
         return;
      }
      // state becomes GAME_EXIT before any other work, so a second call returns here.
      if (state == GAME_EXIT) {
         return;
      }
      state = GAME_EXIT;
      // A true result from updateHighScore marks the canvas for restart; otherwise the try-again
      // dialog is shown.
      if (canvas.updateHighScore(score) || (state != GAME_EXIT)) {
         canvas.markRestart();
      } else {
         showTryAgainDialog();
      }
      // Puts back the font that was the default before loadResources.
      MenuGameCanvas.setDefaultFont(savedFont);
   }

   /**
    * Runs once the crashed snake has vanished: it drops the save, stops food, and builds a snake
    * picture with a letter-by-letter title beside the board.
    */
   private void showGameOverScreen() {
      // Clearing the save data keeps loadGame from resuming a finished game.
      canvas.clearSaveData();
      foodTimer.listener = null;
      foodTimer.detach();

      gameOverGroup = new ChildGroup();

      // A small snake picture made of head frame 1, two straight body pieces and a tail; each
      // piece starts at the previous piece's right edge.
      Sprite sprite = new Sprite(headFrames[1]);
      gameOverGroup.addChild(sprite);

      Sprite frontBody = new Sprite(bodyFrames[1]);
      frontBody.alignLeft(sprite.getRight());
      gameOverGroup.addChild(frontBody);

      Sprite backBody = new Sprite(bodyFrames[1]);
      backBody.alignLeft(frontBody.getRight());
      gameOverGroup.addChild(backBody);

      Sprite tail = new Sprite(tailFrames[0]);
      tail.alignLeft(backBody.getRight());
      gameOverGroup.addChild(tail);

      // Each non-space character becomes its own label one pixel after the previous one; a space
      // only moves x on by 4.
      String gameOverText = canvas.getText("M_SNAKE_GAMEOVER");
      int spacing = 1;
      int nextX = tail.getRight() + spacing;
      TextStyle style = new TextStyle(-1, 0, 50, Integer.MAX_VALUE);
      for (int i = 0; i < gameOverText.length(); i++) {
         if (gameOverText.charAt(i) == ' ') {
            nextX += 4;
         } else {
            Font2 font = MenuGameCanvas.getDefaultFont();
            LabelSprite label = new LabelSprite(font, style, "" + gameOverText.charAt(i), null);

            Sprite letter = new Sprite(new Drawable(label));
            letter.alignLeft(nextX);
            nextX = letter.getRight() + spacing;
            this.gameOverGroup.addChild(letter);

            // Each letter gets its own FadeEffect, advanced i times at once, so letter i starts i
            // steps ahead of the first.
            LayoutConstraint fader = new FadeEffect(letter);

            fader.setConstraint(21100213, 0);
            fader.setConstraint(3, 0);

            // Letters start 8 pixels above the group's y.
            letter.pos[1] = letter.pos[1] - 8;

            letter.setLayout(fader);
            for (int j = 0; j < i; j++) {
               fader.update();
            }

         }
      }
      // The group starts at the board's top, just right of the board; setLimits lets its x fall as
      // low as minus its own width.
      LayoutConstraint layout = new AlignedLayout(this.gameOverGroup, 15);
      layout.setConstraint(3, 0 - Math.max(1, 1));
      layout.setConstraint(10220222, 0);
      layout.setConstraint(4, 10);
      this.gameOverGroup.pos[1] = this.boardView.pos[1];
      this.gameOverGroup.alignLeft(this.boardView.getRight());
      this.gameOverGroup.setLayout(layout);
      this.gameOverGroup.setLimits(0 - this.gameOverGroup.getBounds()[2], Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
      this.gameOverGroup.setModeX((byte) 19);
      // Type 2 with this screen as listener: its removal reaches onSpriteRemoved, which calls
      // endGameOver unless the dialog is already up.
      this.gameOverGroup.setType((short) 2);
      this.gameOverGroup.listener = this;
      addChild(this.gameOverGroup);
      // In GAME_LOGO any key, or back, leaves the screen early.
      state = GAME_LOGO;
      gameOverTime = System.currentTimeMillis();
   }

   /**
    * Repaints the whole board image: background and border, then every cell in row order, then the
    * tail.
    */
   private void buildBoard() {
      drawWholeBoard();
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            drawCell(col, row, true);
         }
      }
      drawTail();
   }

   /**
    * Paints one cell's content into the board image, then fixes up neighbours that the drawing
    * overlaps. Cells off the board are ignored.
    */
   private void drawCell(int col, int row, boolean clipped) {
      if ((col >= boardCols) || (row >= boardRows)) {
         return;
      }
      if ((col < 0) || (row < 0)) {
         return;
      }
      int flags = cellFlags[col][row];
      boolean needsClipping = false;

      // The order of the tests sets priority: body, then rock, then sprite, then dot, pill and
      // floor. Dots, pills and floors are skipped while 0x10000 hides them.
      if ((flags & 0x100) > 0) {
         drawBody(col, row);
         needsClipping = true;
      } else if ((flags & 0x400) > 0) {
         drawRock(col, row);
         needsClipping = true;
      } else if ((flags & 0x800) > 0) {
         // With clipped false the call comes from redrawRect, which has already painted every
         // intersecting sprite, so a sprite cell is left alone.
         if (!clipped) {
            return;
         }
         // The sprite's old area is repainted as background, neighbours are redrawn with the
         // sprite hidden, and then the sprite is painted again on top.
         Sprite sprite = getSpriteAt(col, row);

         int[] bounds = sprite.getBounds();
         clipAndRedraw(bounds[0], bounds[1], bounds[2], bounds[3]);
         sprite.hide();
         redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
         sprite.showStatic();
         // The clip spans the full image width but stops at the board's bottom edge, so the sprite
         // may reach into the top and side margins but not the bottom one.
         boardGraphics.setClip(0, 0, boardPixelW + (boardMarginX * 2), boardPixelH + boardMarginY);
         sprite.animateAndPaint(0, 0, boardGraphics);

         bounds = sprite.getBounds();
         // The cells along the row of the sprite's bottom edge, columns startC to endC, are
         // redrawn inside their own squares over the sprite.
         int[] gridPos = pixelToGrid(bounds[0], bounds[1]);
         int startC = gridPos[0];

         gridPos = pixelToGrid(bounds[0] + bounds[2], bounds[1] + bounds[3]);
         int endC = gridPos[0];
         int yLoc = gridPos[1];
         for (int i = startC; i <= endC; i++) {
            drawCellClipped(i, yLoc);
         }
         resetClip();
         return;
      } else if (((flags & 0x20000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(dotSprite, col, row);
      } else if (((flags & 0x40000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(pillSprite, col, row);
      } else if (((flags & 0x100000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(floorSprite, col, row);
      }
      // Body and rock tiles are one pixel taller than a cell in the active case (7 on 6), so the
      // cell below is redrawn inside its own square, over that overhang.
      if (needsClipping) {
         drawCellClipped(col, row + 1);
         resetClip();
      }
   }

   /**
    * Clip covering the whole board image, margins included.
    */
   private void resetClip() {
      boardGraphics.setClip(0, 0, boardPixelW + (boardMarginX * 2), boardPixelH + (boardMarginY * 2));
   }

   /**
    * Clips to one cell's square and draws that cell's content only; cells off the board are
    * ignored.
    */
   private void drawCellClipped(int col, int row) {
      if ((col >= boardCols) || (row >= boardRows)) {
         return;
      }
      if ((col < 0) || (row < 0)) {
         return;
      }
      int[] coords = cellToPixel(col, row);
      clipBuf[0] = coords[0];
      clipBuf[1] = coords[1];
      clipBuf[2] = cellSize;
      clipBuf[3] = cellSize;

      boardGraphics.setClip(clipBuf[0], clipBuf[1], clipBuf[2], cellSize);
      drawCellContent(col, row);
   }

   /**
    * Same priority as drawCell, but it draws only this cell under the caller's clip and never
    * touches neighbours, so drawCell can call it without recursion.
    */
   private void drawCellContent(int col, int row) {
      if ((col >= boardCols) || (row >= boardRows)) {
         return;
      }
      if ((col < 0) || (row < 0)) {
         return;
      }
      int flags = cellFlags[col][row];

      if ((flags & 0x100) > 0) {
         drawBody(col, row);
      } else if ((flags & 0x400) > 0) {
         drawRock(col, row);
      } else if ((flags & 0x800) > 0) {
         Sprite sprite = getSpriteAt(col, row);
         drawSprite(sprite, col, row);
      } else if (((flags & 0x20000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(dotSprite, col, row);
      } else if (((flags & 0x40000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(pillSprite, col, row);
      } else if (((flags & 0x100000) > 0) && ((flags & 0x10000) == 0)) {
         drawSprite(floorSprite, col, row);
      }
   }

   /**
    * Repaints the tail cell and puts the tail sprite on it, turned by that cell's exit bits.
    */
   private void drawTail() {
      eraseCell(tailCol, tailRow);
      int[] coords = cellToPixel(tailCol, tailRow);
      tailSprite.hide();

      // The tail sprite is hidden so that redrawRect does not paint the old tail back.
      redrawRect(coords[0], coords[1], tileW, tileH);
      tailSprite.showStatic();
      // coords is fetched again because redrawRect has overwritten pointBuf through pixelToGrid.
      int dir = getTailFrameIndex(tailCol, tailRow);
      coords = cellToPixel(tailCol, tailRow);
      tailFrames[dir].reset();
      tailSprite.setModel(tailFrames[dir]);
      // Frames 0 and 1 sit one pixel below the cell's middle, aligned to its left or right edge;
      // frames 2 and 3 are centred across it and aligned to its bottom or top. Example: a cell at
      // y 10 with cellSize 6 puts frame 0 at y 14.
      switch (dir) {
      case 0:
         tailSprite.pos[1] = coords[1] + (cellSize / 2) + 1;
         tailSprite.alignLeft(coords[0]);
         break;
      case 1:
         tailSprite.pos[1] = coords[1] + (cellSize / 2) + 1;
         tailSprite.alignRight(coords[0] + (cellSize));
         break;
      case 2:
         tailSprite.pos[0] = coords[0] + (cellSize / 2);
         tailSprite.alignBottom(coords[1] + cellSize);
         break;
      case 3:
         tailSprite.pos[0] = coords[0] + (cellSize / 2);

         tailSprite.alignTop(coords[1]);
         break;
      }
      tailSprite.animateAndPaint(0, 0, boardGraphics);
   }

   private int getTailFrameIndex(int x, int y) {
      // The low nibble holds the exit direction, mapped 1→0, 2→1, 4→3, 8→2 to pick the tail
      // frame. With no bit set, or several bits set, it falls back to frame 0.
      switch (cellFlags[x][y] & 0xf) {
      case 1:
         return 0;
      case 2:
         return 1;
      case 4:
         return 3;
      case 8:
         return 2;
      }
      return 0;
   }

   /**
    * Erases the head from its old place and sets its new position and frame for the current cell;
    * painting happens later, in drawSnakeHead.
    */
   private void moveHeadSprite() {
      int[] bounds = headSprite.getBounds();
      clipAndRedraw(bounds[0], bounds[1], bounds[2], bounds[3]);
      headSprite.hide();
      redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
      headSprite.showStatic();

      // Index 0 is moving right, 1 left, 2 up and 3 down. The head is anchored to the edge it came
      // in by, so a 10-pixel head on a 6-pixel cell reaches 4 pixels into the next cell.
      int index = getHeadFrameIndex(headCol, headRow);
      int[] pos = cellToPixel(headCol, headRow);
      headSprite.advanceStep((byte) canvas.getFrames());
      int newCol = headCol, newRow = headRow;
      switch (index) {
      case 0:
         headSprite.pos[1] = pos[1] + (cellSize / 2);
         headSprite.alignLeft(pos[0]);
         newCol = (headCol < boardCols - 1 ? headCol + 1 : 0);
         break;
      case 1:
         headSprite.pos[1] = pos[1] + (cellSize / 2);
         headSprite.alignRight(pos[0] + (cellSize));
         newCol = (headCol > 0) ? headCol - 1 : boardCols - 1;
         break;
      case 2:
         headSprite.pos[0] = pos[0] + (cellSize / 2);
         headSprite.alignBottom(pos[1] + cellSize);
         newRow = (headRow > 0) ? headRow - 1 : boardRows - 1;
         break;
      case 3:
         headSprite.pos[0] = pos[0] + (cellSize / 2);
         headSprite.alignTop(pos[1]);
         newRow = (headRow < boardRows - 1 ? headRow + 1 : 0);
         break;
      }
      // The open-mouth head is replaced by the eating frame when the snake has just eaten, or when
      // the next cell holds edible food (0x200). newCol and newRow wrap the same way the move
      // will.
      if ((!justAte) && ((cellFlags[newCol][newRow] & 0x200) <= 0)) {
         headSprite.setModel(headFrames[index]);
      } else {
         headSprite.setModel(eatingHeadFrames[index]);
      }
   }

   /**
    * Paints the head clipped to the board interior, so its overhang stops at the border, and then
    * paints selected cells of its bottom row back over it.
    */
   private void drawSnakeHead() {
      boardGraphics.setClip(boardMarginX, boardMarginY, boardPixelW, boardPixelH);
      headSprite.animateAndPaint(0, 0, boardGraphics);
      resetClip();
      int[] bounds = headSprite.getBounds();
      // Both calls return pointBuf, so startX is read before the second call replaces it.
      int startX = pixelToGrid(bounds[0], bounds[1] + bounds[3])[0];
      int[] gridPos = pixelToGrid(bounds[0] + bounds[2], bounds[1] + bounds[3]);
      int endX = gridPos[0];
      int cellRow = gridPos[1];
      if ((cellRow >= 0) && (cellRow < boardRows)) {
         for (int col = startX; col <= endX; col++) {
            if ((col < 0) || (col >= boardCols)) {
               continue;
            }
            // Only cells whose exit bits include left (1) or down (8) are painted over the head.
            if ((cellFlags[col][cellRow] & 9) > 0) {
               drawCellClipped(col, cellRow);
            }
         }
      }
      resetClip();
   }

   /**
    * A cell with no entry bit, or with several, gives frame 0; for example 0x30 gives 0.
    */
   private int getHeadFrameIndex(int col, int row) {
      switch (cellFlags[col][row] & 0xf0) {
      case 16:
         return 0;
      case 32:
         return 1;
      case 64:
         return 3;
      case 128:
         return 2;
      }
      return 0;

   }

   /**
    * Types 7, 8 and 13 (food and ghosts) keep their own position; every other sprite is moved to
    * the cell's top-left corner before it is painted.
    */
   private void drawSprite(Sprite sprite, int col, int row) {
      short type = sprite.getType();
      if (type != 7 && type != 8 && type != 13) {
         int[] coords = cellToPixel(col, row);
         sprite.alignLeft(coords[0]);
         sprite.alignTop(coords[1]);
      }
      sprite.animateAndPaint(0, 0, boardGraphics);
   }

   /**
    * Hidden rocks are not drawn.
    */
   private void drawRock(int col, int row) {
      if ((cellFlags[col][row] & 0x10000) > 0) {
         return;
      }
      // The frame index is the 0–15 neighbour mask from computeRockBits.
      rockFrame.setFrame(cellFlags[col][row] & 0xf);
      boardGraphics.setClip(0, 0, boardPixelW + (boardMarginX * 2), boardPixelH + boardMarginY);
      drawSprite(rockSprite, col, row);
      resetClip();
   }

   /**
    * Paints a body segment with the frame chosen by the cell's entry and exit bits.
    */
   private void drawBody(int col, int row) {
      if ((col == headCol) && (row == headRow)) {
         // Flag 64 on the head or tail sprite suppresses the body segment under it. The sprite
         // is then the only thing drawn in that cell.
         if (headSprite.hasFlag(64)) {
            return;
         }
      }
      if ((col == tailCol) && (row == tailRow)) {
         if (tailSprite.hasFlag(64)) {
            return;
         }
      }
      // 0x1000 marks a cell where food or a ghost was eaten; the bulged set uses the same six
      // indices.
      int index = getBodyFrame(col, row);
      if ((cellFlags[col][row] & 0x1000) > 0) {
         segmentSprite.setModel(fullBodyFrames[index]);
      } else {
         segmentSprite.setModel(bodyFrames[index]);
      }
      drawSprite(segmentSprite, col, row);
   }

   /**
    * Combines exit and entry bits into one of six frames: 0 vertical, 1 horizontal, 2 a corner
    * joining bottom and right, 3 bottom and left, 4 top and left, 5 top and right. Example: exit 2
    * with entry 0x40 (came down, leaves right) gives 5. A cell without an exit bit yet, such as
    * the head, gives 0.
    */
   private int getBodyFrame(int col, int row) {
      int index = 0;
      switch (cellFlags[col][row] & 0xf) {
      case 1:
         switch (cellFlags[col][row] & 0xf0) {
         case 32:
            index = 1;
            break;
         case 64:
            index = 4;
            break;
         case 128:
            index = 3;
            break;
         }
         break;
      case 2:
         switch (cellFlags[col][row] & 0xf0) {
         case 16:
            index = 1;
            break;
         case 64:
            index = 5;
            break;
         case 128:
            index = 2;
            break;
         }
         break;
      case 4:
         switch (cellFlags[col][row] & 0xf0) {
         case 16:
            index = 4;
            break;
         case 32:
            index = 5;
            break;
         case 128:
            index = 0;
            break;
         }
         break;
      case 8:
         switch (cellFlags[col][row] & 0xf0) {
         case 16:
            index = 3;
            break;
         case 32:
            index = 2;
            break;
         case 64:
            index = 0;
            break;
         }
         break;
      }
      return index;
   }

   /**
    * Returns null when no sprite sits at the cell.
    */
   private Sprite getSpriteAt(int col, int row) {
      return spriteGrid[col][row];
   }

   /**
    * Registers a board sprite at a cell in spriteGrid, spriteList and spriteGroup. It does not set
    * 0x800; the caller sets that bit when drawCell should treat the cell as a sprite cell.
    */
   private void placeSprite(Sprite sprite, int col, int row) {
      sprite.userData = new int[] { col, row };
      // Sprites on lower rows get higher values; updateGame gives the head row*2, one less than a
      // sprite on the same row.
      sprite.zOrder = row * 2 + 1;
      spriteGrid[col][row] = sprite;
      spriteList.addElement(sprite);
      spriteGroup.addChild(sprite);
   }

   /**
    * Removes the cell's sprite from all three collections and clears 0x800; an empty cell is only
    * logged.
    */
   private void removeSpriteAt(int col, int row) {
      if (spriteGrid[col][row] == null) {
         System.out.println("");
         System.out.println("No live sprite at " + col + ", " + row);
         new Exception().printStackTrace();
         System.out.println("");
         return;
      }
      spriteList.removeElement(spriteGrid[col][row]);
      spriteGroup.removeChild(spriteGrid[col][row]);
      spriteGrid[col][row] = null;
      cellFlags[col][row] &= ~0x800;// remove sprite mask for empty cell
   }

   /*
    * Repaints the sprites and cells inside a rectangle of the board image.
    */
   private void redrawRect(int x, int y, int width, int height) {
      // The area is widened by one pixel upward (y-1, height+1); in the active case tiles are one
      // pixel taller than a cell.
      y--;
      height++;

      clipBuf[0] = x;
      clipBuf[1] = y;
      clipBuf[2] = width;
      clipBuf[3] = height;
      boardGraphics.setClip(x, y, width, height);

      // The head, the tail and every board sprite that meet the area are repainted first, then the
      // covered cells with clipped false.
      if (GameView.rectsIntersect(clipBuf, headSprite.getBounds())) {
         headSprite.animateAndPaint(0, 0, boardGraphics);
      }

      if (GameView.rectsIntersect(clipBuf, tailSprite.getBounds())) {
         tailSprite.animateAndPaint(0, 0, boardGraphics);
      }

      for (Sprite sprite = spriteGroup.getFirstChild(); sprite != null; sprite = sprite.linked) {
         if (GameView.rectsIntersect(clipBuf, sprite.getBounds())) {
            sprite.animateAndPaint(0, 0, boardGraphics);
         }
      }
      resetClip();
      // The cell range is inclusive and may pass the board edge, which drawCell ignores. Example
      // with margin 4 and cellSize 6: x 4, y 4, width 6, height 7 becomes y 3, height 8, giving
      // cells 0..1 by 0..1, since (3-4)/6 truncates to 0.
      int[] gridPos = pixelToGrid(x, y);
      int startCol = gridPos[0];
      int topRow = gridPos[1];

      gridPos = pixelToGrid(x + width, y + height);

      int endCol = gridPos[0];
      int endRow = gridPos[1];

      for (int row = topRow; row <= endRow; row++) {
         for (int col = startCol; col <= endCol; col++) {
            drawCell(col, row, false);
         }
      }
   }

   /**
    * Repaints the background under one tile-sized area at the cell; cells off the board are
    * ignored.
    */
   private void eraseCell(int col, int row) {
      if ((col >= boardCols) || (row >= boardRows)) {
         return;
      }
      if ((col < 0) || (row < 0)) {
         return;
      }
      int[] coords = cellToPixel(col, row);
      // The tile is 7 pixels tall on a 6-pixel cell, so the erase reaches the row below, which is
      // then redrawn inside its own square.
      clipAndRedraw(coords[0], coords[1], tileW, tileH);
      drawCellClipped(col, row + 1);
      resetClip();
   }

   /**
    * Repaints background and border over the whole board image.
    */
   private void drawWholeBoard() {
      clipAndRedraw(0, 0, (boardPixelW + (boardMarginX * 2)), boardPixelH + (boardMarginY * 2));
   }

   /**
    * Repaints border and tiled background inside the given rectangle of the board image.
    */
   private void clipAndRedraw(int x, int y, int width, int height) {
      // clipRect intersects with the clip already set, so callers reset the clip beforehand.
      boardGraphics.clipRect(x, y, width, height);

      drawBorder();

      boardGraphics.setClip(boardMarginX, boardMarginY, boardPixelW, boardPixelH);
      boardGraphics.clipRect(x, y, width, height);

      boardTileSprite.alignLeft(boardMarginX);
      boardTileSprite.alignTop(boardMarginY);

      // The tile starts at the board's top-left and steps whole tiles toward the area. Example
      // with margin 4 and 21-pixel tiles, for x 50: right edges 25 and 46 are still left of 50, so
      // the first tile starts at left 46.
      while (boardTileSprite.getRight() < x) {
         boardTileSprite.pos[0] += boardTileW;
      }

      while (boardTileSprite.getBottom() < y) {
         boardTileSprite.pos[1] += boardTileH;
      }

      int startX = boardTileSprite.pos[0];

      // tile the background over the requested area
      while (boardTileSprite.getTop() < (y + height)) {
         while (boardTileSprite.getLeft() < (x + width)) {
            boardTileSprite.animateAndPaint(0, 0, boardGraphics);
            boardTileSprite.pos[0] += boardTileW;
         }
         boardTileSprite.pos[0] = startX;
         boardTileSprite.pos[1] += boardTileH;
      }
      resetClip();
   }

   /**
    * Each ring at padding p starts at margin-p-1 and spans boardPixel+2p+1. With margin 4 the
    * black ring runs from 3 to 118 around an interior of 4 to 117.
    */
   private void drawBorder() {
      int[] color = borderColor;
      // Draws one ring per margin pixel, outward from the board. The innermost ring is black; each
      // later ring uses borderColor darkened by borderShadeStep with clamping. Example: {10,100,0}
      // then {9,85,0}.
      for (int padding = 0; padding < boardMarginX; padding++) {
         if (padding == 0) {
            boardGraphics.setColor(0, 0, 0);
         } else {
            boardGraphics.setColor(color[0], color[1], color[2]);
            color = GameView.subtractClamped(color, borderShadeStep);

         }

         boardGraphics.drawRect(boardMarginX - padding - 1, boardMarginY - padding - 1, boardPixelW + ((padding) * 2) + 1, boardPixelH + ((padding) * 2) + 1);
      }
   }

   /**
    * Reads one level from the archive /levels.bin and turns its characters into hidden level bits.
    */
   private void loadLevel(int number) {
      number = number % 50;
      byte[][] cellData = new byte[boardCols][boardRows];
      int n = 0;
      String levelData = "";
      try {
         InputStream in = getClass().getResourceAsStream("/levels.bin");
         // Example: level 7 reads entry "07.txt", and level 53 also reads "03.txt".
         byte[] data = MenuGameCanvas.findArchiveEntry(in, GameView.zeroPad(number, 2) + ".txt");
         levelData = new String(data);
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
      // The text is read as 361 cells in row order. Only spaces and '\n' are skipped, so a '\r'
      // would take up a cell. If the read fails, levelData stays empty and the first charAt throws
      // StringIndexOutOfBoundsException.
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            while ((levelData.charAt(n) == ' ') || (levelData.charAt(n) == '\n')) {
               n++;
            }
            if (levelData.charAt(n) == 'X') {
               // X becomes rock, '.' and G become targets, O becomes a power pill, '-' becomes
               // a floor, and S marks a target plus the start cell. Any other character leaves the
               // cell empty but still uses up a cell.
               cellData[col][row] = 9;
            } else if ((levelData.charAt(n) == '.') || (levelData.charAt(n) == 'G')) {
               cellData[col][row] = 11;
            } else if (levelData.charAt(n) == 'O') {
               cellData[col][row] = 12;
            } else if (levelData.charAt(n) == '-') {
               cellData[col][row] = 14;
            } else if (levelData.charAt(n) == 'S') {
               cellData[col][row] = 11;
               levelStartCol = col;
               levelStartRow = row;
            }
            n++;
         }
      }

      applyLevel(cellData);
   }

   /**
    * Turns the level codes 9, 11, 12 and 14 into rock, dot, pill and floor bits on top of the
    * current flags, then recomputes rock masks and counts.
    */
   private void applyLevel(byte[][] cellData) {
      for (int i = 0; i < boardRows; i++) {
         for (int j = 0; j < boardCols; j++) {
            // Every level tile also gets 0x10000, so it starts hidden and is shown only when
            // revealRows clears that bit.
            if (cellData[j][i] == 9) {
               cellFlags[j][i] |= 0x400;
               cellFlags[j][i] |= 0x10000;
            } else if (cellData[j][i] == 11) {
               cellFlags[j][i] |= 0x20000;
               cellFlags[j][i] |= 0x10000;
            } else if (cellData[j][i] == 12) {
               cellFlags[j][i] |= 0x40000;
               cellFlags[j][i] |= 0x10000;
            } else if (cellData[j][i] == 14) {
               cellFlags[j][i] |= 0x100000;
               cellFlags[j][i] |= 0x10000;
            }
         }
      }
      // All rocks are still hidden here, so isRock treats them as absent and every mask comes out
      // 0 until revealRows recomputes them.
      computeRockBits();
      countTargets();
   }

   /**
    * Counts dots and pills, hidden ones included; a cell with both bits counts only as a dot.
    */
   private void countTargets() {
      dotCount = 0;
      for (int y = 0; y < boardRows; y++) {
         for (int x = 0; x < boardCols; x++) {
            if ((cellFlags[x][y] & 0x20000) > 0) {
               dotCount++;
            } else if ((cellFlags[x][y] & 0x40000) > 0) {
               // pillCount is not reset here; newGame zeroes it before loadLevel.
               pillCount++;
            }
         }
      }
   }

   /**
    * Writes a 0–15 mask into each rock's low nibble: 1 rock to the left, 2 right, 4 above, 8
    * below. Example: rocks to the left and below give 9, which drawRock uses as frame 9.
    */
   private void computeRockBits() {
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < boardCols; col++) {
            if ((cellFlags[col][row] & 0x400) > 0) {
               cellFlags[col][row] &= ~0xf;
               if (isRock(col - 1, row)) {
                  cellFlags[col][row] |= 1;
               }
               if (isRock(col + 1, row)) {
                  cellFlags[col][row] |= 2;
               }
               if (isRock(col, row - 1)) {
                  cellFlags[col][row] |= 4;
               }
               if (isRock(col, row + 1)) {
                  cellFlags[col][row] |= 8;
               }
            }
         }
      }
   }

   /**
    * Cells off the board and hidden rocks count as no rock, so edge rocks never join outward.
    */
   private boolean isRock(int col, int row) {
      if ((col < 0) || (col >= boardCols)) {
         return false;
      } else if ((row < 0) || (row >= boardRows)) {
         return false;
      }
      if (((cellFlags[col][row] & 0x400) > 0) && ((cellFlags[col][row] & 0x10000) == 0)) {
         return true;
      }
      return false;
   }

   /**
    * Loads the font, HUD counters, colours, board image, frames and sprites, in an order where
    * each step uses the previous ones.
    */
   private void loadResources() {
      canvas.setClip(null);
      try {
         gameFont = new Font2("/fnt_dsnake_8px.gfnt");
      } catch (Exception err) {
         err.printStackTrace();
      }
      savedFont = MenuGameCanvas.getDefaultFont();
      CounterLabel.setRenderer(gameFont);
      MenuGameCanvas.setDefaultFont(gameFont);

      // Registers the score and food HUD counters; eatFood and loadGame later set the food
      // counter's icon.
      addLabel(canvas.getText("M_SNAKE_SCORE"), 7);
      addLabel(canvas.getText("M_SNAKE_FOOD"), new Drawable(), 4);
      // Inherited colour fields, read by paint and the HUD.
      stripeColor = new int[] { 2, 123, 63 };
      backgroundColor = screenColor;
      highlightColor = bandLineColor;
      panelColor = bandColor;
      refreshLabels();

      bandInset = headerInset;
      counterGap = counterSpacing;

      setScreenColors(screenColor);

      // With a margin of 4 the image is 114 + 8 = 122 pixels square.
      boardImage = GameScreen.createImage(boardPixelW + (boardMarginX * 2), boardPixelH + (boardMarginY * 2));
      boardGraphics = boardImage.getGraphics();

      // cellFlags bits: 0xf exit direction (1 left, 2 right, 4 up, 8 down) or rock mask; 0xf0
      // entry (0x10 moving right, 0x20 left, 0x40 down, 0x80 up); 0x100 body; 0x200 edible food;
      // 0x400 rock; 0x800 sprite; 0x1000 bulged body; 0x6000 food type; 0x8000 growing food;
      // 0x10000 hidden level tile; 0x20000 dot; 0x40000 pill; 0x80000 ghost; 0x100000 floor.
      cellFlags = new int[boardCols][boardRows];

      // Must come after boardImage is created, because boardFrame wraps that image, and before
      // createSprites, which builds sprites from these frames.
      loadSpriteFrames();

      createSprites();

      drawWholeBoard();

      // The redraw area around the menu path is computed after createSprites, since cellToScreen
      // depends on the position of boardView. It spans three cells left and four right of the
      // columns, and one above to three below the rows.
      menuPathX = cellToScreen(startCol, 0)[0] - (cellSize * 3);
      menuPathY = cellToScreen(0, startRow)[1] - cellSize;
      menuPathW = (cellToScreen(endCol, 0)[0] + (cellSize * 4)) - menuPathX;
      menuPathH = (cellToScreen(0, bottomRow)[1] + (cellSize * 3)) - menuPathY;

      focusBoard();
   }

   /**
    * Limits the focus to boardView's bounds.
    */
   private void focusBoard() {
      setFocusArea(this.boardView.getBounds());
   }

   private void refreshLayout() {
      invalidate();
   }

   /**
    * Cuts every frame out of the sprite sheet and wraps boardImage as boardFrame.
    */
   private void loadSpriteFrames() {
      try {
         if (spriteSheet == null) {
            spriteSheet = new SpriteSheet("deluxesnake.png");
         }
      } catch (Exception err) {
         err.printStackTrace();
      }

      SpriteSheet sheet = spriteSheet;

      if (debugMode) {
         try {
            footerFrame = new Drawable(GameView.loadImage("footer_dsnake.png"));
         } catch (Exception err) {
            err.printStackTrace();
            footerFrame = new Drawable();
         }
      } else {
         footerFrame = new Drawable();
      }

      bodyFrames = new Drawable[6];
      fullBodyFrames = new Drawable[6];
      int bodyX = sheetX0;

      // Body indices match getBodyFrame.
      for (int i = 0; i < 6; i++) {
         // The six body frames lie side by side in the sheet's first row, and the six full-body
         // frames lie in the row below.
         bodyFrames[i] = new Drawable(sheet, bodyX, sheetY0, tileW, tileH, 1);
         fullBodyFrames[i] = new Drawable(sheet, bodyX, fullBodySheetY, fullBodyTileW, fullBodyTileH, 1);
         bodyX += tileW;
      }

      tailFrames = new Drawable[4];
      int tailX = tailSheetX;

      for (int i = 0; i < 2; i++) {
         // Tail frames 0 and 1 lie two tiles apart on one row, and frames 2 and 3 lie on the next
         // row, each with two animation frames.
         tailFrames[i] = new Drawable(sheet, tailX, tailSheetY, tailTileW, tailTileH, 2);
         tailFrames[i + 2] = new Drawable(sheet, tailX, tailSheetY + tailTileH, tailTileW, tailTileH, 2);
         tailX += tailTileW * 2;
      }

      headFrames = new Drawable[4];
      eatingHeadFrames = new Drawable[4];
      int x = headSheetX;

      // The four head directions sit side by side in index order, and the eating heads sit in the
      // row below at the same x.
      for (int i = 0; i < 4; i++) {
         headFrames[i] = new Drawable(sheet, x, headSheetY, headTileW, headTileH, 2, 16, 127);
         headFrames[i].setLoopMode(2);
         eatingHeadFrames[i] = new Drawable(sheet, x, eatingHeadSheetY, eatingHeadTileW, eatingHeadTileH, 1);
         x += headTileW;
      }

      // drawRock picks a frame 0–15 from the rock mask.
      rockFrame = new Drawable(sheet, rockSheetX, rockSheetY, rockTileW, rockTileH, 0x10, 0xf, 2);

      // One row of four frames per food type; foodFrames takes frame 3 of each as the HUD icon.
      mushroomFrames = new Drawable[4];

      mushroomFrames[0] = new Drawable(sheet, mushroomSheetX, mushroomSheetY, mushroomTileW, mushroomTileH, 4);
      mushroomFrames[1] = new Drawable(sheet, mushroomSheetX, mushroomSheetY + mushroomTileH, mushroomTileW, mushroomTileH, 4);
      mushroomFrames[2] = new Drawable(sheet, mushroomSheetX, mushroomSheetY + (mushroomTileH * 2), mushroomTileW, mushroomTileH, 4);
      mushroomFrames[3] = new Drawable(sheet, mushroomSheetX, mushroomSheetY + (mushroomTileH * 3), mushroomTileW, mushroomTileH, 4);
      foodFrames = new Drawable[4];
      foodFrames[0] = new Drawable(mushroomFrames[0].getFrame(3));
      foodFrames[1] = new Drawable(mushroomFrames[1].getFrame(3));
      foodFrames[2] = new Drawable(mushroomFrames[2].getFrame(3));
      foodFrames[3] = new Drawable(mushroomFrames[3].getFrame(3));

      sproutFrame = new Drawable(sheet, sproutSheetX, sproutSheetY, sproutTileW, sproutTileH, 2);
      sproutFrame.setLoopMode(2);
      vanishFrame = new Drawable(sheet, vanishSheetX, vanishSheetY, vanishTileW, vanishTileH, 5);

      // Wraps boardImage, so boardView shows whatever has been drawn into it.
      boardFrame = new Drawable(boardImage, 0, 0, boardPixelW + (boardMarginX * 2), boardPixelH + (boardMarginY * 2), 1);

      boardTileFrame = new Drawable(sheet, boardTileSheetX, boardTileSheetY, boardTileW, boardTileH, 1);

      dotFrame = new Drawable(sheet, dotSheetX, dotSheetY, dotTileW, dotTileH, 1);

      floorFrame = new Drawable(sheet, floorSheetX, floorSheetY, floorTileW, floorTileH, 1);

      pillFrame = new Drawable(sheet, pillSheetX, pillSheetY, pillTileW, pillTileH, 1);

      ghostFrames = new Drawable(sheet, ghostSheetX, ghostSheetY, ghostTileW, ghostTileH, 4, 16, 127);
      ghostFrames.setLoopMode(2);

      // Ten digit frames used by the number sprites in createNumber.
      numberFrames = new Drawable(sheet, numberSheetX, numberSheetY, numberTileW, numberTileH, 10);

      zeroDigitFrame = new Drawable(sheet, scoreSheetX, scoreSheetY, scoreTileW, scoreTileH, 1);
      oneDigitFrame = new Drawable(sheet, scoreTileW, scoreSheetY, scoreTileW, scoreTileH, 1);
      twoDigitFrame = new Drawable(sheet, scoreTileW * 2, scoreSheetY, scoreTileW, scoreTileH, 1);
      threeDigitFrame = new Drawable(sheet, scoreTileW * 3, scoreSheetY, scoreTileW, scoreTileH, 1);

      // The arrows form a 2×2 block: left and right on top, up and down below.
      arrowLeftFrame = new Drawable(sheet, hintArrowSheetX, hintArrowSheetY, hintArrowTileW, hintArrowTileH, 1);

      arrowRightFrame = new Drawable(sheet, hintArrowSheetX + hintArrowTileW, hintArrowSheetY, hintArrowTileW, hintArrowTileH, 1);

      arrowUpFrame = new Drawable(sheet, hintArrowSheetX, hintArrowSheetY + hintArrowTileH, hintArrowTileW, hintArrowTileH, 1);

      arrowDownFrame = new Drawable(sheet, hintArrowSheetX + hintArrowTileW, hintArrowSheetY + hintArrowTileH, hintArrowTileW, hintArrowTileH, 1);

   }

   /**
    * Creates boardView and the background group on screen, and the stamp sprites and sprite
    * collections for the board.
    */
   private void createSprites() {
      boardView = new Sprite(boardFrame);
      boardView.pos[0] = screenWidth / 2;
      boardView.alignTop(boardTop);
      boardView.listener = this;
      boardView.setType((short) 10);
      insertChild(boardView, 10);

      backgroundGroup = new ChildGroup();
      // The painter calls this screen's paint, which draws the striped background.
      Drawable painter = new Drawable(this);
      backgroundGroup.setModel(painter);
      backgroundGroup.paintsLeft = 1;
      footerSprite = new Sprite(footerFrame);
      footerSprite.alignTop(boardView.getBottom());
      footerSprite.pos[0] = GameView.viewWidth / 2;
      backgroundGroup.addChild(footerSprite);
      // The painter fills the whole view, not only the footer the group's bounds are made from.
      painter.setClip(null);
      insertChild(backgroundGroup, 0);

      segmentSprite = new Sprite(bodyFrames[0]);
      rockSprite = new Sprite(rockFrame);
      headSprite = new Sprite(headFrames[0]);
      headSprite.setType((short) 6);
      tailSprite = new Sprite(tailFrames[0]);
      dotSprite = new Sprite(dotFrame);
      pillSprite = new Sprite(pillFrame);

      floorSprite = new Sprite(floorFrame);
      boardTileSprite = new Sprite(boardTileFrame);

      spriteGrid = new Sprite[boardCols][boardRows];
      spriteList = new Vector();
      spriteGroup = new ChildGroup();
   }

   /**
    * A four-digit number sprite at a screen position, counting toward value; lifetime goes to
    * setDelay.
    */
   private Sprite createNumber(int x, int y, int value, int lifetime) {
      Grid sprite = new Grid(x, y, 4, numberFrames);
      sprite.setLeadingZeroMode(1);
      sprite.setAlignment(-1);
      sprite.setPadding(2);
      sprite.setTargetValue(value);
      sprite.setDelay((short) lifetime);
      sprite.setFlag(1024, true);
      addChild(sprite);
      return sprite;
   }

   /**
    * The popup uses 32767, the largest short, as its lifetime, and addRiseLayout sets its
    * movement.
    */
   private Sprite createScorePopup(int x, int y, int value) {
      Sprite popup = createNumber(x, y, value, 32767);
      addRiseLayout(popup);
      return popup;
   }

   /**
    * Keeps the popup's x within the view and its y at -8 or below; type 15 has no case in the
    * callbacks here.
    */
   private void addRiseLayout(Sprite popup) {
      LayoutConstraint riseLayout = new AlignedLayout(popup, 16);
      riseLayout.setConstraint(3, -4);
      riseLayout.setConstraint(10220222, 0);
      riseLayout.setConstraint(4, 10);
      popup.setLayout(riseLayout);
      popup.setLimits(0, -8, GameView.viewWidth, 32767);
      popup.setModeY((byte) 19);
      popup.setType((short) 15);
   }

   /**
    * Called from updateGame once the level's end test passes.
    */
   private void onLevelCleared() {
      advanceLevel();
      startShrinking();
   }

   private void startShrinking() {
      state = GAME_SHRINKING;
      // The tail is pulled in once every stepDelay ticks through event 10 until snakeLength drops
      // to 4. Then remaining food is cleared.
      boardView.setTimer(stepDelay, (byte) 10);
      boardView.listener = this;
   }

   /**
    * Removes every food, growing food and ghost with a vanish effect, stops the food timer and
    * starts the row clear every 2 ticks.
    */
   private void clearFood() {
      rowIndex = 0;
      state = GAME_CLEANUP;
      foodTimer.listener = null;
      foodTimer.detach();
      boardView.setTimer(2, (byte) 13);
      Sprite sprite = spriteGroup.getFirstChild();
      // Cells are collected during the walk and removed after it, because removeSpriteAt unlinks
      // children from the spriteGroup chain that the loop follows.
      Vector cellList = new Vector();
      while (sprite != null) {
         if ((sprite.getType() == 13) || (sprite.getType() == 7) || (sprite.getType() == 8)) {
            sprite.hide();
            int[] bounds = sprite.getBounds();
            clipAndRedraw(bounds[0], bounds[1], bounds[2], bounds[3]);
            redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            foodOnBoard--;
            int[] coords = (int[]) sprite.userData;
            spawnVanishEffect(coords[0], coords[1]);
            // Ghost, edible, growing and sprite bits go; the food type bits stay.
            cellFlags[coords[0]][coords[1]] &= ~0x80000;
            cellFlags[coords[0]][coords[1]] &= ~0x200;
            cellFlags[coords[0]][coords[1]] &= ~0x8000;
            cellFlags[coords[0]][coords[1]] &= ~0x800;
            cellList.addElement(coords);
         }
         sprite = sprite.linked;
      }
      Enumeration cells = cellList.elements();
      while (cells.hasMoreElements()) {
         int[] coords = (int[]) cells.nextElement();
         removeSpriteAt(coords[0], coords[1]);
      }
   }

   /**
    * Wipes row rowIndex and its mirror row to 0, except body cells, then repaints both bands.
    */
   private void animateRowClear() {
      for (int i = 0; i < boardCols; i++) {
         if ((cellFlags[i][rowIndex] & 0x100) == 0) {
            cellFlags[i][rowIndex] = 0;
         }
         if ((cellFlags[i][(boardRows - 1) - rowIndex] & 0x100) == 0) {
            cellFlags[i][(boardRows - 1) - rowIndex] = 0;
         }
      }
      computeRockBits();
      clipAndRedraw(0, rowIndex * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      clipAndRedraw(0, ((boardRows - 1) - rowIndex) * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      redrawRect(0, rowIndex * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      redrawRect(0, ((boardRows - 1) - rowIndex) * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      // Rows go (0,18), (1,17) … (9,9); at rowIndex 9 the test 9 >= 9 ends it after 10 steps, 2
      // ticks apart.
      if (rowIndex >= (boardRows - 1) - rowIndex) {
         finishRowClear();
      } else {
         rowIndex++;
         boardView.setTimer(2, (byte) 13);
      }
   }

   /**
    * Starts from the middle row, 9, so the level appears from the centre outward.
    */
   private void startReveal() {
      rowIndex = (boardRows / 2);
      state = GAME_REVEALING;
      boardView.setTimer(2, (byte) 14);
   }

   /**
    * Un-hides row rowIndex and its mirror row, recomputes rock masks and repaints both bands;
    * playMusic starts the music at most once.
    */
   private void revealRows() {
      playMusic();
      for (int i = 0; i < boardCols; i++) {
         cellFlags[i][rowIndex] &= ~0x10000;
         cellFlags[i][(boardRows - 1) - rowIndex] &= ~0x10000;
      }
      computeRockBits();
      redrawRect(0, rowIndex * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      redrawRect(0, ((boardRows) - 1 - rowIndex) * cellSize, boardPixelW + (boardMarginX * 2), tileH * 2);
      // Rows go (9,9), (8,10) … (0,18); after row 0, the hint for the first move appears.
      if (rowIndex == 0) {
         startMoveMode();
      } else {
         rowIndex--;
         boardView.setTimer(2, (byte) 14);
      }
   }

   /**
    * Leaves the snake unsteered with walls closed: it runs straight to a wall and waits there
    * while the tail catches up, and moveSnake then fires event 12.
    */
   private void finishRowClear() {
      state = GAME_CLEARING;
      wrapWalls = false;
   }

   /**
    * Only in GAME_ACTIVE. The check runs before the new cell gets 0x100, and the tail cell still
    * holds its body bit, so moving onto the current tail cell also counts as a crash.
    */
   private boolean isHeadBlocked() {
      if (state != GAME_ACTIVE) {
         return false;
      }
      if (((cellFlags[headCol][headRow] & 0x100) <= 0) && ((cellFlags[headCol][headRow] & 0x400) <= 0)) {
         return false;
      }
      return true;
   }

   /**
    * The head sprite is detached and the sound played only when effects are loaded.
    */
   private void rollbackMove(int prevCol, int prevRow) {
      headSprite.detach();
      state = GAME_CRASHED;
      headCol = prevCol;
      headRow = prevRow;
      if (musicMode == false) {
         MenuGameCanvas.playTone(deadSoundId, 1);
      }
   }

   private void retreatHead(int col, int row) {
      // In GAME_CRASHED the head is replayed backwards along the body: each cell's entry bits name
      // the previous cell. When the walk reaches a cell without 0x100, the body has been consumed
      // and the game is over.
      if (((cellFlags[col][row] & 0x100) == 0)) {
         state = GAME_OVER;
         return;
      }
      // updateGame calls this every frame, not every stepDelay frames: a five-cell snake vanishes
      // in five frames, and the sixth call finds no body and sets GAME_OVER.
      if ((col == tailCol) && (row == tailRow)) {
         tailSprite.detach();
      }
      switch (cellFlags[col][row] & 0xf0) {
      case 16:
         headCol = headCol - 1;
         if (headCol < 0) {
            headCol = boardCols - 1;
         }
         break;
      case 32:
         headCol = headCol + 1;
         if (headCol >= boardCols) {
            headCol = 0;
         }
         break;
      case 64:
         headRow = headRow - 1;
         if (headRow < 0) {
            headRow = boardRows - 1;
         }
         break;
      case 128:
         headRow = headRow + 1;
         if (headRow >= boardRows) {
            headRow = 0;
         }
         break;
      }
      // The consumed cell is wiped to 0, including any level bits, and a vanish effect is spawned
      // on it. Type 1 effects end the game in onSpriteRemoved once the state is GAME_OVER.
      cellFlags[col][row] = 0;
      eraseCell(col, row);

      spawnVanishEffect(col, row);
   }

   /**
    * Adds a one-shot vanish animation on screen at the cell, as a type 1 sprite that reports back
    * to this screen.
    */
   private void spawnVanishEffect(int col, int row) {
      int[] coords = cellToScreen(col, row);
      Drawable effect = vanishFrame.copy();
      effect.setCount(1);
      effect.setLoopMode(2);
      Sprite sprite = new Sprite(effect);
      sprite.alignLeft(coords[0]);
      sprite.alignTop(coords[1]);
      sprite.setType((short) 1);
      sprite.listener = this;
      addChild(sprite);
   }

   /**
    * Screen coordinates of a cell's top-left, from boardView's position plus the margin.
    */
   public int[] cellToScreen(int col, int row) {
      pointBuf[0] = (boardView.getLeft() + (col * cellSize)) + boardMarginX;
      pointBuf[1] = (boardView.getTop() + (row * cellSize)) + boardMarginY;
      return pointBuf;
   }

   /**
    * Board-image coordinates of a cell's top-left; with margin 4 and cellSize 6, cell (2,3) gives
    * (16,22).
    */
   public int[] cellToPixel(int col, int row) {
      pointBuf[0] = (col * cellSize) + boardMarginX;
      pointBuf[1] = (row * cellSize) + boardMarginY;
      return pointBuf;
   }

   /**
    * Division truncates toward zero, so points up to cellSize-1 pixels above or left of the board
    * still map to row or column 0.
    */
   public int[] pixelToGrid(int x, int y) {
      pointBuf[0] = (x - boardMarginX) / cellSize;
      pointBuf[1] = (y - boardMarginY) / cellSize;
      return pointBuf;
   }

   /**
    * Moves the head one cell in nextDir, handles walls, crashes and eating, then either moves the
    * tail or grows.
    */
   private void moveSnake() {
      stepCounter = 0;
      int prevHeadCol = headCol, prevHeadRow = headRow;

      // The old head cell gets its exit bit first, so drawBody and moveTail can follow the route.
      cellFlags[headCol][headRow] |= nextDir;// mark in the body at the appropriate cell
      lastDir = nextDir;

      switch (nextDir) {
      case 1:
         headCol = headCol - 1;
         if (headCol < 0) {
            // Without wrapping, the head stays on its cell and its sprite is detached.
            if (wrapWalls) {
               headCol = boardCols - 1;
            } else {
               headCol += 1;
               headSprite.detach();
            }
         }
         // isHeadBlocked is true when the new cell already holds body (0x100) or rock (0x400), so
         // this branch is a collision. The head is put back on its previous cell and the state
         // becomes GAME_CRASHED, which retreatHead then drives.
         if (isHeadBlocked()) {
            rollbackMove(prevHeadCol, prevHeadRow);
            return;
         }
         // The upper nibble records the side the head entered from, so moving left sets 0x20.
         // getHeadFrameIndex maps 0x10→0, 0x20→1, 0x40→3, 0x80→2, and moveHeadSprite and
         // retreatHead read the same mapping. All three must change together.
         cellFlags[headCol][headRow] |= 0x20;
         break;
      case 2:
         headCol = headCol + 1;
         if (headCol == boardCols) {
            if (wrapWalls) {
               headCol = 0;
            } else {
               headCol -= 1;
               headSprite.detach();
            }
         }
         if (isHeadBlocked()) {
            rollbackMove(prevHeadCol, prevHeadRow);
            return;
         }
         cellFlags[headCol][headRow] |= 0x10;
         break;
      case 4:
         headRow = headRow - 1;
         if (headRow < 0) {
            if (wrapWalls) {
               headRow = boardRows - 1;
            } else {
               headRow += 1;
               headSprite.detach();
            }
         }
         if (isHeadBlocked()) {
            rollbackMove(prevHeadCol, prevHeadRow);
            return;
         }
         cellFlags[headCol][headRow] |= 0x80;
         break;
      case 8:
         headRow = headRow + 1;
         if (headRow == boardRows) {
            if (wrapWalls) {
               headRow = 0;
            } else {
               headRow -= 1;
               headSprite.detach();
            }
         }
         if (isHeadBlocked()) {
            rollbackMove(prevHeadCol, prevHeadRow);
            return;
         }
         cellFlags[headCol][headRow] |= 0x40;
         break;
      }
      // The new cell becomes body only after the crash test.
      cellFlags[headCol][headRow] |= 0x100;

      // An eaten cell gets 0x1000, which makes drawBody use the bulged full-body frame until
      // moveTail clears bits 0x11ff at that cell.
      if ((cellFlags[headCol][headRow] & 0x200) > 0) {
         eatFood(headCol, headRow);
         cellFlags[headCol][headRow] |= 0x1000;
      }
      if ((cellFlags[headCol][headRow] & 0x80000) > 0) {
         eatGhost(headCol, headRow);
         cellFlags[headCol][headRow] |= 0x1000;
      }
      // A dot scores 1 times the multiplier, with no popup.
      if ((cellFlags[headCol][headRow] & 0x20000) > 0) {
         cellFlags[headCol][headRow] &= ~0x20000;
         dotCount--;
         addScore(1);
      }
      // A pill is eaten only when no ghost phase is running; otherwise it stays on the board.
      if (!ghostsActive && ((cellFlags[headCol][headRow] & 0x40000) > 0)) {
         eatPill(headCol, headRow);
      }
      // The previous head cell is redrawn as body with its new exit bit.
      drawCell(prevHeadCol, prevHeadRow, false);
      // The ring-closing tests run before moveTail, while the tail is still on the cell the head
      // has reached.
      if (pendingGrowth == 0) {
         // On reaching its own tail cell in GAME_READY or GAME_CLEARING, the menu snake ends the
         // menu. Event 11 or 12 fires after stepDelay*2 ticks and starts a new game.
         if ((state == GAME_READY) && (headCol == tailCol) && (headRow == tailRow)) {
            hideMenuLabels();
            tailSprite.detach();
            boardView.setTimer(stepDelay * 2, (byte) 11);
            state = GAME_EATING;
         } else if ((state == GAME_CLEARING) && (headCol == tailCol) && (headRow == tailRow)) {
            boardView.setTimer(stepDelay * 2, (byte) 12);
            tailSprite.detach();
            state = GAME_EATING;
         }
         moveTail();
      } else {
         // Example: eating a food raises pendingGrowth to 1 during this same step, so the tail
         // waits one move and snakeLength rises by one.
         snakeLength++;
         pendingGrowth--;
      }
   }

   /**
    * Example: stepDelay 3 gives 144 ticks of ghosts, then flashGhosts sets 48 more before
    * revertGhosts.
    */
   private void eatPill(int col, int row) {
      boardView.setTimer(48 * stepDelay, (byte) 16);
      // Stepping on a power pill turns all food into type 13 ghosts (0x80000). Every
      // second piece shows frame 2. Events 16 and then 15 later flash the pieces and turn them
      // back.
      cellFlags[col][row] &= ~0x40000;
      ghostsActive = true;
      ghostScore = 10;
      pillCount--;
      Sprite sprite = this.spriteGroup.getFirstChild();
      int l = 0;
      while (sprite != null) {
         // Timers already set on converted pieces then reach onSpriteAction as type 13, which has
         // no case there.
         if ((sprite.getType() == 8) || (sprite.getType() == 7)) {
            sprite.setType((short) 13);
            sprite.setModel(ghostFrames.copy());
            if ((l % 2) == 1) {
               sprite.getModel().setFrame(2);
            }
            l++;
            int[] pos = (int[]) sprite.userData;
            cellFlags[pos[0]][pos[1]] &= ~0x8000;
            cellFlags[pos[0]][pos[1]] &= ~0x200;
            cellFlags[pos[0]][pos[1]] |= 0x80000;
         }
         sprite = sprite.linked;
      }
   }

   /**
    * Makes each ghost alternate ghost frame 1 with frame 3 of its own food type, which is still
    * kept in its 0x6000 bits.
    */
   private void flashGhosts() {
      boardView.setTimer(16 * stepDelay, (byte) 15);
      Sprite sprite = spriteGroup.getFirstChild();
      while (sprite != null) {
         if (sprite.getType() == 13) {
            int[] cellPos = (int[]) sprite.userData;
            int type = decodeFoodType(cellPos[0], cellPos[1]);
            Drawable frames = new Drawable(ghostFrames.getFrame(1));
            frames.addFrame(mushroomFrames[type].getFrame(3));
            frames.setLoopMode(2);
            sprite.setModel(frames);
         }
         sprite = sprite.linked;
      }

   }

   /**
    * Ends the ghost phase and turns every ghost back into edible type 7 food of its stored type.
    */
   private void revertGhosts() {
      ghostsActive = false;
      Sprite sprite = spriteGroup.getFirstChild();
      while (sprite != null) {
         if (sprite.getType() == 13) {
            int[] cellPos = (int[]) sprite.userData;
            int type = decodeFoodType(cellPos[0], cellPos[1]);
            sprite.setType((short) 7);
            // Turning back makes each piece ordinary edible food again. It expires after
            // (8..43)*stepDelay ticks.
            cellFlags[cellPos[0]][cellPos[1]] &= ~0x80000;
            cellFlags[cellPos[0]][cellPos[1]] |= 0x200;
            Drawable frames = new Drawable(mushroomFrames[type].getFrame(2));
            frames.addFrame(mushroomFrames[type].getFrame(3));
            frames.setLoopMode(2);
            sprite.setModel(frames);
            sprite.setTimer((GameView.randomInt(36) + 8) * stepDelay, (byte) (5 + type));
         }
         sprite = sprite.linked;
      }
   }

   /**
    * Removes the food, grows the snake by one and scores the streak value.
    */
   private void eatFood(int col, int row) {
      if (musicMode == false) {
         MenuGameCanvas.playTone(arpDownSoundId, 1);
      }
      int type = decodeFoodType(col, row);
      removeFood(col, row);
      pendingGrowth++;
      justAte = true;
      // Example with multiplier 3: three type-2 foods in a row score 15, 30 and 45. With
      // multiplier 5 at foodScore 1995, 2000*5 is over 9999, so the value stays at 1995.
      if (type == lastFoodType) {
         foodScore += 5;
         if ((foodScore * scoreMultiplier) > 9999) {
            foodScore = foodScore - 5;
         }
      } else {
         foodScore = 5;
      }
      lastFoodType = type;
      addScore(foodScore);
      updateLabel(canvas.getText("M_SNAKE_FOOD"), foodScore * scoreMultiplier);
      setCounterIcon(canvas.getText("M_SNAKE_FOOD"), this.foodFrames[type]);
      // A replacement of the same type comes after 24*stepDelay ticks; onSpriteAction drops it
      // when six pieces are on the board or play is not active.
      scheduleFood(type, 24 * stepDelay);
   }

   /**
    * Removes the ghost, scores ghostScore and may shorten the tail.
    */
   private void eatGhost(int col, int row) {
      removeFood(col, row);
      if (foodOnBoard == 0) {
         ghostsActive = false;
      }
      // Eating a ghost shortens the tail by one while snakeLength is above 4.
      if (snakeLength > 4) {
         moveTail();
         snakeLength--;
      }
      justAte = true;

      addScore(ghostScore);

      // While ghosts are active, spawnFood postpones this in steps of 8*stepDelay.
      scheduleFood(GameView.randomInt(4), 24 * stepDelay);
      // Ghost values double per ghost in one ghost phase: 10, 20, 40, and so on. eatPill and
      // newGame set the value back to 10.
      ghostScore = ghostScore * 2;
   }

   /**
    * Clears the cell's food bits, removes its sprite and repaints the area.
    */
   private void removeFood(int col, int row) {
      cellFlags[col][row] &= ~0x200;
      cellFlags[col][row] &= ~0x800;
      cellFlags[col][row] &= ~0x6000;// clear food type
      cellFlags[col][row] &= ~0x80000;
      Sprite sprite = getSpriteAt(col, row);
      // Without a sprite, the flags are still cleared but foodOnBoard is left unchanged.
      if (sprite == null) {
         System.out.println("WARNING: live sprite was null!");
         return;
      }
      removeSpriteAt(col, row);
      int[] bounds = sprite.getBounds();
      clipAndRedraw(bounds[0], bounds[1], bounds[2], bounds[3]);
      redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
      foodOnBoard--;
   }

   private void moveTail() {
      // Reads the direction the snake left this tail cell before the 0x11ff clear wipes it. The
      // tail sprite then follows the same path the head took.
      int newTailDir = cellFlags[tailCol][tailRow] & 0xf;// tail's
                                                             // direction
                                                             // flag

      cellFlags[tailCol][tailRow] &= ~0x11ff;
      eraseCell(tailCol, tailRow);
      int[] coords = cellToPixel(tailCol, tailRow);
      // The tail sprite is hidden while the cell is repainted so that redrawRect does not draw the
      // tail back into the erased tail cell.
      tailSprite.hide(); // hide tail sprite to reflect the erasure of the tail

      redrawRect(coords[0], coords[1], tileW, tileH);
      tailSprite.showStatic();
      // set next coordinates (activates following cell)
      switch (newTailDir) {
      case 1:
         tailCol = tailCol - 1;
         if (tailCol < 0) {
            tailCol = boardCols - 1;
         }
         break;
      case 2:
         tailCol = tailCol + 1;
         if (tailCol == boardCols) {
            tailCol = 0;
         }
         break;
      case 4:
         tailRow = tailRow - 1;
         if (tailRow < 0) {
            tailRow = boardRows - 1;
         }
         break;
      case 8:
         tailRow = tailRow + 1;
         if (tailRow == boardRows) {
            tailRow = 0;
         }
         break;
      }
      drawTail();
   }

   /**
    * Schedules a food of type index through an invisible type 5 sprite; its timer delivers command
    * index+1. Several can be pending at once.
    */
   private void scheduleFood(int index, int ticks) {
      Sprite sprite = new Sprite();
      sprite.listener = this;
      sprite.setTimer(ticks, (byte) (1 + index));
      sprite.setType((short) 5);
      addChild(sprite);
   }

   /**
    * Places a growing food of type index on a free cell, starting with a sprout animation.
    */
   private void spawnFood(int index) {
      if (ghostsActive) {
         scheduleFood(index, 8 * stepDelay);
         return;
      }
      int randomCol = GameView.randomInt(boardCols);
      int randomRow = GameView.randomInt(boardRows);
      foodOnBoard++;
      // Scans forward in row order from a random cell, wrapping at the end of the board, until
      // isFreeCell accepts a cell.
      while (!isFreeCell(randomCol, randomRow)) {
         randomCol++;
         if (randomCol == boardCols) {
            randomCol = 0;
            randomRow++;
            if (randomRow == boardRows) {
               randomRow = 0;
            }
         }
      }
      // Example: type 2 sets 0x8800 | 0x4000, which is 0xC800.
      cellFlags[randomCol][randomRow] |= 0x8800 | encodeFoodType(index);
      Drawable frames = mushroomFrames[index].copy();
      frames.setCount(1);
      Drawable secondFrameList = new Drawable(frames.getFrame(2));
      secondFrameList.addFrame(frames.getFrame(3));
      secondFrameList.setLoopMode(2);
      // The chain plays the sprout 5 times, then the mushroom frames once, then loops frames 2 and
      // 3; onSpriteChanged turns type 8 into edible type 7.
      Drawable combinedFrameList = sproutFrame.copy();
      combinedFrameList.setCount(5);
      combinedFrameList.next = frames;
      frames.next = secondFrameList;

      Sprite sprite = new Sprite(combinedFrameList);
      int[] pixelPos = cellToPixel(randomCol, randomRow);
      sprite.pos[0] = pixelPos[0] + (cellSize / 2);
      sprite.pos[1] = pixelPos[1] + (cellSize / 2);
      sprite.userData = new int[] { randomCol, randomRow };
      sprite.setType((short) 8);
      placeSprite(sprite, randomCol, randomRow);
      // After 44*stepDelay ticks, event 5+type fires on this sprite and handles its later frame
      // change.
      sprite.setTimer(44 * stepDelay, (byte) (5 + index));
      sprite.listener = this;
   }

   /**
    * A cell is free without body, food, growing food, rock, floor or pill; dots and hidden bits
    * are allowed. Food is also refused beside food on the left or right, though not above or
    * below.
    */
   private boolean isFreeCell(int col, int row) {
      if (((cellFlags[col][row] & 0x100) <= 0) && ((cellFlags[col][row] & 0x200) <= 0) && ((cellFlags[col][row] & 0x8000) <= 0)
            && ((cellFlags[col][row] & 0x400) <= 0) && ((cellFlags[col][row] & 0x100000) <= 0) && ((cellFlags[col][row] & 0x40000) <= 0)) {
         if (col > 0) {
            if (((cellFlags[col - 1][row] & 0x200) > 0) || ((cellFlags[col - 1][row] & 0x8000) > 0)) {
               return false;
            }
         }
         if (col < boardCols - 1) {
            if (((cellFlags[col + 1][row] & 0x200) > 0) || ((cellFlags[col + 1][row] & 0x8000) > 0)) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Types 0–3 use bits 13–14; type 3 gives 0x6000.
    */
   private int encodeFoodType(int type) {
      return type << 13;
   }

   private int decodeFoodType(int col, int row) {
      return (cellFlags[col][row] & 0x6000) >> 13;
   }

   /**
    * Example with multiplier 4: value 5 adds 20 and shows a popup of 20 at the head; value 1 (a
    * dot) adds 4 with no popup.
    */
   private void addScore(int value) {
      score += value * scoreMultiplier;
      updateLabel(canvas.getText("M_SNAKE_SCORE"), score);
      if (value > 1) {
         int[] pos = cellToScreen(headCol, headRow);
         createScorePopup(pos[0], pos[1], value * scoreMultiplier);
      }
   }

   /**
    * Dispatches sprite removals by type.
    */
   public void onSpriteRemoved(Sprite sprite) {
      switch (sprite.getType()) {
      case 1:
         // Many vanish sprites can end after GAME_OVER, but the first one changes the state to
         // GAME_LOGO, so the screen is built once.
         if (state == GAME_OVER) {
            showGameOverScreen();
         }
         break;
      case 2:
         if (state != GAME_YESNO) {
            endGameOver();
         }
         break;
      // Type 4 shows the game-over screen whatever the state.
      case 4:
         showGameOverScreen();
         break;
      case 7:
         // A type 7 food whose blink animation has ended is removed, and a random type is
         // scheduled to respawn after 24*stepDelay ticks.
         int[] coords = (int[]) sprite.userData;
         removeFood(coords[0], coords[1]);
         scheduleFood(GameView.randomInt(4), 24 * stepDelay);
         break;
      }
   }

   /**
    * A growing type 8 food becomes edible type 7: 0x8000 is swapped for 0x200.
    */
   public void onSpriteChanged(Sprite sprite, Drawable frames) {
      switch (sprite.getType()) {
      case 8:
         sprite.setType((short) 7);
         int[] cellPos = (int[]) sprite.userData;
         cellFlags[cellPos[0]][cellPos[1]] &= ~0x8000;
         cellFlags[cellPos[0]][cellPos[1]] |= 0x200;
         break;
      }
   }

   public boolean isSpriteEnabled(Sprite sprite) {
      return true;
   }

   public boolean isSpriteVisible(Sprite sprite) {
      return true;
   }

   public boolean onSpriteStopped(Sprite sprite, int axis, int edgeMode) {
      return false;
   }

   /**
    * Dispatches timer events by sprite type, then by command.
    */
   public void onSpriteAction(Sprite sprite, int cmd) {
      switch (sprite.getType()) {
      case 5:
         // food scheduled by scheduleFood
         if (((foodOnBoard < 6) && (state == GAME_ACTIVE)) || (state == GAME_MOVETOSTART)) {
            switch (cmd) {
            case 1:
               spawnFood(0);
               break;
            case 2:
               spawnFood(1);
               break;
            case 3:
               spawnFood(2);
               break;
            case 4:
               spawnFood(3);
               break;
            }
         }
         // The carrier is removed whether or not food was spawned, so a refused spawn is lost.
         sprite.listener = null;
         sprite.detach();
         break;
      case 7:
         // Blink-out commands count only during play and the start hint.
         if ((state != GAME_ACTIVE) && (state != GAME_MOVETOSTART)) {
            break;
         }
         switch (cmd) {
         case 5:
         case 6:
         case 7:
         case 8:
            // Commands 5 to 8 carry the food type plus 5, matching the event pushed in spawnFood
            // and revertGhosts.
            int foodType = cmd - 5;
            Drawable frames = new Drawable(mushroomFrames[foodType].getFrame(3));
            for (int i = 2; i >= 0; i--) {
               frames.addFrame(mushroomFrames[foodType].getFrame(i));
            }
            frames.setCount(1);
            frames.setLoopMode(2);
            sprite.setModel(frames);
            break;
         }
         break;
      // Board events: 10 one shrink step, 11 and 12 a new game with reveal, 13 one row-clear step,
      // 14 one reveal step, 15 ghosts back to food, 16 ghost flashing.
      case 10:
         switch (cmd) {
         case 10:
            moveTail();
            snakeLength--;
            // The timer is rearmed while the snake is longer than 4; at 4 the food is cleared.
            if (snakeLength > 4) {
               sprite.setTimer(stepDelay, (byte) 10);
            } else {
               clearFood();
            }
            break;
         case 11:
            newGame();
            startReveal();
            break;
         case 12:
            newGame();
            startReveal();
            break;
         case 13:
            animateRowClear();
            break;
         case 14:
            revealRows();
            break;
         case 15:
            revertGhosts();
            break;
         case 16:
            flashGhosts();
            break;
         }
         break;
      // The command number is not read for this type.
      case 16:
         // The food timer spawns food types round-robin 0→1→2→3→0 every 48*stepDelay ticks while
         // fewer than six foods are on the board.
         if (foodOnBoard < 6) {
            spawnFood(this.nextSpawnIndex);
            this.nextSpawnIndex = (this.nextSpawnIndex + 1) % 4;
         }
         sprite.setTimer(48 * stepDelay, (byte) 9);
         break;
      }
   }

   /**
    * Yes restarts and No leaves to the menu; other presses go to the base screen.
    */
   public boolean onSpritePointer(Sprite sprite, int kind, int x, int y) {
      switch (sprite.getType()) {
      case YES_BUTTON:
         this.restartGame();
         return true;
      case NO_BUTTON:
         // exit to menu screen
         this.exitToMenu();
         return true;
      }
      return super.onSpritePointer(sprite, kind, x, y);
   }

   /**
    * Starts a new game from the try-again dialog. tryAgainGroup must exist, which is only so after
    * showTryAgainDialog.
    */
   private void restartGame() {
      this.setFlag(1024, true);
      MenuGameCanvas.setDefaultFont(gameFont);
      hideMessage();
      if (selectArrows != null) {
         this.selectArrows.detach();
      }
      refreshLayout();
      this.tryAgainGroup.setFlag(64, false);
      this.tryAgainGroup.detach();
      if (gameOverGroup != null) {
         this.gameOverGroup.detach();
      }
      drawWholeBoard();
      // resetStats must come before newGame, since newGame reads nextLevel and levelCounter.
      resetStats();
      // The counter shows the new game's score, not the last one's.
      updateLabel(canvas.getText("M_SNAKE_SCORE"), score);
      newGame();
      startReveal();
      refreshLayout();
      backgroundGroup.paintsLeft = 1;
      canvas.flush();
      focusBoard();
   }

   /**
    * Removes the dialog and marks the canvas for restart.
    */
   private void exitToMenu() {
      this.tryAgainGroup.setFlag(64, false);
      this.tryAgainGroup.detach();
      canvas.markRestart();
   }

   /**
    * nextLevel 2 makes the first game grow by one, and levelCounter 1 loads entry 01 first.
    */
   private void resetStats() {
      nextLevel = 2;
      score = 0;
      levelCounter = 1;
      foodScore = 5;
   }

   /**
    * Stores the difficulty as one int in the record dsnake_dif.
    */
   private void saveDifficulty() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(difficulty);
      byte[] data = bytes.toByteArray();
      out.close();
      MenuGameCanvas.writeRecord("dsnake_dif", data);
   }

   /**
    * Throws when there is no record; initMenu then falls back to difficulty 3.
    */
   private void loadDifficulty() throws Exception {
      DataInputStream data = MenuGameCanvas.openRecord("dsnake_dif");
      difficulty = data.readInt();
      data.close();
      setDifficulty(difficulty);
   }

   /**
    * Loads the screen only when it is not already active.
    */
   public void onStart() {
      if (!isActive()) {
         this.onLoadScreen();
      }
   }

   /**
    * loadResources must come before initMenu, which uses the board, frames and sprites it creates.
    */
   public void onLoadScreen() {
      loadResources();
      resetStats();
      initMenu();
   }

   /**
    * Called after each level change from advanceLevel.
    */
   public void saveProgress() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The write order must match loadGame exactly. Seven ints are written, so the record is
      // 28 bytes.
      out.writeInt(score);
      out.writeInt(levelCounter);
      out.writeInt(stepDelay);
      out.writeInt(scoreMultiplier);
      out.writeInt(foodScore);
      out.writeInt(lastFoodType);
      out.writeInt(nextLevel);
      out.close();
      canvas.saveData(bytes.toByteArray());
   }

   /**
    * Resumes a saved run at its level, skipping the menu; the difficulty itself is not restored,
    * only stepDelay and the multiplier.
    */
   public void loadGame() throws Exception {
      DataInputStream in = canvas.openSaveData();
      score = in.readInt();
      levelCounter = in.readInt();
      stepDelay = in.readInt();
      scoreMultiplier = in.readInt();
      foodScore = in.readInt();
      lastFoodType = in.readInt();
      nextLevel = in.readInt();
      in.close();
      // The HUD counters are registered in loadResources, so they are filled only after it.
      loadResources();

      updateLabel(canvas.getText("M_SNAKE_FOOD"), foodScore * scoreMultiplier);
      // lastFoodType indexes foodFrames, so the stored value must be 0–3.
      setCounterIcon(canvas.getText("M_SNAKE_FOOD"), foodFrames[lastFoodType]);
      updateLabel(canvas.getText("M_SNAKE_SCORE"), score);

      clipAndRedraw(0, 0, boardPixelW + (boardMarginX * 2), boardPixelH + (boardMarginY * 2));

      refreshLayout();
      backgroundGroup.paintsLeft = 1;
      canvas.flush();

      focusBoard();

      newGame();
      startReveal();
   }

   /**
    * Releases the sheet, the board image, the HUD and boardFrame, restores the saved font and
    * clears the sounds.
    */
   public void onDestroy() {
      super.destroyResources();
      spriteSheet.release();
      spriteSheet = null;
      boardImage = null;
      boardGraphics = null;
      releaseHud();
      boardFrame.release();
      if (messageGroup != null) {
         this.messageGroup.detach();
      }

      MenuGameCanvas.setDefaultFont(savedFont);
      GameView.engine.clearSounds();
   }

   /**
    * Pausing restores the saved font, hides the message and stops the sounds; resuming puts the
    * game font back and repaints.
    */
   public void setPaused(boolean paused) {
      if (paused) {
         MenuGameCanvas.setDefaultFont(savedFont);
         // While paused the background group gets a visibility value other than 1, and resuming
         // sets it back to 1.
         backgroundGroup.paintsLeft = 804001;
         refreshLayout();
         if (messageGroup != null) {
            messageGroup.hide();
         }
         GameView.engine.clearSounds();
         // Cleared so that playMusic starts the track again on resume.
         musicStarted = false;
      } else {
         refreshLayout();
         MenuGameCanvas.setDefaultFont(gameFont);
         backgroundGroup.paintsLeft = 1;
         if (messageGroup != null) {
            messageGroup.showStatic();
         }
         if (menuGroup != null) {
            menuGroup.showStatic();
            menuGroup.paintsLeft = 1;
         }
         canvas.flush();
         // In the options menu only the area around the menu path is repainted on resume;
         // otherwise the board is.
         if (state == GAME_OPTIONS) {
            focusMenuPath();
         } else {
            focusBoard();
         }
         playMusic();
      }
   }

   /**
    * Called once per frame: steps or retreats the snake, repositions the head and redraws each
    * board sprite's cell.
    */
   public boolean updateGame() {
      // justAte lasts only for the frame in which food was eaten, long enough for moveHeadSprite
      // to pick the eating head.
      justAte = false;
      switch (state) {
      case 23010806:
         return true;
      case GAME_CRASHED:
         retreatHead(headCol, headRow);
         break;
      case GAME_OPTIONS:
         // The corners steer the snake clockwise: top-left goes right, top-right down,
         // bottom-right left and bottom-left up.
         if (headCol == startCol && headRow == startRow) {
            nextDir = 2;
         } else if (headCol == endCol && headRow == startRow) {
            nextDir = 8;
         } else if (headCol == startCol && headRow == bottomRow) {
            nextDir = 4;
         } else if (headCol == endCol && headRow == bottomRow) {
            nextDir = 1;
         }
         // fall through: the menu snake keeps moving
      case GAME_ACTIVE:
      case GAME_READY:
      case GAME_CLEARING:
         stepCounter++;
         // The snake moves once every stepDelay frames. A smaller stepDelay is faster, and
         // moveSnake sets stepCounter back to 0.
         if (stepCounter == stepDelay) {
            moveSnake();
         }
         break;
      }
      // The head is repositioned and animated every frame, not only on moves.
      moveHeadSprite();
      headSprite.zOrder = headRow * 2;
      spriteGroup.sortChildren();
      byte phase = (byte) canvas.getFrames();
      Sprite sprite = spriteGroup.getFirstChild();
      Sprite nextSprite;
      while (sprite != null) {
         nextSprite = sprite.linked;
         if (sprite == headSprite) {
            drawSnakeHead();
         } else {
            sprite.advanceStep(phase);
            int[] cellPos = (int[]) sprite.userData;
            // clipped true makes drawCell repaint the background under the sprite and its
            // neighbours.
            drawCell(cellPos[0], cellPos[1], true);
         }
         sprite = nextSprite;
      }
      // The level ends once all targets and power pills are consumed, and either no food is
      // left or no ghost phase is active.
      if ((state == GAME_ACTIVE) && (dotCount == 0) && (pillCount == 0) && ((foodOnBoard == 0) || (!ghostsActive))) {
         onLevelCleared();
      }
      return true;

   }

   /**
    * Routes keys by state; only in GAME_ACTIVE and GAME_MOVETOSTART do they reach the steering
    * switch at the end.
    */
   public void onKey(int deviceKeyCode) {
      int gameAction = canvas.getGameAction(deviceKeyCode);
      switch (state) {
      case GAME_ACTIVE:
         break;
      case GAME_OPTIONS:
         switch (gameAction) {
         case Canvas.RIGHT:
            difficulty++;
            if (difficulty > 5) {
               difficulty = 1;
            }
            setDifficulty(difficulty);
            // stepCounter is reset because updateGame tests ==: with stepCounter 3 and a new
            // stepDelay of 1, the count would run past 1 and never match.
            stepCounter = 0;
            MenuGameCanvas.playTone(navSoundId, 1);
            return;
         case Canvas.LEFT:
            difficulty = difficulty - 1;
            if (difficulty == 0) {
               difficulty = 5;
            }
            setDifficulty(difficulty);
            stepCounter = 0;
            MenuGameCanvas.playTone(navSoundId, 1);
            return;
         case Canvas.FIRE:
         // FIRE or game action 15 confirms the difficulty.
         case 15:
            focusBoard();
            hideMessage();
            selectArrows.detach();
            difficultySprite.startBlinking(1);
            scoreLabelSprite.startBlinking(1);
            // The labels stand on the board, which frames repaint from here on: the group paints
            // on while they blink, not only once.
            menuGroup.paintsLeft = 804001;
            // In GAME_READY nothing steers, so the snake leaves the rectangle in a straight line;
            // at the wall moveSnake holds the head while the tail catches up, and then fires event
            // 11.
            state = GAME_READY;
            MenuGameCanvas.playTone(selectSoundId, 1);
            try {
               saveDifficulty();
            } catch (Exception err) {
               err.printStackTrace();
            }
            return;
         }
         return;
      case GAME_MOVETOSTART:
         switch (gameAction) {
         // One key both starts the round and, through the steering switch below, sets the first
         // direction.
         case Canvas.LEFT:
         case Canvas.RIGHT:
         case Canvas.DOWN:
            hideArrows();
            beginRound();
            break;
         default:
            return;
         }
         break;
      case GAME_YESNO:
         // Game action 15 leaves to the menu, and 17 restarts.
         if (gameAction == 15) {
            exitToMenu();
         } else if (gameAction == 17) {
            restartGame();
         }
         return;
      case GAME_LOGO:
         if (gameOverGroup != null) {
            gameOverGroup.listener = null;
         }
         // Subject to endGameOver's 200 ms guard.
         endGameOver();
         return;
      default:
         return;
      }
      // A reversal is refused by comparing with lastDir, the last move made. Example: moving
      // right, UP sets nextDir 4, and a quick LEFT before the next step is still refused.
      switch (gameAction) {
      case Canvas.UP:
         if (lastDir != 8) {
            nextDir = 4;
         }
         break;
      case Canvas.RIGHT:
         if (lastDir != 1) {
            nextDir = 2;
         }
         break;
      case Canvas.DOWN:
         if (lastDir != 4) {
            nextDir = 8;
         }
         break;
      case Canvas.LEFT:
         if (lastDir != 2) {
            nextDir = 1;
         }
         break;
      }

   }

   /**
    * Painter for the background group: fills the view below the top 12 pixels and returns true.
    */
   public boolean paint(Graphics graphics, int xOffset, int yOffset) {
      graphics.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
      // The top 12 pixels are left unpainted. Below them, every second line is drawn in stripeColor
      // over backgroundColor.
      graphics.fillRect(0, 12, GameView.viewWidth, GameView.screenHeight - 12);
      // The lines fall on y 13, 15, 17 and so on.
      for (int y = 12; y < GameView.screenHeight; y += 2) {
         graphics.setColor(stripeColor[0], stripeColor[1], stripeColor[2]);
         graphics.drawLine(0, y + 1, GameView.viewWidth, y + 1);
      }
      return true;
   }

   /**
    * Leaving is refused while the try-again dialog is up.
    */
   public boolean canLeave() {
      if (state == GAME_YESNO) {
         return false;
      }
      return super.canLeave();
   }

   /**
    * musicMode decides between the music track and the effect tones; navigation and select are
    * loaded in both modes.
    */
   public void loadSounds() {
      if (musicMode) {
         deluxeSoundId = canvas.loadSound("deluxe");
      } else {
         arpDownSoundId = canvas.loadSound("arp_down");
         introSoundId = canvas.loadSound("r_intro");
         deadSoundId = canvas.loadSound("r_dead");
      }
      navSoundId = canvas.loadSound("ui_nav");
      selectSoundId = canvas.loadSound("ui_sel");
   }

   public int getScore() {
      return score;
   }

   /**
    * Starts the looping track once; it is skipped in the dialog, the options menu and one other
    * state value.
    */
   public void playMusic() {
      if (this.musicStarted) {
         return;
      }

      if (this.state == 23010805 || this.state == GAME_YESNO || this.state == GAME_OPTIONS) {
         return;
      }

      MenuGameCanvas.playTone(deluxeSoundId, 0);
      this.musicStarted = true;
   }

   /**
    * Returns true only in GAME_OPTIONS. In GAME_LOGO it skips the rest of the game-over screen and
    * opens the dialog; otherwise it opens the pause menu.
    */
   public boolean onBackPressed() {
      if (this.state == GAME_OPTIONS) {
         return true;
      }
      if (this.state == GAME_LOGO) {
         if (gameOverGroup != null) {
            this.gameOverGroup.listener = null;
            this.gameOverGroup.detach();
         }
         MenuGameCanvas.setDefaultFont(gameFont);
         showTryAgainDialog();
         return false;
      }
      MenuGameCanvas.setDefaultFont(gameFont);
      showPauseMenu();
      return false;
   }

}
