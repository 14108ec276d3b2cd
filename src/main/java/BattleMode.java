/*
 * Runs a snake game on a 19 by 19 grid. It starts with a difficulty menu, where the snake circles
 * the choice box. It then plays levels loaded from text maps: the player's snake eats food while
 * eggs hatch at spawn points into enemy snakes, and a level ends once no spawn point or enemy
 * remains. All board state lives in cellFlags, one bit-packed int per cell holding the snake's
 * entry and exit sides, walls, food, eggs and spawn points; each enemy GridMover is handed the
 * same array. Drawing goes into an off-screen board image, repainted cell by cell over a tiled
 * background, while animated sprites on the board are repainted every frame by updateGame. Control
 * runs through the state field and through timer and animation callbacks keyed by sprite type,
 * which chain the menu, wipe, reveal, intro ring, play, death, retry and game-over steps, and
 * progress is saved at each level change and replayed by loadGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMode extends BaseScreen implements GameCallback {
   /**
    * Loaded in initResources and made the default font while this screen runs; savedFont keeps the
    * previous default so exit, pause and destroy can put it back.
    */
   private Font2 gameFont;
   private Font2 savedFont;
   /**
    * When false, loadImages gives the footer an empty Drawable instead of loading the footer
    * picture.
    */
   public static boolean useFooterImage = false;
   /**
    * Read by isBlocked: when the player's head moves onto an enemy head, that enemy dies, and with
    * this set the player's move goes through instead of killing it.
    */
   public static boolean passOnHit = true;
   public static boolean showFrames = true;
   /**
    * Handles returned by loadSounds, -1 until loaded; which ones are loaded depends on musicMode.
    */
   public static int navSoundId = -1;
   public static int selectSoundId = -1;
   public static int battleSoundId = -1;
   public static int arpDownSoundId = -1;
   public static int introSoundId = -1;
   public static int deadSoundId = -1;
   /**
    * With musicMode on, loadSounds loads the battle track and the menu sounds only, and the intro,
    * eating and death tones are not played.
    */
   public static boolean musicMode = true;
   /**
    * Stops playMusic from starting the track twice; setPaused clears it so the track restarts on
    * resume.
    */
   private boolean musicStarted = false;
   /**
    * Holds points already multiplied: addToScore adds points × scoreMultiplier.
    */
   public int score;
   /**
    * RGB triples; initResources makes paletteLight and paletteMid the HUD highlight and panel
    * colours.
    */
   public static final int[] paletteLight = {183, 211, 168};
   public static final int[] paletteMid = {170, 204, 153};
   public static final int[] paletteDark = {127, 153, 114};
   public static final int[] paletteCyan = {60, 255, 217};
   public static final int[] paletteShadow = {20, 40, 0};
   /**
    * ringColor is the brightest shade used by the rings and the board frame; ringShade is
    * subtracted from it once per step to darken it.
    */
   public static final int[] ringColor = {255, 197, 255};
   public static final int[] ringShade = {20, 40, 0};
   public static final int[] borderColor = {63, 0, 117};
   /**
    * Five shades filled in initResources; paint walks through them, starting at an index taken
    * from the frame count, to colour the wipe and reveal edges.
    */
   public static final int[][] colorCycle = new int[5][3];
   /**
    * Source rectangles inside the sprite sheet, all set in the static block from the cell size: X
    * and Y give the top-left pixel of the first frame, W and H the size of one frame.
    */
   public static int bodyTileX;
   public static int bodyTileY;
   public static int bodyTileW;
   public static int bodyTileH;
   public static int fullBodyTileX;
   public static int fullBodyTileY;
   public static int fullBodyTileW;
   public static int fullBodyTileH;
   public static int tailTileX;
   public static int tailTileY;
   public static int tailTileW;
   public static int tailTileH;
   public static int tailFrameCount;
   public static int headTileX;
   public static int headTileY;
   public static int headTileW;
   public static int headTileH;
   public static int headFrameCount;
   public static int eatingHeadTileX;
   public static int eatingHeadTileY;
   public static int eatingHeadTileW;
   public static int eatingHeadTileH;
   public static int altBodyTileX;
   public static int altBodyTileY;
   public static int altBodyTileW;
   public static int altBodyTileH;
   public static int altFullBodyTileX;
   public static int altFullBodyTileY;
   public static int altFullBodyTileW;
   public static int altFullBodyTileH;
   public static int altTailTileX;
   public static int altTailTileY;
   public static int altTailTileW;
   public static int altTailTileH;
   public static int altHeadTileX;
   public static int altHeadTileY;
   public static int altHeadTileW;
   public static int altHeadTileH;
   public static int altEatingHeadTileX;
   public static int altEatingHeadTileY;
   public static int altEatingHeadTileW;
   public static int altEatingHeadTileH;
   public static int hatchTileX;
   public static int hatchTileY;
   public static int hatchTileW;
   public static int hatchTileH;
   public static int burstTileX;
   public static int burstTileY;
   public static int burstTileW;
   public static int burstTileH;
   public static int altBurstTileX;
   public static int altBurstTileY;
   public static int altBurstTileW;
   public static int altBurstTileH;
   public static int wallTileX;
   public static int wallTileY;
   public static int wallTileW;
   public static int wallTileH;
   public static int spawnPointTileX;
   public static int spawnPointTileY;
   public static int spawnPointTileW;
   public static int spawnPointTileH;
   public static int iconTileX;
   public static int iconTileY;
   public static int iconTileW;
   public static int iconTileH;
   public static int arrowTileX;
   public static int arrowTileY;
   public static int arrowTileW;
   public static int arrowTileH;
   public static int foodTileX;
   public static int foodTileY;
   public static int foodTileW;
   public static int foodTileH;
   public static int foodSpawnTileX;
   public static int foodSpawnTileY;
   public static int foodSpawnTileW;
   public static int foodSpawnTileH;
   public static int backgroundTileX;
   public static int backgroundTileY;
   public static int backgroundTileW;
   public static int backgroundTileH;
   public static int decorATileX;
   public static int decorATileY;
   public static int decorATileW;
   public static int decorATileH;
   public static int decorCTileX;
   public static int decorCTileY;
   public static int decorCTileW;
   public static int decorCTileH;
   public static int effectTileX;
   public static int effectTileY;
   public static int effectTileW;
   public static int effectTileH;
   public static int blinkTileX;
   public static int blinkTileY;
   public static int blinkTileW;
   public static int blinkTileH;
   public static int decorBTileX;
   public static int decorBTileY;
   public static int decorBTileW;
   public static int decorBTileH;
   public static int digitTileX;
   public static int digitTileY;
   public static int digitTileW;
   public static int digitTileH;
   public static int largeTileW;
   public static int largeTileH;
   /**
    * The board is cols × rows cells of cellSize pixels; cellFlags and cellSprites are indexed
    * [x][y], column first.
    */
   public static int rows;
   public static int cols;
   public static int cellSize;
   /**
    * Size of the off-screen board image, e.g. 19 × 6 = 114 pixels each way with 6-pixel cells.
    */
   private static int boardPixelW;
   private static int boardPixelH;
   /**
    * Raises the title above the header band in showText and becomes the HUD's bandInset in
    * initResources.
    */
   private static int headerInset;
   private static int counterSpacing;
   /**
    * Corners of the rectangle the menu snake loops around; with 19 columns these are columns 7 and
    * 11, rows 4 and 10.
    */
   private static int menuLeftCol;
   private static int menuRightCol;
   private static int menuTopRow;
   private static int menuBottomRow;
   /**
    * Screen rows for the difficulty label, the score-multiplier label and the menu arrows.
    */
   private static int difficultyY;
   private static int multiplierY;
   private static int arrowY;
   /**
    * Number of frame rings drawn around the board, equal to the space on each side but at most 4;
    * footerGap reuses it as the gap between board and footer.
    */
   private static final int sideMargin;
   private static final int footerGap;
   /**
    * Top of the board sprite on screen.
    */
   private static int boardY;
   /**
    * Screen rectangle around the menu that repaintMenu limits repaints to; set in initResources
    * once the board sprite exists.
    */
   private static int menuBoxX;
   private static int menuBoxY;
   private static int menuBoxW;
   private static int menuBoxH;
   /**
    * Loaded only while null, so a new game reuses it; onDestroy releases it.
    */
   private SpriteSheet spriteSheet;
   /**
    * Every cell is drawn into this image through boardGraphics; boardDrawable shows the same image
    * on screen through boardSprite.
    */
   private Image boardImage;
   private Graphics boardGraphics;
   /**
    * Six frames each, indexed by getBodyFrame; the fullBody set is used for cells flagged 0x1000,
    * where food was swallowed.
    */
   private Drawable[] bodySprites;
   private Drawable[] fullBodySprites;
   private Drawable[] tailSprites;
   /**
    * Four entries each, indexed by getEntryDirIndex for heads and getExitDirIndex for tails.
    */
   private Drawable[] headSprites;
   private Drawable[] eatingHeadSprites;
   /**
    * Same shapes as the player's sets, cut from the alternate rows of the sheet.
    */
   public Drawable[] altBodySprites;
   public Drawable[] altFullBodySprites;
   public Drawable[] altTailSprites;
   public Drawable[] altHeadSprites;
   public Drawable[] altEatingHeadSprites;
   private Drawable boardDrawable;
   private Drawable burstDrawable;
   private Drawable altBurstDrawable;
   private Drawable smallIcon0;
   private Drawable smallIcon1;
   private Drawable smallIcon2;
   private Drawable smallIcon3;
   private Drawable arrowLeft;
   private Drawable arrowRight;
   private Drawable arrowUp;
   private Drawable arrowDown;
   private Drawable blinkDrawable;
   private Drawable wallTiles;
   private Drawable backgroundTile;
   private Drawable decorATile;
   private Drawable decorCTile;
   private Drawable effectDrawable;
   private Drawable decorBTile;
   private Drawable digitsDrawable;
   private Drawable foodDrawable;
   private Drawable foodSpawnDrawable;
   private Drawable hatchDrawable;
   private Drawable spawnPointTile;
   private Drawable footerImage;
   private Drawable livesIcon;
   private LabelSprite difficultyLabel;
   private LabelSprite multiplierLabel;
   private Sprite boardSprite;
   /**
    * One sprite serves every player snake cell: drawSnakeCell swaps its model and paints it
    * straight into the board image.
    */
   private Sprite snakeSprite;
   private Sprite headSprite;
   private Sprite tailSprite;
   /**
    * The animated sprite standing in each cell, or null; placeSprite and removeLiveSprite keep
    * this grid, liveSprites, liveSpriteGroup and the 0x800 cell flag in step.
    */
   private Sprite[][] cellSprites;
   private Vector liveSprites;
   private ChildGroup arrowGroup;
   private ChildGroup frameGroup;
   private ChildGroup difficultyGroup;
   private Sprite footerSprite;
   private Sprite wallSprite;
   private ChildGroup titleGroup;
   private Sprite difficultySprite;
   private Sprite multiplierSprite;
   /**
    * Per-level timers recreated by initLevel; their types 16 and 21 pick the food and egg handlers
    * in onSpriteAction, each of which re-arms its timer.
    */
   private Sprite foodTimer;
   private Sprite backgroundSprite;
   private Sprite decorSpriteA;
   private Sprite decorSpriteC;
   private Sprite spawnPointSprite;
   private Sprite decorSpriteB;
   private Sprite hatchTimer;
   private ChildGroup liveSpriteGroup;
   /**
    * Eight letters lit one after another by the ring chain from highlightNextLetter; letterIndex
    * is the next one to light.
    */
   private Sprite[] letterSprites;
   private ChildGroup retryGroup;
   private int letterIndex;
   /**
    * Ends of the player's snake. During the death animation removeSegment moves headX and headY
    * back along the body toward the tail.
    */
   public int tailX;
   public int tailY;
   public int headX;
   public int headY;
   /**
    * Frames since the last step; stepSnake runs when it equals stepDelay.
    */
   private int moveCounter;
   /**
    * Difficulty 1 to 5; stepDelay is the number of frames per step; lives below zero mean game
    * over; retrying is read once by initLevel.
    */
   private int difficultyLevel;
   private int stepDelay;
   private int lives;
   private boolean retrying;
   public int scoreMultiplier;
   /**
    * One of 1, 2, 4 or 8 for left, right, up or down, the same values as the exit bits of
    * cellFlags, so stepSnake ORs it straight into the head cell; -1 until the first key of a
    * level.
    */
   private int direction;
   /**
    * Direction of the last step actually taken; onKey refuses the opposite of this, not of
    * direction, so two quick keys within one step cannot reverse the snake.
    */
   private int lastDirection;
   /**
    * Steps left in which the head advances but the tail stays, so the snake grows one cell per
    * step.
    */
   private int growCount;
   // Per-cell bit flags: low nibble is the exit direction, the next nibble the entry side, higher bits the cell contents.
   private int[][] cellFlags;
   /**
    * True during levels, where leaving an edge re-enters at the opposite one; false on the menu,
    * where the head is clamped at the edge and hidden.
    */
   private boolean wrapAround;
   /**
    * Set when food is eaten and cleared at the start of every updateGame, so only that frame's
    * draws use the eating head.
    */
   private boolean eating = false;
   /**
    * Points per food before the multiplier, raised by 5 with each meal; bonusValue doubles with
    * each bonus.
    */
   private int foodValue;
   private int bonusValue;
   /**
    * Food kind 0 to 3 that the food timer spawns next.
    */
   private int nextFoodKind = 0;
   /**
    * Foods on the board, appearing ones included; the spawners stop at six.
    */
   private int foodCount;
   /**
    * Cells in the player's snake; removeSegment counts it down to zero in the death animation and
    * the level-end shrink stops at 4.
    */
   private int snakeLength;
   /**
    * Pixels the wipe or reveal edge has advanced, 2 per tick; onDestroy sets -1 so paint draws
    * nothing.
    */
   private int transitionStep;
   private int freeCellCount;
   /**
    * A level starts with growCount = startGrowth − 1; advanceLevelSettings raises it by one per
    * level.
    */
   private int startGrowth;
   private boolean bonusActive;
   private int specialCount;
   private int level;
   /**
    * Set from the 'S' in the level map; the head starts here.
    */
   private int startX;
   private int startY;
   private boolean headVisible;
   private boolean bodyVisible;
   /**
    * The level ends when both reach zero; spawnPointCount follows the size of spawnPoints.
    */
   private int enemyCount;
   private int spawnPointCount;
   /**
    * On a retry, initLevel drops this many spawn points from the reloaded level; any other level
    * start resets it to 0.
    */
   public int deadEnemyCount;
   public Vector enemySnakes;
   public Vector deadEnemies;
   public Vector spawnPoints;
   public Vector foodCells;
   /**
    * Per-level enemy settings handed to each new GridMover in addEnemy and stepped in
    * advanceLevelSettings; hatchDelay is the frame interval of the egg timer.
    */
   private int enemyRelaxInterval;
   private int enemyLength;
   private int hatchDelay;
   private int enemyStepDelay;
   /**
    * Scratch rectangle for clip setting, kept as a field so drawing does not allocate.
    */
   private int[] clipBuf = new int[4];
   /**
    * Shared result of cellToScreen and cellToPixel: each call overwrites it, so a caller must read
    * or copy both values before calling either again.
    */
   public int[] pointBuf = new int[2];

   static {
      // The selector is the constant 8, so only this first case runs; the other cases lay out the
      // same sheet for 9, 12 and 18 pixel cells. Each rectangle is derived from the one before:
      // with 6-pixel cells, body frames sit in row 0, full-body frames in row 6, and tails from
      // row 12.
      switch(8) {
      case 8:
         rows = 19;
         cols = 19;
         cellSize = 6;
         // 19 cells × 6 pixels gives a 114 × 114 board image.
         boardPixelW = cols * cellSize;
         boardPixelH = rows * cellSize;
         headerInset = 0;
         counterSpacing = 8;
         difficultyY = 102;
         multiplierY = 114;
         arrowY = 45;
         // 19 / 2 − 2 = 7 and 19 / 2 + 2 = 11, so the menu loop is 5 columns wide and spans rows 4
         // to 10.
         menuLeftCol = cols / 2 - 2;
         menuRightCol = cols / 2 + 2;
         menuTopRow = 4;
         menuBottomRow = 10;
         boardY = 4;
         bodyTileX = 0;
         bodyTileY = 0;
         bodyTileW = 6;
         bodyTileH = 6;
         fullBodyTileX = bodyTileX;
         fullBodyTileY = bodyTileY + bodyTileH;
         fullBodyTileW = bodyTileW;
         fullBodyTileH = bodyTileH;
         tailTileX = bodyTileX;
         tailTileY = fullBodyTileY + fullBodyTileH;
         tailTileW = bodyTileW;
         tailTileH = bodyTileH;
         tailFrameCount = 2;
         // 0 + 6 × 4 = 24: the four tail directions fill x 0 to 23, so the heads start just after
         // them on the same rows.
         headTileX = bodyTileX + tailTileW * 4;
         headTileY = tailTileY;
         headTileW = bodyTileW;
         headTileH = bodyTileH;
         headFrameCount = 2;
         eatingHeadTileX = bodyTileX;
         // 12 + 6 × 2 = 24: tails and heads take two rows, so eating heads start at row 24 with
         // the food frames four tiles to the right at x 24.
         eatingHeadTileY = tailTileY + tailTileH * 2;
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         foodTileX = eatingHeadTileX + eatingHeadTileW * 4;
         foodTileY = eatingHeadTileY;
         foodTileW = bodyTileW;
         foodTileH = bodyTileH;
         altBodyTileX = bodyTileX;
         // The alternate set repeats the layout below: alternate body at 30, full body 36, tails
         // 42 and eating heads 54.
         altBodyTileY = eatingHeadTileY + bodyTileH;
         altBodyTileW = bodyTileW;
         altBodyTileH = bodyTileH;
         altFullBodyTileX = bodyTileX;
         altFullBodyTileY = altBodyTileY + altBodyTileH;
         altFullBodyTileW = altBodyTileW;
         altFullBodyTileH = altBodyTileH;
         altTailTileX = altBodyTileX;
         altTailTileY = altFullBodyTileY + altFullBodyTileH;
         altTailTileW = altBodyTileW;
         altTailTileH = altBodyTileH;
         altHeadTileX = altBodyTileX + altTailTileW * 4;
         altHeadTileY = altTailTileY;
         altHeadTileW = altBodyTileW;
         altHeadTileH = altBodyTileH;
         altEatingHeadTileX = altBodyTileX;
         altEatingHeadTileY = altTailTileY + altTailTileH * 2;
         altEatingHeadTileW = altHeadTileW;
         altEatingHeadTileH = altHeadTileH;
         // x = 54, nine tiles in, on the alternate eating-head row.
         spawnPointTileX = bodyTileX + bodyTileW * 9;
         spawnPointTileY = altEatingHeadTileY;
         spawnPointTileW = bodyTileW;
         spawnPointTileH = bodyTileH;
         hatchTileX = bodyTileW * 6;
         hatchTileY = altBodyTileY;
         hatchTileW = bodyTileW;
         hatchTileH = bodyTileH;
         foodSpawnTileX = altEatingHeadTileX + eatingHeadTileW * 4;
         foodSpawnTileY = altEatingHeadTileY;
         foodSpawnTileW = altBodyTileW;
         foodSpawnTileH = altBodyTileH;
         // x = 36 on row 0; the arrows reuse this spot, left and right side by side with up and
         // down one row lower.
         blinkTileX = bodyTileW * 6;
         blinkTileY = 0;
         blinkTileW = bodyTileW;
         blinkTileH = bodyTileH;
         // 24 + 6 × 4 = 48: the sixteen wall frames start after the four food frames.
         wallTileX = foodTileX + foodTileW * 4;
         wallTileY = foodTileY;
         wallTileW = bodyTileW;
         wallTileH = bodyTileH;
         burstTileX = 0;
         // 54 + 6 = 60, just below the alternate eating heads; the height is set from the width,
         // so burst frames are square.
         burstTileY = altEatingHeadTileY + altEatingHeadTileH;
         burstTileW = bodyTileW;
         burstTileH = bodyTileW;
         // 0 + 6 × 5 = 30: the alternate burst frames follow the five normal ones.
         altBurstTileX = burstTileX + burstTileW * 5;
         altBurstTileY = altEatingHeadTileY + altEatingHeadTileH;
         altBurstTileW = bodyTileW;
         altBurstTileH = bodyTileW;
         // An 18 × 18 tile, three cells square, which redrawRect repeats across the board.
         backgroundTileX = bodyTileW * 8;
         backgroundTileY = fullBodyTileY;
         backgroundTileW = 18;
         backgroundTileH = 18;
         decorATileX = tailTileW * 4;
         decorATileY = tailTileY;
         decorATileW = cellSize;
         decorATileH = cellSize;
         decorCTileX = decorATileX + decorATileW;
         decorCTileY = decorATileY;
         decorCTileW = bodyTileW;
         decorCTileH = bodyTileH;
         effectTileX = wallTileX + wallTileW * 2;
         effectTileY = wallTileY;
         effectTileW = foodTileW;
         effectTileH = foodTileH;
         decorBTileX = tailTileW * 4;
         decorBTileY = tailTileY + tailTileH;
         decorBTileW = bodyTileW;
         decorBTileH = bodyTileH;
         // Icons and digits both start at row 66, under the bursts.
         iconTileX = 0;
         iconTileY = burstTileY + burstTileH;
         iconTileW = 9;
         iconTileH = 9;
         arrowTileX = blinkTileX;
         arrowTileY = blinkTileY;
         arrowTileW = bodyTileW;
         arrowTileH = bodyTileH;
         digitTileX = 0;
         digitTileY = burstTileY + burstTileH;
         digitTileW = 6;
         digitTileH = 7;
         largeTileW = 12;
         largeTileH = 12;
         break;
      case 12:
         rows = 19;
         cols = 19;
         cellSize = 9;
         boardPixelW = cols * cellSize;
         boardPixelH = rows * cellSize;
         headerInset = 0;
         counterSpacing = 12;
         difficultyY = 141;
         multiplierY = 160;
         arrowY = 70;
         menuLeftCol = cols / 2 - 2;
         menuRightCol = cols / 2 + 2;
         menuTopRow = 4;
         menuBottomRow = 10;
         boardY = 6;
         bodyTileX = 0;
         bodyTileY = 0;
         bodyTileW = 9;
         bodyTileH = 9;
         fullBodyTileX = bodyTileX;
         fullBodyTileY = bodyTileY + bodyTileH;
         fullBodyTileW = bodyTileW;
         fullBodyTileH = bodyTileH;
         tailTileX = bodyTileX;
         tailTileY = fullBodyTileY + fullBodyTileH;
         tailTileW = bodyTileW;
         tailTileH = bodyTileH;
         tailFrameCount = 2;
         headTileX = bodyTileX + tailTileW * 4;
         headTileY = tailTileY;
         headTileW = bodyTileW;
         headTileH = bodyTileH;
         headFrameCount = 2;
         eatingHeadTileX = bodyTileX;
         eatingHeadTileY = tailTileY + tailTileH * 2;
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         foodTileX = eatingHeadTileX + eatingHeadTileW * 4;
         foodTileY = eatingHeadTileY;
         foodTileW = bodyTileW;
         foodTileH = bodyTileH;
         altBodyTileX = bodyTileX;
         altBodyTileY = eatingHeadTileY + bodyTileH;
         altBodyTileW = bodyTileW;
         altBodyTileH = bodyTileH;
         altFullBodyTileX = bodyTileX;
         altFullBodyTileY = altBodyTileY + altBodyTileH;
         altFullBodyTileW = altBodyTileW;
         altFullBodyTileH = altBodyTileH;
         altTailTileX = altBodyTileX;
         altTailTileY = altFullBodyTileY + altFullBodyTileH;
         altTailTileW = altBodyTileW;
         altTailTileH = altBodyTileH;
         altHeadTileX = altBodyTileX + altTailTileW * 4;
         altHeadTileY = altTailTileY;
         altHeadTileW = altBodyTileW;
         altHeadTileH = altBodyTileH;
         altEatingHeadTileX = altBodyTileX;
         altEatingHeadTileY = altTailTileY + altTailTileH * 2;
         altEatingHeadTileW = altHeadTileW;
         altEatingHeadTileH = altHeadTileH;
         spawnPointTileX = bodyTileX + bodyTileW * 9;
         spawnPointTileY = altEatingHeadTileY;
         spawnPointTileW = bodyTileW;
         spawnPointTileH = bodyTileH;
         hatchTileX = bodyTileW * 6;
         hatchTileY = altBodyTileY;
         hatchTileW = bodyTileW;
         hatchTileH = bodyTileH;
         foodSpawnTileX = altEatingHeadTileX + eatingHeadTileW * 4;
         foodSpawnTileY = altEatingHeadTileY;
         foodSpawnTileW = altBodyTileW;
         foodSpawnTileH = altBodyTileH;
         blinkTileX = bodyTileW * 6;
         blinkTileY = 0;
         blinkTileW = bodyTileW;
         blinkTileH = bodyTileH;
         wallTileX = foodTileX + foodTileW * 4;
         wallTileY = foodTileY;
         wallTileW = bodyTileW;
         wallTileH = bodyTileH;
         burstTileX = 0;
         burstTileY = altEatingHeadTileY + altEatingHeadTileH;
         burstTileW = bodyTileW;
         burstTileH = bodyTileW;
         altBurstTileX = burstTileX + burstTileW * 5;
         altBurstTileY = altEatingHeadTileY + altEatingHeadTileH;
         altBurstTileW = bodyTileW;
         altBurstTileH = bodyTileW;
         backgroundTileX = bodyTileW * 8;
         backgroundTileY = fullBodyTileY;
         backgroundTileW = 27;
         backgroundTileH = 27;
         decorATileX = tailTileW * 4;
         decorATileY = tailTileY;
         decorATileW = cellSize;
         decorATileH = cellSize;
         decorCTileX = decorATileX + decorATileW;
         decorCTileY = decorATileY;
         decorCTileW = bodyTileW;
         decorCTileH = bodyTileH;
         effectTileX = wallTileX + wallTileW * 2;
         effectTileY = wallTileY;
         effectTileW = foodTileW;
         effectTileH = foodTileH;
         decorBTileX = tailTileW * 4;
         decorBTileY = tailTileY + tailTileH;
         decorBTileW = bodyTileW;
         decorBTileH = bodyTileH;
         iconTileX = 0;
         iconTileY = burstTileY + burstTileH;
         iconTileW = 9;
         iconTileH = 9;
         arrowTileX = blinkTileX;
         arrowTileY = blinkTileY;
         arrowTileW = bodyTileW;
         arrowTileH = bodyTileH;
         digitTileX = 0;
         digitTileY = burstTileY + burstTileH;
         digitTileW = 7;
         digitTileH = 10;
         largeTileW = 18;
         largeTileH = 18;
         break;
      case 18:
         rows = 19;
         cols = 19;
         cellSize = 12;
         boardPixelW = cols * cellSize;
         boardPixelH = rows * cellSize;
         headerInset = 6;
         counterSpacing = 8;
         menuLeftCol = cols / 2 - 2;
         menuRightCol = cols / 2 + 2;
         menuTopRow = 4;
         menuBottomRow = 10;
         difficultyY = 185;
         multiplierY = 216;
         arrowY = 110;
         boardY = 8;
         bodyTileX = 0;
         bodyTileY = 0;
         bodyTileW = 12;
         bodyTileH = 12;
         fullBodyTileX = bodyTileX;
         fullBodyTileY = bodyTileY + bodyTileH;
         fullBodyTileW = bodyTileW;
         fullBodyTileH = bodyTileH;
         tailTileX = bodyTileX;
         tailTileY = fullBodyTileY + fullBodyTileH;
         tailTileW = bodyTileW;
         tailTileH = bodyTileH;
         tailFrameCount = 2;
         headTileX = bodyTileX + tailTileW * 4;
         headTileY = tailTileY;
         headTileW = bodyTileW;
         headTileH = bodyTileH;
         headFrameCount = 2;
         eatingHeadTileX = bodyTileX;
         eatingHeadTileY = tailTileY + tailTileH * 2;
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         foodTileX = eatingHeadTileX + eatingHeadTileW * 4;
         foodTileY = eatingHeadTileY;
         foodTileW = bodyTileW;
         foodTileH = bodyTileH;
         altBodyTileX = bodyTileX;
         altBodyTileY = eatingHeadTileY + bodyTileH;
         altBodyTileW = bodyTileW;
         altBodyTileH = bodyTileH;
         altFullBodyTileX = bodyTileX;
         altFullBodyTileY = altBodyTileY + altBodyTileH;
         altFullBodyTileW = altBodyTileW;
         altFullBodyTileH = altBodyTileH;
         altTailTileX = altBodyTileX;
         altTailTileY = altFullBodyTileY + altFullBodyTileH;
         altTailTileW = altBodyTileW;
         altTailTileH = altBodyTileH;
         altHeadTileX = altBodyTileX + altTailTileW * 4;
         altHeadTileY = altTailTileY;
         altHeadTileW = altBodyTileW;
         altHeadTileH = altBodyTileH;
         altEatingHeadTileX = altBodyTileX;
         altEatingHeadTileY = altTailTileY + altTailTileH * 2;
         altEatingHeadTileW = altHeadTileW;
         altEatingHeadTileH = altHeadTileH;
         spawnPointTileX = bodyTileX + bodyTileW * 9;
         spawnPointTileY = altEatingHeadTileY;
         spawnPointTileW = bodyTileW;
         spawnPointTileH = bodyTileH;
         hatchTileX = bodyTileW * 6;
         hatchTileY = altBodyTileY;
         hatchTileW = bodyTileW;
         hatchTileH = bodyTileH;
         foodSpawnTileX = altEatingHeadTileX + eatingHeadTileW * 4;
         foodSpawnTileY = altEatingHeadTileY;
         foodSpawnTileW = altBodyTileW;
         foodSpawnTileH = altBodyTileH;
         blinkTileX = bodyTileW * 6;
         blinkTileY = 0;
         blinkTileW = bodyTileW;
         blinkTileH = bodyTileH;
         wallTileX = foodTileX + foodTileW * 4;
         wallTileY = foodTileY;
         wallTileW = bodyTileW;
         wallTileH = bodyTileH;
         burstTileX = 0;
         burstTileY = altEatingHeadTileY + altEatingHeadTileH;
         burstTileW = bodyTileW;
         burstTileH = bodyTileW;
         altBurstTileX = burstTileX + burstTileW * 5;
         altBurstTileY = altEatingHeadTileY + altEatingHeadTileH;
         altBurstTileW = bodyTileW;
         altBurstTileH = bodyTileW;
         backgroundTileX = bodyTileW * 8;
         backgroundTileY = fullBodyTileY;
         backgroundTileW = 36;
         backgroundTileH = 36;
         decorATileX = tailTileW * 4;
         decorATileY = tailTileY;
         decorATileW = cellSize;
         decorATileH = cellSize;
         decorCTileX = decorATileX + decorATileW;
         decorCTileY = decorATileY;
         decorCTileW = bodyTileW;
         decorCTileH = bodyTileH;
         effectTileX = wallTileX + wallTileW * 2;
         effectTileY = wallTileY;
         effectTileW = foodTileW;
         effectTileH = foodTileH;
         decorBTileX = tailTileW * 4;
         decorBTileY = tailTileY + tailTileH;
         decorBTileW = bodyTileW;
         decorBTileH = bodyTileH;
         iconTileX = 0;
         iconTileY = burstTileY + burstTileH;
         iconTileW = 9;
         iconTileH = 9;
         arrowTileX = bodyTileX + bodyTileW * 6;
         arrowTileY = 0;
         arrowTileW = bodyTileW;
         arrowTileH = bodyTileH;
         digitTileX = 0;
         digitTileY = burstTileY + burstTileH;
         digitTileW = 10;
         digitTileH = 12;
         largeTileW = 24;
         largeTileH = 24;
         break;
      default:
         rows = 19;
         cols = 19;
         cellSize = 18;
         boardPixelW = cols * cellSize;
         boardPixelH = rows * cellSize;
         headerInset = 0;
         counterSpacing = 16;
         menuLeftCol = cols / 2 - 2;
         menuRightCol = cols / 2 + 2;
         menuTopRow = 4;
         menuBottomRow = 10;
         multiplierY = 292;
         difficultyY = 256;
         arrowY = 150;
         boardY = 12;
         bodyTileX = 0;
         bodyTileY = 0;
         bodyTileW = 18;
         bodyTileH = 18;
         fullBodyTileX = bodyTileX;
         fullBodyTileY = bodyTileY + bodyTileH;
         fullBodyTileW = bodyTileW;
         fullBodyTileH = bodyTileH;
         tailTileX = bodyTileX;
         tailTileY = fullBodyTileY + fullBodyTileH;
         tailTileW = bodyTileW;
         tailTileH = bodyTileH;
         tailFrameCount = 2;
         headTileX = bodyTileX + tailTileW * 4;
         headTileY = tailTileY;
         headTileW = bodyTileW;
         headTileH = bodyTileH;
         headFrameCount = 2;
         eatingHeadTileX = bodyTileX;
         eatingHeadTileY = tailTileY + tailTileH * 2;
         eatingHeadTileW = headTileW;
         eatingHeadTileH = headTileH;
         foodTileX = eatingHeadTileX + eatingHeadTileW * 4;
         foodTileY = eatingHeadTileY;
         foodTileW = bodyTileW;
         foodTileH = bodyTileH;
         altBodyTileX = bodyTileX;
         altBodyTileY = eatingHeadTileY + bodyTileH;
         altBodyTileW = bodyTileW;
         altBodyTileH = bodyTileH;
         altFullBodyTileX = bodyTileX;
         altFullBodyTileY = altBodyTileY + altBodyTileH;
         altFullBodyTileW = altBodyTileW;
         altFullBodyTileH = altBodyTileH;
         altTailTileX = altBodyTileX;
         altTailTileY = altFullBodyTileY + altFullBodyTileH;
         altTailTileW = altBodyTileW;
         altTailTileH = altBodyTileH;
         altHeadTileX = altBodyTileX + altTailTileW * 4;
         altHeadTileY = altTailTileY;
         altHeadTileW = altBodyTileW;
         altHeadTileH = altBodyTileH;
         altEatingHeadTileX = altBodyTileX;
         altEatingHeadTileY = altTailTileY + altTailTileH * 2;
         altEatingHeadTileW = altHeadTileW;
         altEatingHeadTileH = altHeadTileH;
         spawnPointTileX = bodyTileX + bodyTileW * 9;
         spawnPointTileY = altEatingHeadTileY;
         spawnPointTileW = bodyTileW;
         spawnPointTileH = bodyTileH;
         hatchTileX = bodyTileW * 6;
         hatchTileY = altBodyTileY;
         hatchTileW = bodyTileW;
         hatchTileH = bodyTileH;
         foodSpawnTileX = altEatingHeadTileX + eatingHeadTileW * 4;
         foodSpawnTileY = altEatingHeadTileY;
         foodSpawnTileW = altBodyTileW;
         foodSpawnTileH = altBodyTileH;
         blinkTileX = bodyTileW * 6;
         blinkTileY = 0;
         blinkTileW = bodyTileW;
         blinkTileH = bodyTileH;
         wallTileX = foodTileX + foodTileW * 4;
         wallTileY = foodTileY;
         wallTileW = bodyTileW;
         wallTileH = bodyTileH;
         burstTileX = 0;
         burstTileY = altEatingHeadTileY + altEatingHeadTileH;
         burstTileW = bodyTileW;
         burstTileH = bodyTileW;
         altBurstTileX = burstTileX + burstTileW * 5;
         altBurstTileY = altEatingHeadTileY + altEatingHeadTileH;
         altBurstTileW = bodyTileW;
         altBurstTileH = bodyTileW;
         backgroundTileX = bodyTileW * 8;
         backgroundTileY = fullBodyTileY;
         backgroundTileW = 54;
         backgroundTileH = 54;
         decorATileX = tailTileW * 4;
         decorATileY = tailTileY;
         decorATileW = cellSize;
         decorATileH = cellSize;
         decorCTileX = decorATileX + decorATileW;
         decorCTileY = decorATileY;
         decorCTileW = bodyTileW;
         decorCTileH = bodyTileH;
         effectTileX = wallTileX + wallTileW * 2;
         effectTileY = wallTileY;
         effectTileW = foodTileW;
         effectTileH = foodTileH;
         decorBTileX = tailTileW * 4;
         decorBTileY = tailTileY + tailTileH;
         decorBTileW = bodyTileW;
         decorBTileH = bodyTileH;
         iconTileX = 0;
         iconTileY = burstTileY + burstTileH;
         iconTileW = 9;
         iconTileH = 9;
         arrowTileX = blinkTileX;
         arrowTileY = blinkTileY;
         arrowTileW = bodyTileW;
         arrowTileH = bodyTileH;
         digitTileX = 0;
         digitTileY = burstTileY + burstTileH;
         digitTileW = 10;
         digitTileH = 12;
         largeTileW = 36;
         largeTileH = 36;
         break;
      }

      // A view 120 pixels wide gives min((120 − 114) / 2, 4) = 3 rings; a view narrower than the
      // board gives a negative value, and the frame painter then draws no rings.
      sideMargin = Math.min((GameView.viewWidth - boardPixelW) / 2, 4);
      footerGap = sideMargin;
   }

   public BattleMode(MenuGameCanvas canvas) {
      super(canvas);
   }

   /**
    * Renders the text once into an image and shows it in a fresh titleGroup centred on the screen;
    * resetScreen takes it away again.
    */
   private final void showText(String text) {
      Font2 font = MenuGameCanvas.getDefaultFont();
      TextStyle style = new TextStyle(-1, 3, 26, GameView.viewWidth);
      LabelSprite label = new LabelSprite(font, style, text, new int[]{0, 0, 0, 0});
      label.setColor(GameView.colorGreen);
      Image image = GameView.unmask(label.render(), GameView.colorGreen);
      this.titleGroup = new ChildGroup();
      this.titleGroup.addChild(new Sprite(new Drawable(image)));
      // The title sits just above the 12-pixel header band, raised by headerInset on layouts that
      // set one.
      this.titleGroup.alignBottom(12 - headerInset);
      this.titleGroup.pos[0] = BaseScreen.screenWidth / 2;
      // The title paints with every frame while it stands: it lies on the board, which frames
      // repaint.
      super.canvas.addEntity(this.titleGroup);
      this.refreshLabels();
   }

   /**
    * Undoes showText and the overlay and header changes; titleGroup must already have been set by
    * showText.
    */
   private final void resetScreen() {
      this.titleGroup.detach();
      this.clearOverlay();
      this.restoreHeader();
   }

   /**
    * Sets up the difficulty menu: title, the difficulty and multiplier labels, blinking arrows and
    * a one-cell snake at the top-left corner of the loop. Needs initResources first, because it
    * writes cellFlags and reads arrowLeft and the board sprite.
    */
   private final void initMenu() {
      this.showText(super.canvas.getText("M_SNAKE_CHOOSE_SNAKE"));
      this.difficultyGroup = new ChildGroup();
      Font2 font = MenuGameCanvas.getDefaultFont();
      TextStyle style = new TextStyle(-1, 3, 26, GameView.viewWidth);
      this.difficultyLabel = new LabelSprite(font, style, super.canvas.getText("M_SNAKE_DIFFICULTY"), null);
      this.difficultySprite = new Sprite(new Drawable(this.difficultyLabel));
      this.difficultySprite.pos[0] = BaseScreen.screenWidth / 2;
      this.difficultySprite.alignBottom(difficultyY);
      this.difficultyGroup.addChild(this.difficultySprite);
      this.multiplierLabel = new LabelSprite(font, style, new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x 0").toString(), null);
      this.multiplierSprite = new Sprite(new Drawable(this.multiplierLabel));
      this.multiplierSprite.pos[0] = BaseScreen.screenWidth / 2;
      this.multiplierSprite.alignBottom(multiplierY);
      this.difficultyGroup.addChild(this.multiplierSprite);
      this.addChild(this.difficultyGroup);
      // The left arrow ends one cell left of column 7 and the right arrow starts two cells right
      // of column 11, outside the loop.
      this.arrowGroup = new ChildGroup();
      Sprite leftArrow = new Sprite(this.arrowLeft);
      leftArrow.alignRight(this.cellToScreen(menuLeftCol, menuTopRow)[0] - cellSize);
      leftArrow.pos[1] = arrowY;
      this.arrowGroup.addChild(leftArrow);
      Sprite rightArrow = new Sprite(this.arrowRight);
      rightArrow.alignLeft(this.cellToScreen(menuRightCol, menuTopRow)[0] + cellSize * 2);
      rightArrow.pos[1] = arrowY;
      this.arrowGroup.addChild(rightArrow);
      this.arrowGroup.startBlinking(MenuGameCanvas.blinkPeriod);
      this.addChild(this.arrowGroup);
      // The snake heads right with growCount 4, so it grows four cells before its tail starts to
      // follow.
      this.direction = 2;
      this.growCount = 4;
      this.moveCounter = 0;
      this.headX = menuLeftCol;
      this.headY = menuTopRow;
      this.tailX = this.headX;
      this.tailY = this.headY;
      this.headVisible = true;
      this.bodyVisible = true;
      this.wrapAround = false;
      // Head and tail share this one cell: entered from the left (0x10), leaving right (2), part
      // of the snake (0x100).
      this.cellFlags[this.tailX][this.tailY] |= 0x10;
      this.cellFlags[this.tailX][this.tailY] |= 2;
      this.cellFlags[this.tailX][this.tailY] |= 0x100;
      this.cellFlags[this.headX][this.headY] |= 0x10;
      this.cellFlags[this.headX][this.headY] |= 0x100;
      this.drawBoard();

      // Without a saved record loadDifficulty throws; the fallback level 3 gives stepDelay 3 and
      // multiplier 3.
      try {
         this.loadDifficulty();
      } catch (Exception e) {
         this.setDifficulty(3);
         e.printStackTrace();
      }

      // State 4: updateGame steers the snake around the loop and onKey changes the difficulty.
      this.state = 4;
   }

   /**
    * Leaves the menu view: title and overlay go, and both difficulty labels are detached.
    */
   private final void leaveMenu() {
      this.resetScreen();
      this.difficultySprite.detach();
      this.multiplierSprite.detach();
   }

   /**
    * Level n from 1 to 5 gives stepDelay 6 − n frames per step and multiplier n; e.g. 2 gives 4
    * frames and × 2. Any other value is stored but keeps the old delay, multiplier and labels.
    */
   private final void setDifficulty(int level) {
      this.difficultyLevel = level;
      switch(level) {
      case 1:
         this.stepDelay = 5;
         this.scoreMultiplier = 1;
         this.difficultyLabel.setText(super.canvas.getText("M_SNAKE_DIFFICULTY0"));
         this.multiplierLabel.setText(new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x ").append(this.scoreMultiplier).toString());
         break;
      case 2:
         this.stepDelay = 4;
         this.scoreMultiplier = 2;
         this.difficultyLabel.setText(super.canvas.getText("M_SNAKE_DIFFICULTY1"));
         this.multiplierLabel.setText(new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x ").append(this.scoreMultiplier).toString());
         break;
      case 3:
         this.stepDelay = 3;
         this.scoreMultiplier = 3;
         this.difficultyLabel.setText(super.canvas.getText("M_SNAKE_DIFFICULTY2"));
         this.multiplierLabel.setText(new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x ").append(this.scoreMultiplier).toString());
         break;
      case 4:
         this.stepDelay = 2;
         this.scoreMultiplier = 4;
         this.difficultyLabel.setText(super.canvas.getText("M_SNAKE_DIFFICULTY3"));
         this.multiplierLabel.setText(new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x ").append(this.scoreMultiplier).toString());
         break;
      case 5:
         this.stepDelay = 1;
         this.scoreMultiplier = 5;
         this.difficultyLabel.setText(super.canvas.getText("M_SNAKE_DIFFICULTY4"));
         this.multiplierLabel.setText(new StringBuffer().append(super.canvas.getText("M_SNAKE_SCORE")).append(" x ").append(this.scoreMultiplier).toString());
         break;
      default:
         break;
      }

      // The labels changed, so the layout is invalidated, the difficulty group repaints once and
      // the menu box is repainted.
      this.refreshLayout();
      this.difficultyGroup.paintsLeft = 1;
      super.canvas.flush();
      this.repaintMenu();
   }

   /**
    * Limits repainting to the menu rectangle computed in initResources.
    */
   private final void repaintMenu() {
      this.setFocusArea(menuBoxX, menuBoxY, menuBoxW, menuBoxH);
   }

   /**
    * State 6 waits in onKey for left, right or down; that key both starts the game and becomes the
    * first direction.
    */
   private final void showStartPrompt() {
      this.state = 6;
      this.showText(super.canvas.getText("M_SNAKE_MOVETOSTART"));
      this.showStartMarkers();
      if(!musicMode) {
         MenuGameCanvas.playTone(introSoundId, 1);
      }

   }

   private final void clearStartPrompt() {
      this.resetScreen();
      this.arrowGroup.detach();
   }

   /**
    * Blinking arrows left, right and below the head, each 1.5 cells from its centre; there is no
    * up arrow because the body lies above the head.
    */
   private final void showStartMarkers() {
      this.arrowGroup = new ChildGroup();
      // origin is the shared pointBuf, changed in place by the next two lines, so no cellToScreen
      // call may come before the arrows are placed.
      int[] origin = this.cellToScreen(this.headX, this.headY);
      origin[0] += cellSize / 2;
      origin[1] += cellSize / 2;
      Sprite leftArrow = new Sprite(origin[0], origin[1], this.arrowLeft);
      leftArrow.alignRight(origin[0] - (cellSize + cellSize / 2));
      this.arrowGroup.addChild(leftArrow);
      Sprite rightArrow = new Sprite(origin[0], origin[1], this.arrowRight);
      rightArrow.alignLeft(origin[0] + (cellSize + cellSize / 2));
      this.arrowGroup.addChild(rightArrow);
      Sprite downArrow = new Sprite(origin[0], origin[1], this.arrowDown);
      downArrow.alignTop(origin[1] + (cellSize + cellSize / 2));
      this.arrowGroup.addChild(downArrow);
      this.arrowGroup.startBlinking(MenuGameCanvas.blinkPeriod);
      this.addChild(this.arrowGroup);
   }

   /**
    * Zeroes every flag, which removes walls, spawn points and the snake alike.
    */
   private final void clearBoard() {
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            this.cellFlags[col][row] = 0;
         }
      }

   }

   /**
    * Opens a full-view "Try again?" group with yes and no labels of types 29 and 30, which
    * onSpritePointer routes to confirmYes and confirmNo. State 14 limits onKey to actions 15 and
    * 17 and makes canLeave refuse.
    */
   private final void showRetryPrompt() {
      this.retryGroup = new ChildGroup(0, 0, GameView.viewWidth, GameView.viewHeight);
      this.retryGroup.setType((short)26);
      MenuGameCanvas.createPaddedLabel(this.retryGroup, super.canvas.getText("M_TRY_AGAIN"), (short)0, 0, new int[]{4, 4, 4, 4});
      Sprite yesButton = MenuGameCanvas.createLabel(this.retryGroup,
            MenuGameCanvas.markSelected ? new StringBuffer().append("# ").append(super.canvas.getText("M_YES")).toString() : super.canvas.getText("M_YES"),
            (short)29, 0);
      yesButton.alignBottom(GameView.viewHeight);
      yesButton.alignRight(GameView.viewWidth);
      yesButton.listener = this;
      Sprite noButton = MenuGameCanvas.createLabel(this.retryGroup,
            MenuGameCanvas.markSelected ? new StringBuffer().append("* ").append(super.canvas.getText("M_NO")).toString() : super.canvas.getText("M_NO"),
            (short)30, 0);
      noButton.alignBottom(GameView.viewHeight);
      noButton.alignLeft(0);
      noButton.listener = this;
      this.state = 14;
      super.canvas.addEntity(this.retryGroup);
      // The answers stand at the foot of the view, outside the board's repaint area.
      this.invalidate(this.retryGroup);
   }

   /**
    * Several paths end a game (a key, the message's end, the letter chain's timer); the state 15
    * check turns every call after the first into a no-op.
    */
   public final void finishBattle() {
      if(this.state == 15) {
         return;
      }

      this.state = 15;
      // When updateHighScore returns true the game exits at once; otherwise the retry prompt
      // opens.
      if(!super.canvas.updateHighScore(this.score) && this.state == 15) {
         this.showRetryPrompt();
      } else {
         this.exitGame();
      }
   }

   /**
    * Puts back the font saved in initResources and asks the canvas to restart.
    */
   private final void exitGame() {
      MenuGameCanvas.setDefaultFont(this.savedFont);
      super.canvas.markRestart();
   }

   /**
    * Called from onKey in state 6; state 1 is normal play, where isBlocked checks collisions and
    * the level-clear test runs.
    */
   private final void startGame() {
      this.state = 1;
      // Food kinds run 0 to 3; the food timer cycles through them starting from this random kind.
      this.nextFoodKind = GameView.randomInt(4);
      // Enemies hatched from now on move at the player's current speed.
      this.enemyStepDelay = this.stepDelay;
      this.updateLabel(super.canvas.getText("M_SNAKE_FOOD"), this.foodValue * this.scoreMultiplier);
      this.updateLabel(super.canvas.getText("M_SNAKE_LIVES"), this.lives);
      // Both timers fire after one frame, so the first egg and first food come right away.
      this.hatchTimer.setTimer(1, (byte)17);
      this.foodTimer.setTimer(1, (byte)9);
   }

   /**
    * Lays out the three-cell start snake, made of the tail cell, the cell below it and the head,
    * each entered from above and the first two leaving downward, which matches tailY = headY − 2
    * from initLevel.
    */
   private final void showSnakeIntro() {
      this.cellFlags[this.tailX][this.tailY] |= 0x40;
      this.cellFlags[this.tailX][this.tailY] |= 8;
      this.cellFlags[this.tailX][this.tailY] |= 0x100;
      this.cellFlags[this.tailX][this.tailY + 1] |= 0x40;
      this.cellFlags[this.tailX][this.tailY + 1] |= 8;
      this.cellFlags[this.tailX][this.tailY + 1] |= 0x100;
      this.cellFlags[this.headX][this.headY] |= 0x40;
      this.cellFlags[this.headX][this.headY] |= 0x100;
      int[] origin = this.cellToScreen(this.headX, this.headY);
      // A ring of type 22 centred on the head plays in state 12 while updateGame blinks the three
      // cells; its removal runs redrawSnakeCells and showStartPrompt.
      Ring ring = new Ring(GameView.viewWidth);
      ring.color = ringColor;
      ring.shade = ringShade;
      ring.setCircleCount(6);
      ring.radius = GameView.viewWidth;
      Sprite ringSprite = new Sprite(origin[0] + bodyTileW / 2, origin[1] + bodyTileH / 2, new Drawable(ring));
      this.state = 12;
      ringSprite.setType((short)22);
      ringSprite.listener = this;
      this.addChild(ringSprite);
   }

   /**
    * Draws the three start cells once more so the snake is shown steadily after the blinking.
    */
   private final void redrawSnakeCells() {
      this.drawCell(this.tailX, this.tailY, false);
      this.drawCell(this.tailX, this.tailY + 1, false);
      this.drawCell(this.headX, this.headY, false);
   }

   /**
    * advanceLevelSettings reads this.level before it is incremented.
    */
   private final void advanceLevel() {
      this.advanceLevelSettings();
      // Example: leaving level 4, settings step with level 4, the level becomes 5 and a life is
      // added; leaving 49, stepDelay also drops by one unless it is already 1.
      ++this.level;
      if(this.level % 50 == 0 && this.stepDelay > 1) {
         --this.stepDelay;
      }

      if(this.level % 5 == 0) {
         ++this.lives;
         this.updateLabel(super.canvas.getText("M_SNAKE_LIVES"), this.lives);
      }

   }

   /**
    * Stepping done on each level change, for both new levels and the replay in loadGame. Example
    * from level 1: startGrowth 2 → 3, enemyRelaxInterval 5 → 6, hatchDelay 1440 → 1344, and
    * enemyLength stays 4 because 1 is odd.
    */
   private final void advanceLevelSettings() {
      ++this.startGrowth;
      // level % 1 is always 0, so enemyRelaxInterval grows on every level, and hatchDelay drops by
      // 96 on each.
      if(this.level % 1 == 0) {
         ++this.enemyRelaxInterval;
      }

      if(this.level % 5 == 0) {
         --this.enemyStepDelay;
      }

      if(this.level % 1 == 0 && this.hatchDelay > 96) {
         // Starting from 1440 this reaches 96 at level 15 and stays there: at zero or below the
         // egg timer, cast to short when scheduled, would never fire again.
         this.hatchDelay -= 96;
      }

      // Enemies get one cell longer after each even level: 4 at first, 5 after leaving level 2.
      if(this.level % 2 == 0) {
         ++this.enemyLength;
      }

   }

   /**
    * Empties cells and live sprites and detaches the head, tail and both timers. foodTimer is null
    * before the first level, hence the check; the timers lose their listener before they are
    * detached.
    */
   private final void resetLevel() {
      this.clearBoard();

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            this.cellSprites[col][row] = null;
         }
      }

      this.liveSprites.removeAllElements();
      this.liveSpriteGroup.removeAllChildren();
      this.headSprite.detach();
      this.tailSprite.detach();
      if(this.foodTimer != null) {
         this.foodTimer.listener = null;
         this.foodTimer.detach();
         this.hatchTimer.listener = null;
         this.hatchTimer.detach();
      }

   }

   /**
    * Rebuilds the board for this.level: clears cells and sprites, creates fresh hatch and food
    * timers, resets per-level counters and loads the map.
    */
   private final void initLevel() {
      this.resetLevel();
      // The egg timer first fires after hatchDelay frames; the food timer gets no timer until
      // startGame arms it.
      this.hatchTimer = new Sprite();
      this.hatchTimer.setType((short)21);
      this.hatchTimer.listener = this;
      this.hatchTimer.setTimer((short)this.hatchDelay, (byte)17);
      this.insertChild(this.hatchTimer, 0);
      this.foodTimer = new Sprite();
      this.foodTimer.setType((short)16);
      this.foodTimer.listener = this;
      this.insertChild(this.foodTimer, 0);
      this.specialCount = 0;
      this.bonusActive = false;
      this.foodCount = 0;
      // The snake starts at length 3; with startGrowth 2 on level 1, growCount 1 adds one more
      // cell before the tail moves.
      this.snakeLength = 3;
      // -1 means no direction yet, and lastDirection 8 makes onKey refuse up, toward the body.
      this.direction = -1;
      this.lastDirection = 8;
      this.growCount = this.startGrowth - 1;
      this.moveCounter = 0;
      this.wrapAround = true;
      this.foodValue = 5;
      this.bonusValue = 10;
      this.headVisible = true;
      this.bodyVisible = true;
      this.enemyCount = 0;
      this.spawnPointCount = 0;
      this.enemySnakes = new Vector();
      this.deadEnemies = new Vector();
      this.spawnPoints = new Vector();
      this.foodCells = new Vector();
      this.headSprite = new Sprite(this.headSprites[0]);
      this.headSprite.setType((short)6);
      this.tailSprite = new Sprite(this.tailSprites[0]);
      // Sets startX and startY, walls, floor and spawn points for this level; must come before
      // head and tail are placed.
      this.loadLevel(this.level);
      this.headX = this.startX;
      this.headY = this.startY;
      this.tailX = this.headX;
      this.tailY = this.headY - 2;
      // On a retry the first deadEnemyCount spawn points are dropped again; spawnPoints must hold at
      // least that many or elementAt(0) throws.
      if(this.retrying) {
         for(int i = 0; i < this.deadEnemyCount; ++i) {
            int[] point = (int[])this.spawnPoints.elementAt(0);
            this.removeSpawnPoint(point[0], point[1]);
         }

         this.retrying = false;
      } else {
         this.deadEnemyCount = 0;
      }

   }

   /**
    * Replays the current level: the wipe ends in initLevel, which reads retrying to drop spawn
    * points already used.
    */
   private final void retryLevel() {
      this.retrying = true;
      this.beginWipe();
   }

   /**
    * Message id 2 is handled in onSpriteRemoved, which ends the battle when it is removed.
    */
   private final void showGameOver() {
      this.state = 13;
      this.showMessage(super.canvas.getText("M_SNAKE_GAMEOVER"), (short)2, 100);
   }

   /**
    * Blinks the next of the eight letters and starts a ring of half the view width on it; when the
    * ring (type 23) is removed, onSpriteRemoved stops that blink and lights the following letter
    * until all eight are done.
    */
   private final void highlightNextLetter() {
      Sprite letter = this.letterSprites[this.letterIndex];
      letter.startBlinking(1);
      int[] letterPos = letter.pos;
      Ring ring = new Ring(GameView.viewWidth / 2);
      ring.color = ringColor;
      ring.shade = ringShade;
      ring.setCircleCount(6);
      ring.radius = GameView.viewWidth / 2;
      Sprite ringSprite = new Sprite(letterPos[0], letterPos[1], new Drawable(ring));
      ringSprite.setType((short)23);
      ringSprite.listener = this;
      this.addChild(ringSprite);
      ++this.letterIndex;
   }

   /**
    * Gives each letter an AlignedLayout that keeps its x within 2 pixels either side of where it
    * stands; letters 0 to 3 get −1 for constraint 3 and letters 4 to 7 get +1.
    */
   private final void startFinalEffects() {
      for(int i = 0; i < 4; ++i) {
         Sprite letter = this.letterSprites[i];
         LayoutConstraint layout = new AlignedLayout(letter, 15);
         layout.setConstraint(3, -1);
         layout.setConstraint(1, letter.pos[0] - 2);
         layout.setConstraint(0, letter.pos[0] + 2);
         layout.setConstraint(10220222, 127);
         letter.setLayout(layout);
      }

      for(int i = 4; i < 8; ++i) {
         Sprite letter = this.letterSprites[i];
         LayoutConstraint layout = new AlignedLayout(letter, 15);
         layout.setConstraint(3, 1);
         layout.setConstraint(1, letter.pos[0] - 2);
         layout.setConstraint(0, letter.pos[0] + 2);
         layout.setConstraint(10220222, 127);
         letter.setLayout(layout);
      }

   }

   /**
    * Detaches every direct child of type 23, the rings from the letters and from killSnake.
    */
   private final void removeGameOverEffects() {
      for(Sprite sprite = this.getFirstChild(); sprite != null; sprite = sprite.linked) {
         if(sprite.getType() == 23) {
            sprite.detach();
         }
      }

      // The "Game over" message goes too, without the event that would end the battle again.
      this.removeMessage(2);

   }

   /**
    * Paints the background over the whole board and then every cell, sprites included.
    */
   private final void drawBoard() {
      this.redrawRect(0, 0, boardPixelW, boardPixelH);

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            this.drawCell(col, row, true);
         }
      }

   }

   /**
    * Cells off the board are ignored. With redrawSprites false, cells holding a live sprite are
    * skipped, since updateGame repaints those every frame.
    */
   public final void drawCell(int x, int y, boolean redrawSprites) {
      if(x < cols && y < rows && x >= 0 && y >= 0) {
         int flags = this.cellFlags[x][y];
         // Order of precedence: snake cells, then walls, then live sprites, then a bare spawn
         // point; plain floor draws nothing beyond the background.
         if((flags & 0x100) > 0) {
            this.drawSnakeCell(x, y);
         } else if((flags & 0x400) > 0) {
            this.drawWall(x, y);
         } else {
            if((flags & 0x800) > 0) {
               if(!redrawSprites) {
                  return;
               }

               // Erase the sprite's old area, hide it and repaint the cells there without sprites,
               // then show and paint it. Example with 6-pixel cells: new bounds (30, 24, 6, 6)
               // give columns 5 to 6 and the row below at 30 / 6 = 5.
               Sprite sprite = this.getSpriteAt(x, y);
               int[] bounds = sprite.getBounds();
               this.redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
               sprite.hide();
               this.redrawCellsIn(bounds[0], bounds[1], bounds[2], bounds[3]);
               sprite.showStatic();
               sprite.animateAndPaint(0, 0, this.boardGraphics);
               int[] newBounds = sprite.getBounds();
               int firstCol = newBounds[0] / cellSize;
               int lastCol = (newBounds[0] + newBounds[2]) / cellSize;
               int belowRow = (newBounds[1] + newBounds[3]) / cellSize;

               // Cells below the sprite may overlap it, so draw them again on top.
               for(int col = firstCol; col <= lastCol; ++col) {
                  this.drawCellClipped(col, belowRow);
               }

               this.boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);
               return;
            }

            if((flags & 0x800000) > 0 && (flags & 0x10000) == 0) {
               this.drawSprite(this.spawnPointSprite, x, y);
            }
         }

      }
   }

   /**
    * Clips the board to one cell and draws its contents, so a sprite larger than its cell is cut
    * at the cell edge; callers reset the clip afterwards.
    */
   private final void drawCellClipped(int x, int y) {
      if(x < cols && y < rows && x >= 0 && y >= 0) {
         this.clipBuf[0] = x * cellSize;
         this.clipBuf[1] = y * cellSize;
         this.clipBuf[2] = cellSize;
         this.clipBuf[3] = cellSize;
         this.boardGraphics.setClip(this.clipBuf[0], this.clipBuf[1], this.clipBuf[2], cellSize);
         this.drawCellContentsAt(x, y);
      }
   }

   /**
    * Like drawCell with sprites, but paints a cell's sprite directly without erasing its area
    * first.
    */
   public final void drawCellContentsAt(int x, int y) {
      if(x < cols && y < rows && x >= 0 && y >= 0) {
         int flags = this.cellFlags[x][y];
         if((flags & 0x100) > 0) {
            this.drawSnakeCell(x, y);
         } else if((flags & 0x400) > 0) {
            this.drawWall(x, y);
         } else if((flags & 0x800) > 0) {
            this.drawSprite(this.getSpriteAt(x, y), x, y);
         } else if((flags & 0x800000) > 0 && (flags & 0x10000) == 0) {
            this.drawSprite(this.spawnPointSprite, x, y);
         }

      }
   }

   /**
    * Maps the exit bit to the index of the four-direction arrays: left 0, right 1, down 2, up 3.
    * No bit or several bits give 0; e.g. an exit of 4 gives 3.
    */
   public final int getExitDirIndex(int x, int y) {
      switch(this.cellFlags[x][y] & 0xf) {
      case 1:
         return 0;
      case 2:
         return 1;
      case 4:
         return 3;
      case 8:
         return 2;
      default:
         return 0;
      }
   }

   /**
    * Maps the entry bit: 0x10 gives 0, 0x20 gives 1, 0x80 gives 2, 0x40 gives 3, anything else 0.
    * stepSnake sets 0x10 when moving right and 0x40 when moving down.
    */
   public final int getEntryDirIndex(int x, int y) {
      switch(this.cellFlags[x][y] & 0xf0) {
      case 16:
         return 0;
      case 32:
         return 1;
      case 64:
         return 3;
      case 128:
         return 2;
      default:
         return 0;
      }
   }

   /**
    * Food sprites (types 7, 8 and 13) keep the cell-centred position set in spawnFood; every other
    * sprite is moved so its top-left corner sits on the cell.
    */
   public final void drawSprite(Sprite sprite, int x, int y) {
      short type = sprite.getType();
      if(type != 7 && type != 8 && type != 13) {
         sprite.alignLeft(x * cellSize);
         sprite.alignTop(y * cellSize);
      }

      sprite.animateAndPaint(0, 0, this.boardGraphics);
   }

   private final void drawWall(int x, int y) {
      if((this.cellFlags[x][y] & 0x10000) > 0) {
         return;
      }

      // The low nibble of a wall cell holds its wall-neighbour mask from computeWallBits, used as
      // one of the sixteen frames; e.g. walls to the left and below give 1 | 8 = frame 9.
      this.wallTiles.setFrame(this.cellFlags[x][y] & 0xf);
      this.drawSprite(this.wallSprite, x, y);
   }

   private final void drawSnakeCell(int x, int y) {
      if(x >= 0 && x < cols && y >= 0 && y < rows) {
         // Enemy snake cells and cells holding an egg are not drawn as the player's snake.
         if((this.cellFlags[x][y] & 0x200000) <= 0 && (this.cellFlags[x][y] & 0x400000) <= 0) {
            // Head first, then cells where food was swallowed (tail frame 1 or full body), then
            // the plain tail (frame 0), then the body frame from the entry and exit bits.
            int frame = this.getBodyFrame(x, y);
            if(this.headVisible && x == this.headX && y == this.headY) {
               int dir = this.getEntryDirIndex(this.headX, this.headY);
               if(!this.eating) {
                  this.snakeSprite.setModel(this.headSprites[dir]);
               } else {
                  this.snakeSprite.setModel(this.eatingHeadSprites[dir]);
               }
            } else if((this.cellFlags[x][y] & 0x1000) > 0) {
               if(x == this.tailX && y == this.tailY) {
                  int dir = this.getExitDirIndex(this.tailX, this.tailY);
                  this.tailSprites[dir].setFrame(1);
                  this.snakeSprite.setModel(this.tailSprites[dir]);
               } else {
                  this.snakeSprite.setModel(this.fullBodySprites[frame]);
               }
            } else if(x == this.tailX && y == this.tailY) {
               int dir = this.getExitDirIndex(this.tailX, this.tailY);
               this.tailSprites[dir].setFrame(0);
               this.snakeSprite.setModel(this.tailSprites[dir]);
            } else {
               this.snakeSprite.setModel(this.bodySprites[frame]);
            }

            this.drawSprite(this.snakeSprite, x, y);
         }
      }

   }

   /**
    * Picks one of six body frames from the exit and entry bits. Exit right with entry 0x10, or
    * exit left with 0x20, gives 1; exit up with 0x80, or exit down with 0x40, gives 0; the turn
    * pairs give 2 to 5, and unmatched bits give 0.
    */
   public final int getBodyFrame(int x, int y) {
      int frame = 0;
      switch(this.cellFlags[x][y] & 0xf) {
      case 1:
         switch(this.cellFlags[x][y] & 0xf0) {
         case 32:
            frame = 1;
            break;
         case 64:
            frame = 4;
            break;
         case 128:
            frame = 3;
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.cellFlags[x][y] & 0xf0) {
         case 16:
            frame = 1;
            break;
         case 64:
            frame = 5;
            break;
         case 128:
            frame = 2;
            break;
         default:
            break;
         }
         break;
      case 4:
         switch(this.cellFlags[x][y] & 0xf0) {
         case 16:
            frame = 4;
            break;
         case 32:
            frame = 5;
            break;
         case 128:
            frame = 0;
            break;
         default:
            break;
         }
         break;
      case 8:
         switch(this.cellFlags[x][y] & 0xf0) {
         case 16:
            frame = 3;
            break;
         case 32:
            frame = 2;
            break;
         case 64:
            frame = 0;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      return frame;
   }

   private final Sprite getSpriteAt(int x, int y) {
      return this.cellSprites[x][y];
   }

   /**
    * zOrder = 2y + 1 puts sprites in lower rows above those in higher rows; e.g. row 7 gets 15.
    * userData keeps the cell for the per-frame redraw in updateGame.
    */
   private final void placeSprite(Sprite sprite, int x, int y) {
      sprite.userData = new int[]{x, y};
      sprite.zOrder = y * 2 + 1;
      this.cellSprites[x][y] = sprite;
      this.liveSprites.addElement(sprite);
      this.liveSpriteGroup.addChild(sprite);
   }

   /**
    * Takes a sprite off the cell, the live list and the group and clears 0x800. A cell without a
    * sprite only logs the call stack and changes nothing.
    */
   private final void removeLiveSprite(int x, int y) {
      if(this.cellSprites[x][y] == null) {
         System.out.println("");
         System.out.println(new StringBuffer().append("No live sprite at ").append(x).append(", ").append(y).toString());
         (new Exception()).printStackTrace();
         System.out.println("");
         return;
      }

      this.cellFlags[x][y] &= ~0x800;
      this.liveSprites.removeElement(this.cellSprites[x][y]);
      this.liveSpriteGroup.removeChild(this.cellSprites[x][y]);
      this.cellSprites[x][y] = null;
   }

   /**
    * Redraws, without sprites, every cell the rectangle touches, widened one pixel upward. Example
    * with 6-pixel cells: (12, 18, 6, 6) becomes y 17, height 7, giving columns 2 to 3 and rows 2
    * to 4; drawCell skips cells off the board.
    */
   private final void redrawCellsIn(int x, int y, int width, int height) {
      --y;
      ++height;
      this.clipBuf[0] = x;
      this.clipBuf[1] = y;
      this.clipBuf[2] = width;
      this.clipBuf[3] = height;
      this.boardGraphics.setClip(x, y, width, height);
      this.boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);
      int firstCol = x / cellSize;
      int lastCol = (x + width) / cellSize;
      int firstRow = y / cellSize;
      int lastRow = (y + height) / cellSize;

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            this.drawCell(col, row, false);
         }
      }

   }

   /**
    * Paints background over the cell and redraws the cell below it inside that cell's own clip;
    * the cell's own contents are not drawn, so callers that keep it follow with drawCell.
    */
   public final void redrawCell(int x, int y) {
      if(x < cols && y < rows && x >= 0 && y >= 0) {
         this.redrawRect(x * cellSize, y * cellSize, bodyTileW, bodyTileH);
         this.drawCellClipped(x, y + 1);
         this.boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);
      }
   }

   private final void redrawAll() {
      this.redrawRect(0, 0, boardPixelW, boardPixelH);
   }

   /**
    * Tiles the background over the rectangle, starting from the board origin and stepping whole
    * tiles to the first one reaching x and y. Example with 18-pixel tiles and x = 40: the tile
    * moves 0 → 18 → 36 and painting starts at 36.
    */
   private final void redrawRect(int x, int y, int width, int height) {
      this.boardGraphics.setClip(x, y, width, height);
      this.backgroundSprite.alignLeft(0);
      this.backgroundSprite.alignTop(0);

      while(this.backgroundSprite.getRight() < x) {
         this.backgroundSprite.pos[0] += backgroundTileW;
      }

      while(this.backgroundSprite.getBottom() < y) {
         this.backgroundSprite.pos[1] += backgroundTileH;
      }

      int rowStartX = this.backgroundSprite.pos[0];

      while(this.backgroundSprite.getTop() < y + height) {
         while(this.backgroundSprite.getLeft() < x + width) {
            this.backgroundSprite.animateAndPaint(0, 0, this.boardGraphics);
            this.backgroundSprite.pos[0] += backgroundTileW;
         }

         this.backgroundSprite.pos[0] = rowStartX;
         this.backgroundSprite.pos[1] += backgroundTileH;
      }

      this.boardGraphics.setColor(0, 0, 0);
      // During the wipe (state 8) black lines are drawn every second row over the area.
      if(this.state == 8) {
         for(int line = 0; line < height; line += 2) {
            this.boardGraphics.drawLine(x, y + line, x + width, y + line);
         }
      }

      this.boardGraphics.setClip(0, 0, boardPixelW, boardPixelH);
   }

   /**
    * Maps the level to file "NN.txt" inside levels.bin, with NN = level mod 50 padded to two
    * digits: level 1 reads "01.txt", level 50 reads "00.txt". The text holds 19 × 19 symbols read
    * row by row, with spaces and newlines skipped.
    */
   private final void loadLevel(int levelNumber) {
      int levelIndex = levelNumber % 50;
      byte[][] tiles = new byte[cols][rows];
      int pos = 0;
      String text = "";

      try {
         InputStream stream = this.getClass().getResourceAsStream("/levels.bin");
         byte[] data = MenuGameCanvas.findArchiveEntry(stream, new StringBuffer().append(GameView.zeroPad(levelIndex, 2)).append(".txt").toString());
         text = new String(data);
         stream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            while(text.charAt(pos) == ' ' || text.charAt(pos) == '\n') {
               ++pos;
            }

            // X is a wall, '.' floor, 'O' or 'G' a spawn point, '-' a tile of its own kind, and
            // 'S' floor where the snake starts; any other symbol still uses up one cell and leaves
            // it empty.
            if(text.charAt(pos) == 'X') {
               tiles[col][row] = 9;
            } else if(text.charAt(pos) == '.') {
               tiles[col][row] = 11;
            } else if(text.charAt(pos) != 'O' && text.charAt(pos) != 'G') {
               if(text.charAt(pos) == '-') {
                  tiles[col][row] = 14;
               } else if(text.charAt(pos) == 'S') {
                  tiles[col][row] = 11;
                  this.startX = col;
                  this.startY = row;
               }
            } else {
               tiles[col][row] = 20;
            }

            ++pos;
         }
      }

      this.buildLevel(tiles);
   }

   /**
    * Turns the tile codes into cell flags, records spawn points in order of rows, then sets wall
    * shapes and counts floor cells.
    */
   private final void buildLevel(byte[][] tiles) {
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            if(tiles[col][row] == 9) {
               this.cellFlags[col][row] |= 0x400;
            } else if(tiles[col][row] == 11) {
               this.cellFlags[col][row] |= 0x20000;
            } else if(tiles[col][row] == 20) {
               this.cellFlags[col][row] |= 0x800000;
               ++this.spawnPointCount;
               this.spawnPoints.addElement(new int[]{col, row});
            } else if(tiles[col][row] == 14) {
               this.cellFlags[col][row] |= 0x100000;
            }
         }
      }

      this.computeWallBits();
      this.countTiles();
   }

   /**
    * freeCellCount is recounted from zero; specialCount is only added to here and reset in
    * initLevel.
    */
   private final void countTiles() {
      this.freeCellCount = 0;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            if((this.cellFlags[col][row] & 0x20000) > 0) {
               ++this.freeCellCount;
            } else if((this.cellFlags[col][row] & 0x40000) > 0) {
               ++this.specialCount;
            }
         }
      }

   }

   /**
    * Walls hold no snake directions, so their low nibble is reused as a mask of wall neighbours: 1
    * left, 2 right, 4 above, 8 below; cells off the board count as no wall.
    */
   private final void computeWallBits() {
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            if((this.cellFlags[col][row] & 0x400) > 0) {
               this.cellFlags[col][row] &= ~0xf;
               if(this.isWallTile(col - 1, row)) {
                  this.cellFlags[col][row] |= 1;
               }

               if(this.isWallTile(col + 1, row)) {
                  this.cellFlags[col][row] |= 2;
               }

               if(this.isWallTile(col, row - 1)) {
                  this.cellFlags[col][row] |= 4;
               }

               if(this.isWallTile(col, row + 1)) {
                  this.cellFlags[col][row] |= 8;
               }
            }
         }
      }

   }

   private final boolean isWallTile(int x, int y) {
      if(x >= 0 && x < cols && y >= 0 && y < rows) {
         return (this.cellFlags[x][y] & 0x400) > 0 && (this.cellFlags[x][y] & 0x10000) == 0;
      }

      return false;
   }

   /**
    * Builds everything the screen draws with: fonts, board image, sprite sheet pieces, scene
    * sprites, HUD labels, a fresh cellFlags grid and colorCycle. Both newGame and loadGame call it
    * before any cell is touched.
    */
   private final void initResources() {
      super.canvas.setClip(null);
      this.setClip(null);
      this.savedFont = MenuGameCanvas.getDefaultFont();

      try {
         this.gameFont = new Font2("/fnt_bsnake_8px.gfnt");
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.savedFont = MenuGameCanvas.getDefaultFont();
      CounterLabel.setRenderer(this.gameFont);
      MenuGameCanvas.setDefaultFont(this.gameFont);
      this.boardImage = GameScreen.createImage(boardPixelW, boardPixelH);
      this.boardGraphics = this.boardImage.getGraphics();
      this.loadImages();
      this.createControls();
      this.redrawAll();
      // Must follow createControls, as cellToScreen reads the board sprite. With 6-pixel cells and
      // board left L: x = L + 42 − 18 = L + 24 and width 66 (columns 4 to 14), covering both
      // arrows; height 42 covers rows 4 to 10.
      menuBoxX = this.cellToScreen(menuLeftCol, 0)[0] - cellSize * 3;
      menuBoxY = this.cellToScreen(0, menuTopRow)[1];
      menuBoxW = this.cellToScreen(menuRightCol, 0)[0] + cellSize * 4 - menuBoxX;
      menuBoxH = this.cellToScreen(0, menuBottomRow)[1] + cellSize - menuBoxY;
      this.bandInset = headerInset;
      this.counterGap = counterSpacing;
      BaseScreen.stripeColor = new int[]{128, 0, 116};
      BaseScreen.backgroundColor = new int[]{60, 0, 46};
      BaseScreen.highlightColor = paletteLight;
      BaseScreen.panelColor = paletteMid;
      this.addLabel(super.canvas.getText("M_SNAKE_SCORE"), 7);
      CounterLabel livesCounter = new CounterLabel(this.livesIcon, 1, 1);
      this.addLabel(super.canvas.getText("M_SNAKE_LIVES"), livesCounter);
      this.updateLabel(super.canvas.getText("M_SNAKE_LIVES"), this.lives);
      CounterLabel foodCounter = new CounterLabel(this.foodDrawable, 3, 1);
      this.addLabel(super.canvas.getText("M_SNAKE_FOOD"), foodCounter);
      this.updateLabel(super.canvas.getText("M_SNAKE_FOOD"), this.foodValue);
      this.refreshLabels();
      // A new grid each time, so a new game or a loaded one starts from an empty board.
      this.cellFlags = new int[cols][rows];
      int[] color = ringColor;

      // colorCycle holds ringColor and then four versions darkened step by step by ringShade.
      // The entries are shared arrays, not copies.
      for(int i = 0; i < colorCycle.length; ++i) {
         colorCycle[i] = color;
         color = GameView.subtractClamped(color, ringShade);
      }

      super.canvas.flush();
      this.focusBoard();
   }

   private final void focusBoard() {
      this.setFocusArea(this.boardSprite.getBounds());
   }

   private final void refreshLayout() {
      this.invalidate();
   }

   /**
    * Cuts every frame set out of the sheet using the static rectangles. The count passed to each
    * Drawable matches how the frames are used: six body shapes, ten digits, sixteen wall shapes.
    */
   private final void loadImages() {
      try {
         if(this.spriteSheet == null) {
            this.spriteSheet = new SpriteSheet("battlesnake.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      SpriteSheet sheet = this.spriteSheet;
      if(useFooterImage) {
         try {
            this.footerImage = new Drawable(GameView.loadImage("footer_bsnake.png"));
         } catch (Exception e) {
            e.printStackTrace();
            this.footerImage = new Drawable();
         }
      } else {
         this.footerImage = new Drawable();
      }

      this.bodySprites = new Drawable[6];
      this.fullBodySprites = new Drawable[6];
      this.altBodySprites = new Drawable[6];
      this.altFullBodySprites = new Drawable[6];
      int x = bodyTileX;

      // The six body frames of each set lie side by side, one tile apart.
      for(int i = 0; i < 6; ++i) {
         this.bodySprites[i] = new Drawable(sheet, x, bodyTileY, bodyTileW, bodyTileH, 1);
         this.fullBodySprites[i] = new Drawable(sheet, x, fullBodyTileY, fullBodyTileW, fullBodyTileH, 1);
         this.altBodySprites[i] = new Drawable(sheet, x, altBodyTileY, altBodyTileW, altBodyTileH, 1);
         this.altFullBodySprites[i] = new Drawable(sheet, x, altFullBodyTileY, altFullBodyTileW, altFullBodyTileH, 1);
         x += bodyTileW;
      }

      this.tailSprites = new Drawable[4];
      this.altTailSprites = new Drawable[4];
      x = tailTileX;

      // Four directions side by side, each with two frames; drawSnakeCell picks frame 1 for a tail
      // on a swallowed-food cell.
      for(int i = 0; i < 4; ++i) {
         this.tailSprites[i] = new Drawable(sheet, x, tailTileY, tailTileW, tailTileH, 2, 16, 127);
         this.altTailSprites[i] = new Drawable(sheet, x, altTailTileY, altTailTileW, altTailTileH, 2, 16, 127);
         x += tailTileW;
      }

      this.headSprites = new Drawable[4];
      this.altHeadSprites = new Drawable[4];
      x = headTileX;

      for(int i = 0; i < 4; ++i) {
         this.headSprites[i] = new Drawable(sheet, x, headTileY, headTileW, headTileH, 2, 16, 127);
         this.headSprites[i].setLoopMode(2);
         this.altHeadSprites[i] = new Drawable(sheet, x, altHeadTileY, altHeadTileW, altHeadTileH, 2, 16, 127);
         this.altHeadSprites[i].setLoopMode(2);
         x += headTileW;
      }

      this.eatingHeadSprites = new Drawable[4];
      this.altEatingHeadSprites = new Drawable[4];
      x = eatingHeadTileX;

      for(int i = 0; i < 4; ++i) {
         this.eatingHeadSprites[i] = new Drawable(sheet, x, eatingHeadTileY, eatingHeadTileW, eatingHeadTileH, 1);
         this.altEatingHeadSprites[i] = new Drawable(sheet, x, altEatingHeadTileY, altEatingHeadTileW, altEatingHeadTileH, 1);
         x += eatingHeadTileW;
      }

      // The egg animation; spawnEgg chains an empty Drawable after a copy of it, and
      // onSpriteChanged hatches the egg when that switch happens.
      this.hatchDrawable = new Drawable(sheet, hatchTileX, hatchTileY, hatchTileW, hatchTileH, 4, 15, 2);
      this.hatchDrawable.setLoopMode(1);
      this.hatchDrawable.setCount(5);
      this.wallTiles = new Drawable(sheet, wallTileX, wallTileY, wallTileW, wallTileH, 16, 15, 3);
      this.foodDrawable = new Drawable(sheet, foodTileX, foodTileY, foodTileW, foodTileH, 4);
      this.foodDrawable.setLoopMode(2);
      // The appear animation of new food; spawnFood chains a copy of foodDrawable after it.
      this.foodSpawnDrawable = new Drawable(sheet, foodSpawnTileX, foodSpawnTileY, foodSpawnTileW, foodSpawnTileH, 4);
      this.foodSpawnDrawable.setLoopMode(1);
      this.foodSpawnDrawable.setLoopMode(2);
      this.blinkDrawable = new Drawable(sheet, blinkTileX, blinkTileY, blinkTileW, blinkTileH, 2);
      this.blinkDrawable.setLoopMode(2);
      this.burstDrawable = new Drawable(sheet, burstTileX, burstTileY, burstTileW, burstTileH, 5);
      this.altBurstDrawable = new Drawable(sheet, altBurstTileX, altBurstTileY, altBurstTileW, altBurstTileH, 5);
      this.boardDrawable = new Drawable(this.boardImage, 0, 0, boardPixelW, boardPixelH, 1);
      this.backgroundTile = new Drawable(sheet, backgroundTileX, backgroundTileY, backgroundTileW, backgroundTileH, 1);
      this.decorATile = new Drawable(sheet, decorATileX, decorATileY, decorATileW, decorATileH, 1);
      this.decorBTile = new Drawable(sheet, decorBTileX, decorBTileY, decorBTileW, decorBTileH, 1);
      this.decorCTile = new Drawable(sheet, decorCTileX, decorCTileY, decorCTileW, decorCTileH, 1);
      this.spawnPointTile = new Drawable(sheet, spawnPointTileX, spawnPointTileY, spawnPointTileW, spawnPointTileH, 1);
      this.effectDrawable = new Drawable(sheet, effectTileX, effectTileY, effectTileW, effectTileH, 4, 16, 127);
      this.effectDrawable.setLoopMode(2);
      // Ten digit frames for the score popups built in createNumberSprite.
      this.digitsDrawable = new Drawable(sheet, digitTileX, digitTileY, digitTileW, digitTileH, 10);
      this.smallIcon0 = new Drawable(sheet, iconTileX, iconTileY, iconTileW, iconTileH, 1);
      this.smallIcon1 = new Drawable(sheet, iconTileW, iconTileY, iconTileW, iconTileH, 1);
      this.smallIcon2 = new Drawable(sheet, iconTileW * 2, iconTileY, iconTileW, iconTileH, 1);
      this.smallIcon3 = new Drawable(sheet, iconTileW * 3, iconTileY, iconTileW, iconTileH, 1);
      this.arrowLeft = new Drawable(sheet, arrowTileX, arrowTileY, arrowTileW, arrowTileH, 1);
      this.arrowRight = new Drawable(sheet, arrowTileX + arrowTileW, arrowTileY, arrowTileW, arrowTileH, 1);
      this.arrowUp = new Drawable(sheet, arrowTileX, arrowTileY + arrowTileH, arrowTileW, arrowTileH, 1);
      this.arrowDown = new Drawable(sheet, arrowTileX + arrowTileW, arrowTileY + arrowTileH, arrowTileW, arrowTileH, 1);
      // The HUD lives icon reuses frame 1 of the head of index 3.
      this.livesIcon = new Drawable(this.headSprites[3].getFrame(1));
   }

   /**
    * Creates the board sprite and the frame painter behind it, plus the reusable sprites that
    * cells are drawn with. The board sprite has type 10 and this screen as listener, so its timers
    * drive tail shrink, wipe and reveal through onSpriteAction.
    */
   private final void createControls() {
      this.boardSprite = new Sprite(this.boardDrawable);
      this.boardSprite.pos[0] = BaseScreen.screenWidth / 2;
      this.boardSprite.alignTop(boardY);
      this.boardSprite.listener = this;
      this.boardSprite.setType((short)10);
      this.insertChild(this.boardSprite, 10);
      this.frameGroup = new ChildGroup();
      this.frameGroup.setModel(new Drawable(new GameCallback() {
         public boolean paint(Graphics graphics, int x, int y) {
            // Fills the view below the 12-pixel header with the background colour, then stripes
            // every other row.
            graphics.setColor(BaseScreen.backgroundColor[0], BaseScreen.backgroundColor[1], BaseScreen.backgroundColor[2]);
            graphics.fillRect(0, 12, GameView.viewWidth, GameView.viewHeight - 12);

            for(int line = 12; line < GameView.viewHeight; line += 2) {
               graphics.setColor(BaseScreen.stripeColor[0], BaseScreen.stripeColor[1], BaseScreen.stripeColor[2]);
               graphics.drawLine(0, line + 1, GameView.viewWidth, line + 1);
            }

            int[] color = BattleMode.ringColor;
            int[] bounds = BattleMode.this.boardSprite.getBounds();

            // Concentric frame around the board, fading outwards.
            for(int ring = 0; ring < BattleMode.sideMargin; ++ring) {
               if(ring == 0) {
                  graphics.setColor(0, 0, 0);
               } else {
                  graphics.setColor(color[0], color[1], color[2]);
                  color = GameView.subtractClamped(color, BattleMode.ringShade);
               }

               // Ring 0 is black; each ring after it uses the next darker shade.
               graphics.drawRect(bounds[0] - ring, y + bounds[1] - ring, bounds[2] + ring * 2 - 1, bounds[3] + ring * 2);
            }

            return true;
         }

         public int[] getBounds() {
            return BattleMode.this.getBounds();
         }
      }));
      // The frame is painted once here; setPaused raises the count while paused.
      this.frameGroup.paintsLeft = 1;
      this.footerSprite = new Sprite(this.footerImage);
      this.footerSprite.alignTop(this.boardSprite.getBottom() + footerGap);
      this.footerSprite.pos[0] = GameView.viewWidth / 2;
      this.frameGroup.addChild(this.footerSprite);
      // Adding a child clips the group's model to the children's bounds (the empty footer), which
      // would stop the painter from drawing; the painter covers the whole view.
      this.frameGroup.getModel().setClip(null);
      this.insertChild(this.frameGroup, 0);
      this.snakeSprite = new Sprite(this.bodySprites[0]);
      this.wallSprite = new Sprite(this.wallTiles);
      this.headSprite = new Sprite(this.headSprites[0]);
      this.headSprite.setType((short)6);
      this.tailSprite = new Sprite(this.tailSprites[0]);
      this.decorSpriteA = new Sprite(this.decorATile);
      this.decorSpriteC = new Sprite(this.decorCTile);
      this.spawnPointSprite = new Sprite(this.spawnPointTile);
      this.decorSpriteB = new Sprite(this.decorBTile);
      this.backgroundSprite = new Sprite(this.backgroundTile);
      this.cellSprites = new Sprite[cols][rows];
      this.liveSprites = new Vector();
      this.liveSpriteGroup = new ChildGroup();
   }

   /**
    * A four-digit Grid that shows value, placed at (x, y) and removed after lifetime frames.
    */
   private final Sprite createNumberSprite(int x, int y, int value, int lifetime) {
      Grid grid = new Grid(x, y, 4, this.digitsDrawable);
      grid.setLeadingZeroMode(1);
      grid.setPadding(2);
      grid.setAlignment(-1);
      grid.setTargetValue(value);
      grid.setDelay((short)lifetime);
      grid.setFlag(1024, true);
      this.addChild(grid);
      return grid;
   }

   /**
    * Shows the points over the cell and keeps them for the largest short delay, 32767 frames.
    */
   public final Sprite showScorePopup(int x, int y, int value) {
      Sprite popup = this.createNumberSprite(x, y, value, 32767);
      this.styleScorePopup(popup);
      return popup;
   }

   private final void styleScorePopup(Sprite popup) {
      LayoutConstraint layout = new AlignedLayout(popup, 16);
      layout.setConstraint(3, -4);
      layout.setConstraint(10220222, 0);
      layout.setConstraint(4, 10);
      popup.setLayout(layout);
      popup.setLimits(0, -8, GameView.viewWidth, 32767);
      popup.setModeY((byte)19);
      popup.setType((short)15);
   }

   /**
    * Saves after advanceLevel, so the stored level, speed and lives are those of the level about
    * to start.
    */
   private final void nextLevel() {
      this.advanceLevel();

      try {
         this.saveGame();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.beginTailShrink();
   }

   /**
    * State 7: every stepDelay frames onSpriteAction removes one tail cell, until the snake is 4
    * long, then the wipe starts.
    */
   private final void beginTailShrink() {
      this.state = 7;
      this.boardSprite.setTimer((short)this.stepDelay, (byte)10);
      this.boardSprite.listener = this;
   }

   /**
    * State 11: the board opens from the board sprite's vertical position outward, 2 pixels per
    * tick; the focus band starts at zero height.
    */
   private final void beginReveal() {
      this.state = 11;
      this.transitionStep = 0;
      this.drawBoard();
      this.setFocusArea(0, this.boardSprite.pos[1] - this.transitionStep, GameView.viewWidth, this.boardSprite.pos[1] + this.transitionStep - (this.boardSprite.pos[1] - this.transitionStep));
      this.boardSprite.setTimer(1, (byte)14);
   }

   /**
    * With a 114-pixel board the band passes 57 after 29 ticks, at 58, then the whole board is
    * focused and the intro ring starts.
    */
   private final void stepReveal() {
      this.transitionStep += 2;
      if(this.transitionStep > boardPixelH / 2) {
         this.focusBoard();
         this.showSnakeIntro();
         return;
      }

      this.boardSprite.setTimer(1, (byte)14);
      this.setFocusArea(0, this.boardSprite.pos[1] - this.transitionStep, GameView.viewWidth, this.boardSprite.pos[1] + this.transitionStep - (this.boardSprite.pos[1] - this.transitionStep));
      // Puts this screen's paint on the canvas so the coloured edge lines are drawn for this tick.
      super.canvas.addEntity(new Sprite(new Drawable(this)));
   }

   /**
    * Draws five lines on each side of the moving edge in the colorCycle shades, starting from
    * frame count mod 5 so the colours move from frame to frame: frame 7 gives shades 2, 3, 4, 0,
    * 1. In state 11 the edges move outward from the middle; otherwise they close in from top and
    * bottom.
    */
   public boolean paint(Graphics graphics, int x, int y) {
      if(this.transitionStep <= boardPixelH / 2 && this.transitionStep >= 0) {
         int colorIndex = super.canvas.getFrames() % colorCycle.length;

         for(int i = 0; i < colorCycle.length; ++i) {
            graphics.setColor(colorCycle[colorIndex][0], colorCycle[colorIndex][1], colorCycle[colorIndex][2]);
            if(this.state == 11) {
               int upper = this.pos[1] + this.boardSprite.pos[1] - this.transitionStep - i;
               int lower = this.pos[1] + this.boardSprite.pos[1] + this.transitionStep + i;
               if(upper >= this.boardSprite.getTop() + this.pos[1]) {
                  graphics.drawLine(this.boardSprite.getLeft(), upper, this.boardSprite.getRight() - 1, upper);
               }

               if(lower < this.boardSprite.getBottom() + this.pos[1]) {
                  graphics.drawLine(this.boardSprite.getLeft(), lower, this.boardSprite.getRight() - 1, lower);
               }
            } else {
               int upper = this.pos[1] + this.boardSprite.getTop() + this.transitionStep + i;
               int lower = this.pos[1] + this.boardSprite.getBottom() - this.transitionStep - i;
               if(upper >= this.boardSprite.getTop() + this.pos[1]) {
                  graphics.drawLine(this.boardSprite.getLeft(), upper, this.boardSprite.getRight() - 1, upper);
               }

               if(lower < this.boardSprite.getBottom() + this.pos[1]) {
                  graphics.drawLine(this.boardSprite.getLeft(), lower, this.boardSprite.getRight() - 1, lower);
               }
            }

            colorIndex = (colorIndex + 1) % colorCycle.length;
         }

         return true;
      }

      return false;
   }

   /**
    * Starts the board wipe after a level end, a death or a new game: stops the level timers,
    * bursts and removes every food sprite, then moves to state 8 and ticks every frame with board
    * action 13.
    */
   private final void beginWipe() {
      this.playMusic();
      this.foodTimer.listener = null;
      this.foodTimer.detach();
      this.hatchTimer.listener = null;
      this.hatchTimer.detach();
      Sprite sprite = this.liveSpriteGroup.getFirstChild();
      Vector removed = new Vector();

      // Food cells are collected first and their sprites removed after the loop, so removing
      // children does not disturb the walk along sprite.linked.
      for(; sprite != null; sprite = sprite.linked) {
         if(sprite.getType() == 13 || sprite.getType() == 7 || sprite.getType() == 8) {
            sprite.hide();
            int[] bounds = sprite.getBounds();
            this.redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            this.redrawCellsIn(bounds[0], bounds[1], bounds[2], bounds[3]);
            --this.foodCount;
            int[] cell = (int[])sprite.userData;
            this.burstAt(cell[0], cell[1]);
            this.cellFlags[cell[0]][cell[1]] &= ~0x80000;
            this.cellFlags[cell[0]][cell[1]] &= ~0x200;
            this.cellFlags[cell[0]][cell[1]] &= ~0x8000;
            this.cellFlags[cell[0]][cell[1]] &= ~0x800;
            removed.addElement(cell);
         }
      }

      Enumeration cells = removed.elements();

      while(cells.hasMoreElements()) {
         int[] cell = (int[])cells.nextElement();
         this.removeLiveSprite(cell[0], cell[1]);
      }

      this.state = 8;
      this.transitionStep = 0;
      this.boardSprite.setTimer(1, (byte)13);
      super.canvas.addEntity(new Sprite(new Drawable(this)));
   }

   /**
    * Repaints 2 more pixels from the top and bottom each tick, with the scanlines of state 8; with
    * a 114-pixel board it finishes at step 58 and action 12 loads and reveals the level.
    */
   private final void stepWipe() {
      this.transitionStep += 2;
      if(this.transitionStep > boardPixelH / 2) {
         this.focusBoard();
         this.boardSprite.setTimer(1, (byte)12);
         return;
      }

      this.boardSprite.setTimer(1, (byte)13);
      this.redrawRect(0, 0, boardPixelW, this.transitionStep);
      this.redrawRect(0, boardPixelH - this.transitionStep, boardPixelW, this.transitionStep);
   }

   /**
    * Returns true when the new head cell kills the snake: a wall, a spawn point, or a snake cell
    * that holds no enemy head. Outside state 1 (the menu and its exit) nothing blocks.
    */
   private final boolean isBlocked() {
      if(this.state != 1) {
         return false;
      }

      if((this.cellFlags[this.headX][this.headY] & 0x400) <= 0 && (this.cellFlags[this.headX][this.headY] & 0x800000) <= 0) {
         if((this.cellFlags[this.headX][this.headY] & 0x100) > 0) {
            boolean hitEnemy = false;
            Enumeration enemies = this.enemySnakes.elements();

            while(enemies.hasMoreElements()) {
               GridMover enemy = (GridMover)enemies.nextElement();
               if(enemy.headX == this.headX && enemy.headY == this.headY) {
                  enemy.die(this.headX, this.headY);
                  hitEnemy = true;
               }
            }

            // An enemy head on that cell dies; with passOnHit set the move then goes
            // through.
            if(hitEnemy) {
               return !passOnHit;
            }

            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * State 2 makes updateGame remove one segment per frame, starting at (x, y), the last cell the
    * head reached. A life goes now; the HUD only shows counts of zero or more.
    */
   private final void killSnake(int x, int y) {
      this.headSprite.detach();
      this.state = 2;
      this.headX = x;
      this.headY = y;
      --this.lives;
      if(this.lives >= 0) {
         this.updateLabel(super.canvas.getText("M_SNAKE_LIVES"), this.lives);
      }

      int[] origin = this.cellToScreen(x, y);
      Ring ring = new Ring();
      ring.color = ringColor;
      ring.shade = ringShade;
      ring.setCircleCount(6);
      ring.radius = GameView.viewWidth;
      Sprite ringSprite = new Sprite(origin[0] + bodyTileW / 2, origin[1] + bodyTileH / 2, new Drawable(ring));
      // A game over skipped by a key removes the ring with the other effects (23).
      ringSprite.setType((short)23);
      this.addChild(ringSprite);
      // The ring takes type 23 so removeGameOverEffects can remove it.
      if(!musicMode) {
         MenuGameCanvas.playTone(deadSoundId, 1);
      }

   }

   /**
    * Walks from the dead head back toward the tail through the entry bits: 0x10 means the snake
    * came from the left, so the next cell is headX − 1, wrapping at the edges; e.g. from (0, 5)
    * with 0x10 it goes to (18, 5). Each cell is cleared, redrawn and burst.
    */
   private final void removeSegment(int x, int y) {
      // When the count reaches zero the next call sets state 3; the end of a burst then decides
      // between retry and game over in onSpriteRemoved.
      if(this.snakeLength == 0) {
         this.state = 3;
         return;
      }

      if(x == this.tailX && y == this.tailY) {
         this.tailSprite.detach();
      }

      switch(this.cellFlags[x][y] & 0xf0) {
      case 16:
         --this.headX;
         if(this.headX < 0) {
            this.headX = cols - 1;
         }
         break;
      case 32:
         ++this.headX;
         if(this.headX >= cols) {
            this.headX = 0;
         }
         break;
      case 64:
         --this.headY;
         if(this.headY < 0) {
            this.headY = rows - 1;
         }
         break;
      case 128:
         ++this.headY;
         if(this.headY >= rows) {
            this.headY = 0;
         }
         break;
      default:
         break;
      }

      this.cellFlags[x][y] = 0;
      this.redrawCell(x, y);
      this.burstAt(x, y);
      --this.snakeLength;
   }

   public final void burstAt(int x, int y) {
      this.spawnBurst(1, x, y);
   }

   /**
    * Kind 1 uses the main burst frames, any other kind the alternate ones; each sprite plays once
    * and reports its removal as type 1.
    */
   public final void spawnBurst(int kind, int x, int y) {
      int[] origin = this.cellToScreen(x, y);
      Drawable burst;
      if(kind == 1) {
         burst = this.burstDrawable.copy();
      } else {
         burst = this.altBurstDrawable.copy();
      }

      burst.setCount(1);
      burst.setLoopMode(2);
      Sprite sprite = new Sprite(burst);
      sprite.alignLeft(origin[0]);
      sprite.alignTop(origin[1]);
      sprite.setType((short)1);
      sprite.listener = this;
      this.addChild(sprite);
   }

   /**
    * Screen position of a cell's top-left corner; e.g. column 3, row 2 with 6-pixel cells is board
    * left + 18, board top + 12.
    */
   public final int[] cellToScreen(int x, int y) {
      this.pointBuf[0] = this.boardSprite.getLeft() + x * cellSize;
      this.pointBuf[1] = this.boardSprite.getTop() + y * cellSize;
      return this.pointBuf;
   }

   /**
    * Same offsets inside the board image, without the board's screen position.
    */
   public final int[] cellToPixel(int x, int y) {
      this.pointBuf[0] = x * cellSize;
      this.pointBuf[1] = y * cellSize;
      return this.pointBuf;
   }

   private final void stepSnake() {
      this.moveCounter = 0;
      // The old head cell gets its exit bit before the head moves, so body frames and the tail's
      // later moves can follow the path.
      this.cellFlags[this.headX][this.headY] |= this.direction;
      this.lastDirection = this.direction;
      int oldX = this.headX;
      int oldY = this.headY;
      boolean hitEdge = false;
      switch(this.direction) {
      case 1:
         --this.headX;
         if(this.headX < 0) {
            if(this.wrapAround) {
               this.headX = cols - 1;
            } else {
               this.headX = 0;
               hitEdge = true;
            }
         }

         if(this.isBlocked()) {
            this.killSnake(oldX, oldY);
            return;
         }

         // The new cell records the side entered from, opposite to the move: moving left sets
         // 0x20, right 0x10, up 0x80, down 0x40.
         this.cellFlags[this.headX][this.headY] |= 0x20;
         break;
      case 2:
         ++this.headX;
         if(this.headX == cols) {
            if(this.wrapAround) {
               this.headX = 0;
            } else {
               this.headX = cols - 1;
               hitEdge = true;
            }
         }

         if(this.isBlocked()) {
            this.killSnake(oldX, oldY);
            return;
         }

         this.cellFlags[this.headX][this.headY] |= 0x10;
         break;
      case 4:
         --this.headY;
         if(this.headY < 0) {
            if(this.wrapAround) {
               this.headY = rows - 1;
            } else {
               this.headY = 0;
               hitEdge = true;
            }
         }

         if(this.isBlocked()) {
            this.killSnake(oldX, oldY);
            return;
         }

         this.cellFlags[this.headX][this.headY] |= 0x80;
         break;
      case 8:
         ++this.headY;
         if(this.headY == rows) {
            if(this.wrapAround) {
               this.headY = 0;
            } else {
               this.headY = rows - 1;
               hitEdge = true;
            }
         }

         if(this.isBlocked()) {
            this.killSnake(oldX, oldY);
            return;
         }

         this.cellFlags[this.headX][this.headY] |= 0x40;
         break;
      default:
         break;
      }

      this.cellFlags[this.headX][this.headY] |= 0x100;
      // Eating marks the cell 0x1000, so it draws with the full-body frame until the tail passes.
      if((this.cellFlags[this.headX][this.headY] & 0x200) > 0 || (this.cellFlags[this.headX][this.headY] & 0x8000) > 0) {
         this.eatFood(this.headX, this.headY);
         this.cellFlags[this.headX][this.headY] |= 0x1000;
      }

      if((this.cellFlags[this.headX][this.headY] & 0x80000) > 0) {
         this.eatBonus(this.headX, this.headY);
         this.cellFlags[this.headX][this.headY] |= 0x1000;
      }

      // At a clamped edge the head is hidden and only its cell is redrawn; otherwise the old head
      // cell turns into body and the new head is drawn.
      if(!hitEdge) {
         this.redrawCell(oldX, oldY);
         this.drawCell(oldX, oldY, false);
         this.drawCell(this.headX, this.headY, false);
      } else {
         this.headVisible = false;
         this.redrawCell(this.headX, this.headY);
         this.drawCell(this.headX, this.headY, false);
      }

      if(this.growCount == 0) {
         // Menu exit: after confirm (state 5) the snake keeps moving until its head reaches the
         // tail cell, then after 2 × stepDelay frames action 11 loads the first level and state 10
         // stops the stepping.
         if(this.state == 5 && this.headX == this.tailX && this.headY == this.tailY) {
            this.leaveMenu();
            this.tailSprite.detach();
            this.boardSprite.setTimer((short)(this.stepDelay * 2), (byte)11);
            this.state = 10;
         } else if(this.state == 9 && this.headX == this.tailX && this.headY == this.tailY) {
            this.boardSprite.setTimer((short)(this.stepDelay * 2), (byte)12);
            this.tailSprite.detach();
            this.state = 10;
         }

         this.moveTail();
      } else {
         ++this.snakeLength;
         --this.growCount;
      }

   }

   /**
    * Example at multiplier 5: foodValue 195 goes to 200, whose 1000 points exceed 999, so it stays
    * 195 (975 shown). A food of the same kind is scheduled 24 × stepDelay frames later.
    */
   private final void eatFood(int x, int y) {
      if(!musicMode) {
         MenuGameCanvas.playTone(arpDownSoundId, 1);
      }

      int kind = this.decodeFoodKind(x, y);
      this.removeFoodAt(x, y);
      ++this.growCount;
      this.eating = true;
      this.addScore(this.foodValue, this.headX, this.headY);
      this.foodValue += 5;
      if(this.foodValue * this.scoreMultiplier > 999) {
         this.foodValue -= 5;
      }

      this.updateLabel(super.canvas.getText("M_SNAKE_FOOD"), this.foodValue * this.scoreMultiplier);
      this.scheduleFood(kind, 24 * this.stepDelay);
   }

   /**
    * Lowers the food value by 5, but not below 5, and updates the label.
    */
   public final void reduceFoodValue() {
      this.foodValue -= 5;
      if(this.foodValue < 5) {
         this.foodValue = 5;
      }

      this.updateLabel(super.canvas.getText("M_SNAKE_FOOD"), this.foodValue * this.scoreMultiplier);
   }

   /**
    * A bonus removes one tail cell while the snake is longer than 4, scores bonusValue without a
    * popup, schedules a random food and doubles the next bonus: 10, 20, 40.
    */
   private final void eatBonus(int x, int y) {
      this.removeFoodAt(x, y);
      if(this.foodCount == 0) {
         this.bonusActive = false;
      }

      if(this.snakeLength > 4) {
         this.moveTail();
         --this.snakeLength;
      }

      this.eating = true;
      this.addToScore(this.bonusValue);
      this.scheduleFood(GameView.randomInt(4), 24 * this.stepDelay);
      this.bonusValue *= 2;
   }

   /**
    * Clears the ripe-food bit, the foodCells entry and the live sprite, repaints the area and
    * lowers foodCount. Without a sprite at the cell it only logs, and foodCount is left as it was.
    */
   public final void removeFoodAt(int x, int y) {
      this.cellFlags[x][y] &= ~0x200;

      for(int i = 0; i < this.foodCells.size(); ++i) {
         int[] cell = (int[])this.foodCells.elementAt(i);
         if(cell[0] == x && cell[1] == y) {
            this.foodCells.removeElementAt(i);
            break;
         }
      }

      Sprite sprite = this.getSpriteAt(x, y);
      if(sprite == null) {
         System.out.println(new StringBuffer().append("WARNING: live sprite was null! ").append(x).append(" ").append(y).toString());
         return;
      }

      this.removeLiveSprite(x, y);
      int[] bounds = sprite.getBounds();
      this.redrawRect(bounds[0], bounds[1], bounds[2], bounds[3]);
      this.redrawCellsIn(bounds[0], bounds[1], bounds[2], bounds[3]);
      --this.foodCount;
   }

   /**
    * Moves the tail one cell along its exit bit. The mask 0x11ff clears exit, entry, snake and
    * swallowed-food bits and keeps walls, food and spawn points.
    */
   private final void moveTail() {
      int exitDir = this.cellFlags[this.tailX][this.tailY] & 0xf;
      this.cellFlags[this.tailX][this.tailY] &= ~0x11ff;
      this.redrawCell(this.tailX, this.tailY);
      switch(exitDir) {
      case 1:
         --this.tailX;
         if(this.tailX < 0 && this.wrapAround) {
            this.tailX = cols - 1;
         }
         break;
      case 2:
         ++this.tailX;
         if(this.tailX == cols && this.wrapAround) {
            this.tailX = 0;
         }
         break;
      case 4:
         --this.tailY;
         if(this.tailY < 0 && this.wrapAround) {
            this.tailY = rows - 1;
         }
         break;
      case 8:
         ++this.tailY;
         if(this.tailY == rows && this.wrapAround) {
            this.tailY = 0;
         }
         break;
      default:
         break;
      }

      this.redrawCell(this.tailX, this.tailY);
      this.drawSnakeCell(this.tailX, this.tailY);
   }

   /**
    * A one-shot timer of type 5 whose value 1 + kind is read back in onSpriteAction, where values
    * 1 to 4 spawn kinds 0 to 3.
    */
   public final void scheduleFood(int kind, int delay) {
      Sprite timer = new Sprite();
      timer.listener = this;
      timer.setTimer(delay, (byte)(1 + kind));
      timer.setType((short)5);
      this.addChild(timer);
   }

   /**
    * Picks a random cell and scans forward row by row, wrapping at the bottom, to the first free
    * one; e.g. from a taken (18, 5) it tries (0, 6) next.
    */
   private final void spawnFood(int kind) {
      int x = GameView.randomInt(cols);
      int y = GameView.randomInt(rows);
      ++this.foodCount;

      while(!this.isFreeCell(x, y)) {
         ++x;
         if(x == cols) {
            x = 0;
            ++y;
            if(y == rows) {
               y = 0;
            }
         }
      }

      // A new food is marked as appearing (0x8000) with a live sprite (0x800). Once the appear
      // animation ends, onSpriteChanged turns it into ripe food (0x200).
      this.cellFlags[x][y] |= 0x8800 | this.encodeFoodKind(kind);
      this.foodCells.addElement(new int[]{x, y});
      Drawable appear = this.foodSpawnDrawable.copy();
      appear.setCount(1);
      appear.next = this.foodDrawable.copy();
      Sprite sprite = new Sprite(appear);
      int[] pixel = this.cellToPixel(x, y);
      sprite.pos[0] = pixel[0] + cellSize / 2;
      sprite.pos[1] = pixel[1] + cellSize / 2;
      sprite.userData = new int[]{x, y};
      sprite.setType((short)8);
      this.placeSprite(sprite, x, y);
      sprite.listener = this;
   }

   /**
    * Places an egg on a spawn point that has neither an egg nor an enemy, starting at a random
    * one; returns false when the point it stops at already holds an egg. Callers must make sure
    * spawnPoints is not empty.
    */
   private final boolean spawnEgg() {
      int start = GameView.randomInt(this.spawnPoints.size());
      int index = start;
      int x;
      int y;

      // Look for a spawn point without an egg or enemy, starting at a random one.
      do {
         int[] point = (int[])this.spawnPoints.elementAt(index);
         x = point[0];
         y = point[1];
         index = (index + 1) % this.spawnPoints.size();
      } while(((this.cellFlags[x][y] & 0x400000) > 0 || (this.cellFlags[x][y] & 0x200000) > 0) && index != start);

      if((this.cellFlags[x][y] & 0x400000) > 0) {
         return false;
      }

      Drawable egg = this.hatchDrawable.copy();
      egg.next = new Drawable();
      // 0x400000 marks the egg and 0x800 the live sprite; the chained empty Drawable triggers
      // onSpriteChanged when the hatch animation ends.
      this.cellFlags[x][y] |= 0x400800;
      Sprite sprite = new Sprite(egg);
      int[] pixel = this.cellToPixel(x, y);
      sprite.pos[0] = pixel[0] + cellSize / 2;
      sprite.pos[1] = pixel[1] + cellSize / 2;
      sprite.userData = new int[]{x, y};
      sprite.setType((short)18);
      this.placeSprite(sprite, x, y);
      sprite.listener = this;
      return true;
   }

   /**
    * Removes the first entry matching (x, y) and clears the spawn-point flag; spawnPointCount
    * drops by one either way.
    */
   private final void removeSpawnPoint(int x, int y) {
      for(int i = 0; i < this.spawnPoints.size(); ++i) {
         int[] point = (int[])this.spawnPoints.elementAt(i);
         if(point[0] == x && point[1] == y) {
            this.spawnPoints.removeElementAt(i);
            break;
         }
      }

      this.cellFlags[x][y] &= ~0x800000;
      --this.spawnPointCount;
   }

   private final void addEnemy(int x, int y) {
      this.removeSpawnPoint(x, y);
      // The spawn point becomes an enemy snake, so a level ends once every point has hatched and
      // every enemy has died.
      GridMover enemy = new GridMover(this, this.cellFlags, x, y, this.enemyLength - 1);
      enemy.stepDelay = this.enemyStepDelay;
      enemy.relaxInterval = this.enemyRelaxInterval;
      this.enemySnakes.addElement(enemy);
      ++this.enemyCount;
   }

   private final void removeEnemy(GridMover enemy) {
      // A removed enemy restarts the hatch timer for the next tick while spawn points remain.
      if(this.spawnPointCount > 0) {
         this.hatchTimer.setTimer(1, (byte)17);
      }

      this.enemySnakes.removeElement(enemy);
      --this.enemyCount;
   }

   /**
    * A cell is free when it holds no snake, food, appearing food, wall, '-' tile, special tile or
    * spawn point, and no food or appearing food stands right next to it on the left or right.
    */
   private final boolean isFreeCell(int x, int y) {
      if((this.cellFlags[x][y] & 0x100) <= 0 && (this.cellFlags[x][y] & 0x200) <= 0 && (this.cellFlags[x][y] & 0x8000) <= 0
            && (this.cellFlags[x][y] & 0x400) <= 0 && (this.cellFlags[x][y] & 0x100000) <= 0 && (this.cellFlags[x][y] & 0x40000) <= 0
            && (this.cellFlags[x][y] & 0x800000) <= 0) {
         if(x > 0 && ((this.cellFlags[x - 1][y] & 0x200) > 0 || (this.cellFlags[x - 1][y] & 0x8000) > 0)) {
            return false;
         }

         if(x < cols - 1 && ((this.cellFlags[x + 1][y] & 0x200) > 0 || (this.cellFlags[x + 1][y] & 0x8000) > 0)) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * Food kinds 0 to 3 live in bits 13 and 14: kind 3 gives 0x6000, and decoding shifts it back to
    * 3.
    */
   private final int encodeFoodKind(int kind) {
      return kind << 13;
   }

   private final int decodeFoodKind(int x, int y) {
      return (this.cellFlags[x][y] & 0x6000) >> 13;
   }

   /**
    * Points of 1 or less get no popup; the popup shows points × scoreMultiplier at the cell.
    */
   public final void addScore(int points, int x, int y) {
      this.addToScore(points);
      if(points > 1) {
         int[] origin = this.cellToScreen(x, y);
         this.showScorePopup(origin[0], origin[1], points * this.scoreMultiplier);
      }

   }

   public final void addToScore(int points) {
      this.score += points * this.scoreMultiplier;
      this.updateLabel(super.canvas.getText("M_SNAKE_SCORE"), this.score);
   }

   /**
    * Handles sprites that the engine removed, by type. Type 1 is a burst, 2 the game-over message,
    * 4 and 27 scheduled events, 7 ripe food, 22 the intro ring, 23 a letter ring and 28 the final
    * delay.
    */
   public void onSpriteRemoved(Sprite sprite) {
      switch(sprite.getType()) {
      case 1:
         if(this.state == 3) {
            // State 16 waits for the outcome, so the bursts that end after this one do not
            // schedule it again.
            this.state = 16;
            if(this.lives < 0) {
               super.canvas.clearSaveData();
               // With no lives left, the saved game is cleared and the game-over message follows
               // after 24 frames; otherwise event 27 retries the level after 24 frames.
               this.scheduleEvent(4, 24);
               break;
            }

            this.scheduleEvent(27, 24);
         }
         break;
      case 2:
         this.state = 13;
         this.finishBattle();
         break;
      case 4:
         this.showGameOver();
         break;
      case 7: {
         // A ripe food removed by the engine frees its cell and is replaced by a random kind after
         // 24 × stepDelay frames.
         int[] cell = (int[])sprite.userData;
         this.removeFoodAt(cell[0], cell[1]);
         this.scheduleFood(GameView.randomInt(4), 24 * this.stepDelay);
         break;
      }
      case 22:
         this.redrawSnakeCells();
         this.showStartPrompt();
         break;
      case 23: {
         this.letterSprites[this.letterIndex - 1].startBlinking(0);
         if(this.letterIndex < 8) {
            this.highlightNextLetter();
            break;
         }

         this.startFinalEffects();
         Sprite timer = new Sprite();
         timer.setType((short)28);
         timer.setDelay((short)120);
         timer.listener = this;
         this.addChild(timer);
         break;
      }
      case 27:
         this.retryLevel();
         break;
      case 28:
         if(this.state == 13) {
            this.removeGameOverEffects();
            this.finishBattle();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Called when a sprite's drawable moves on to its chained next one: food turns from appearing
    * (type 8) to ripe (type 7), and an egg (type 18) hatches into an enemy.
    */
   public void onSpriteChanged(Sprite sprite, Drawable drawable) {
      switch(sprite.getType()) {
      case 8: {
         sprite.setType((short)7);
         int[] cell = (int[])sprite.userData;
         this.cellFlags[cell[0]][cell[1]] &= ~0x8000;
         this.cellFlags[cell[0]][cell[1]] |= 0x200;
         break;
      }
      case 18: {
         sprite.listener = null;
         sprite.detach();
         int[] cell = (int[])sprite.userData;
         this.cellFlags[cell[0]][cell[1]] &= ~0x400000;
         // A hatched egg frees its cell and turns into an enemy snake at the same place.
         this.removeLiveSprite(cell[0], cell[1]);
         this.addEnemy(cell[0], cell[1]);
         break;
      }
      default:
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
    * Timer callbacks by sprite type: food timers of type 5, the board's transition timers of type
    * 10, the repeating food timer of type 16 and the egg timer of type 21.
    */
   public void onSpriteAction(Sprite sprite, int value) {
      switch(sprite.getType()) {
      case 5:
         // The condition reads as (fewer than six foods and state 1) or state 6; the timer is then
         // dropped whatever happened.
         if(this.foodCount < 6 && this.state == 1 || this.state == 6) {
            switch(value) {
            case 1:
               this.spawnFood(0);
               break;
            case 2:
               this.spawnFood(1);
               break;
            case 3:
               this.spawnFood(2);
               break;
            case 4:
               this.spawnFood(3);
               break;
            default:
               break;
            }
         }

         sprite.listener = null;
         sprite.detach();
         break;
      case 10:
         switch(value) {
         // Tail shrink: remove one tail cell per stepDelay frames until the length is 4, then
         // wipe.
         case 10:
            this.moveTail();
            --this.snakeLength;
            if(this.snakeLength > 4) {
               sprite.setTimer((short)this.stepDelay, (byte)10);
               break;
            }

            this.beginWipe();
            break;
         case 11:
            this.initLevel();
            this.beginWipe();
            break;
         case 12:
            this.initLevel();
            this.beginReveal();
            break;
         case 13:
            this.stepWipe();
            break;
         case 14:
            this.stepReveal();
            break;
         default:
            break;
         }
         break;
      // Spawns the next kind in turn while fewer than six foods stand, then re-arms for 48 ×
      // stepDelay frames; e.g. stepDelay 3 gives 144.
      case 16:
         if(this.foodCount < 6) {
            this.spawnFood(this.nextFoodKind);
            this.nextFoodKind = (this.nextFoodKind + 1) % 4;
         }

         sprite.setTimer(48 * this.stepDelay, (byte)9);
         break;
      // Lays an egg while spawn points remain and re-arms for hatchDelay frames.
      case 21:
         if(this.spawnPointCount > 0) {
            this.spawnEgg();
         }

         sprite.setTimer((short)this.hatchDelay, (byte)17);
         break;
      default:
         break;
      }

   }

   public boolean onSpritePointer(Sprite sprite, int kind, int x, int y) {
      switch(sprite.getType()) {
      case 29:
         this.confirmYes();
         return true;
      case 30:
         this.confirmNo();
         return true;
      default:
         return super.onSpritePointer(sprite, kind, x, y);
      }
   }

   /**
    * Starts again from level 1: resetStats, a fresh level, then the wipe and reveal, with the game
    * font and HUD restored.
    */
   private final void confirmYes() {
      this.setFlag(1024, true);
      MenuGameCanvas.setDefaultFont(this.gameFont);
      this.resetScreen();
      if(this.arrowGroup != null) {
         this.arrowGroup.detach();
      }

      this.retryGroup.setFlag(64, false);
      this.retryGroup.detach();
      this.resetStats();
      this.initLevel();
      this.beginWipe();
      this.refreshLayout();
      this.frameGroup.paintsLeft = 1;
      super.canvas.flush();
      this.focusBoard();
      this.updateLabel(super.canvas.getText("M_SNAKE_SCORE"), this.score);
   }

   /**
    * Closes the prompt and leaves the game.
    */
   private final void confirmNo() {
      this.retryGroup.setFlag(64, false);
      this.retryGroup.detach();
      this.exitGame();
   }

   /**
    * Starting values of a new game; loadGame sets the same growth and enemy values before
    * replaying levels.
    */
   private final void resetStats() {
      this.startGrowth = 2;
      this.score = 0;
      this.level = 1;
      this.lives = 2;
      this.enemyRelaxInterval = 5;
      this.enemyLength = 4;
      // hatchDelay is in frames and drops by 96 each level in advanceLevelSettings.
      this.hatchDelay = 1440;
   }

   /**
    * The record "bsnake_dif" holds the difficulty as one int; loadDifficulty reads it back.
    */
   private final void saveDifficulty() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.difficultyLevel);
      byte[] data = bytes.toByteArray();
      out.close();
      MenuGameCanvas.writeRecord("bsnake_dif", data);
   }

   private final void loadDifficulty() throws Exception {
      DataInputStream in = MenuGameCanvas.openRecord("bsnake_dif");
      this.difficultyLevel = in.readInt();
      in.close();
      this.setDifficulty(this.difficultyLevel);
   }

   /**
    * Builds a new game only when the screen is not already active.
    */
   public void onStart() {
      if(!this.isActive()) {
         this.newGame();
      }

   }

   /**
    * initResources must run first: it creates cellFlags and the sprites that initMenu uses.
    */
   public void newGame() {
      this.initResources();
      this.resetStats();
      this.initMenu();
   }

   /**
    * Six ints in a fixed order; loadGame reads them in the same order, so both must change
    * together.
    */
   public void saveGame() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.score);
      out.writeInt(this.level);
      out.writeInt(this.stepDelay);
      out.writeInt(this.scoreMultiplier);
      out.writeInt(this.foodValue);
      out.writeInt(this.lives);
      out.close();
      super.canvas.saveData(bytes.toByteArray());
   }

   /**
    * Resets the values that advanceLevelSettings steps, reads the save, rebuilds resources and
    * replays the level changes, then reveals the saved level. Example: a save at level 6 makes
    * five advanceLevel calls, after which the saved stepDelay and lives overwrite the replayed
    * ones.
    */
   public void loadGame() throws Exception {
      this.startGrowth = 2;
      this.enemyRelaxInterval = 5;
      this.enemyLength = 4;
      this.hatchDelay = 1440;
      DataInputStream in = super.canvas.openSaveData();
      this.score = in.readInt();
      int savedLevel = in.readInt();
      int savedDelay = in.readInt();
      this.scoreMultiplier = in.readInt();
      this.foodValue = in.readInt();
      int savedLives = in.readInt();
      in.close();
      this.initResources();
      this.updateLabel(super.canvas.getText("M_SNAKE_FOOD"), this.foodValue * this.scoreMultiplier);
      this.updateLabel(super.canvas.getText("M_SNAKE_SCORE"), this.score);
      this.redrawRect(0, 0, boardPixelW, boardPixelH);
      // Level 1 is where resetStats starts a new game, so the loop applies the same level steps
      // that the saved game went through.
      this.level = 1;

      // Replay the level progression so the settings match the saved level. Speed and lives were
      // saved with the steps already applied, so the saved values are put back afterwards.
      while(this.level < savedLevel) {
         this.advanceLevel();
      }

      this.stepDelay = savedDelay;
      this.lives = savedLives;
      this.updateLabel(super.canvas.getText("M_SNAKE_LIVES"), this.lives);

      this.initLevel();
      this.playMusic();
      this.beginReveal();
   }

   /**
    * Frees the sheet, board image and HUD, restores the saved font and stops sounds.
    */
   public void onDestroy() {
      super.destroyResources();
      this.spriteSheet.release();
      this.spriteSheet = null;
      this.boardImage = null;
      this.boardGraphics = null;
      this.releaseHud();
      this.boardDrawable.release();
      if(this.titleGroup != null) {
         this.titleGroup.detach();
      }

      MenuGameCanvas.setDefaultFont(this.savedFont);
      GameView.engine.clearSounds();
      // -1 makes paint draw nothing once the screen is gone.
      this.transitionStep = -1;
   }

   /**
    * Pausing restores the system font, keeps the frame painting, hides the title and stops sound;
    * resuming reverses that and repaints only the menu box in state 4, or the board otherwise.
    */
   public void setPaused(boolean paused) {
      if(paused) {
         MenuGameCanvas.setDefaultFont(this.savedFont);
         this.frameGroup.paintsLeft = 804001;
         this.refreshLayout();
         if(this.titleGroup != null) {
            this.titleGroup.hide();
         }

         GameView.engine.clearSounds();
         this.musicStarted = false;
      } else {
         this.refreshLayout();
         MenuGameCanvas.setDefaultFont(this.gameFont);
         this.frameGroup.paintsLeft = 1;
         if(this.titleGroup != null) {
            this.titleGroup.showStatic();
         }

         if(this.difficultyGroup != null) {
            this.difficultyGroup.showStatic();
            this.difficultyGroup.paintsLeft = 1;
         }

         super.canvas.flush();
         if(this.state == 4) {
            this.repaintMenu();
         } else {
            this.focusBoard();
         }

         this.playMusic();
      }
   }

   /**
    * Runs once per frame: state work, snake stepping, sprite animation and redraw, enemy updates
    * and the level-clear check. States 8, 11, 14 and the last listed value return at once, so no
    * sprite or enemy moves during those.
    */
   public boolean updateGame() {
      this.eating = false;
      handleState: {
         switch(this.state) {
         // Play, menu exit and state 9 only step the snake.
         case 1:
         case 5:
         case 9:
            break;
         // One segment of the dead snake goes each frame until removeSegment sets state 3.
         case 2:
            this.removeSegment(this.headX, this.headY);
            break handleState;
         case 4:
            // On the menu the snake circles around the difficulty box.
            if(this.headX == menuLeftCol && this.headY == menuTopRow) {
               this.direction = 2;
               break;
            }

            if(this.headX == menuRightCol && this.headY == menuTopRow) {
               this.direction = 8;
               break;
            }

            if(this.headX == menuLeftCol && this.headY == menuBottomRow) {
               this.direction = 4;
               break;
            }

            if(this.headX == menuRightCol && this.headY == menuBottomRow) {
               this.direction = 1;
            }
            break;
         case 8:
         case 11:
         // While "Try again?" stands the board keeps still, so the counters below its answers do too.
         case 14:
         case 23010806:
            return true;
         // While the intro ring plays the start snake blinks: even frames erase its three cells,
         // odd frames draw them.
         case 12:
            if(super.canvas.getFrames() % 2 == 0) {
               this.redrawCell(this.tailX, this.tailY);
               this.redrawCell(this.tailX, this.tailY + 1);
               this.redrawCell(this.headX, this.headY);
               break handleState;
            }

            this.drawCell(this.tailX, this.tailY, false);
            this.drawCell(this.tailX, this.tailY + 1, false);
            this.drawCell(this.headX, this.headY, false);
            break handleState;
         default:
            break handleState;
         }

         // Example with stepDelay 3: steps on frames 3, 6, 9. The test is equality, so the counter
         // must be reset whenever stepDelay can drop below it.
         ++this.moveCounter;
         if(this.moveCounter == this.stepDelay) {
            this.moveCounter = 0;
            this.stepSnake();
         }
      }

      byte frame = (byte)super.canvas.getFrames();
      this.headSprite.advanceStep(frame);
      this.liveSpriteGroup.advanceStep(frame);

      // Every live sprite is redrawn each frame through its cell, which is why other redraws pass
      // false and skip them.
      for(Sprite sprite = this.liveSpriteGroup.getFirstChild(); sprite != null; sprite = sprite.linked) {
         int[] cell = (int[])sprite.userData;
         this.drawCell(cell[0], cell[1], true);
      }

      // enemySnakes is null until the first initLevel.
      if(this.enemySnakes != null) {
         // Dead enemies are collected first and removed afterwards, so enemySnakes is not changed
         // while it is being enumerated.
         this.deadEnemies.removeAllElements();
         Enumeration enemies = this.enemySnakes.elements();

         while(enemies.hasMoreElements()) {
            GridMover enemy = (GridMover)enemies.nextElement();
            if(!enemy.update()) {
               this.deadEnemies.addElement(enemy);
            }
         }

         if(this.deadEnemies.size() > 0) {
            Enumeration expired = this.deadEnemies.elements();

            while(expired.hasMoreElements()) {
               this.removeEnemy((GridMover)expired.nextElement());
            }
         }
      }

      // The level is cleared when no spawn points or enemy snakes remain.
      if(this.state == 1 && this.enemyCount == 0 && this.spawnPointCount == 0) {
         this.nextLevel();
      }

      return true;
   }

   /**
    * Key handling by state, then a shared direction change for play and the start prompt. Game
    * actions 1, 2, 5 and 6 mean up, left, right and down, as the direction switch at the end
    * shows.
    */
   public void onKey(int keyCode) {
      int gameAction = super.canvas.getGameAction(keyCode);
      switch(this.state) {
      case 1:
         break;
      case 4:
         switch(gameAction) {
         case 2:
            // Left cycles 1 → 5 and right 5 → 1.
            --this.difficultyLevel;
            if(this.difficultyLevel == 0) {
               this.difficultyLevel = 5;
            }

            this.setDifficulty(this.difficultyLevel);
            // The new stepDelay may be smaller than the counter, which updateGame compares with
            // equality.
            this.moveCounter = 0;
            MenuGameCanvas.playTone(navSoundId, 1);
            return;
         case 5:
            ++this.difficultyLevel;
            if(this.difficultyLevel > 5) {
               this.difficultyLevel = 1;
            }

            this.setDifficulty(this.difficultyLevel);
            this.moveCounter = 0;
            MenuGameCanvas.playTone(navSoundId, 1);
            return;
         // Confirm: the choice is saved and the labels blink in state 5 until the snake closes on
         // its tail.
         case 8:
         case 15:
            this.focusBoard();
            this.resetScreen();
            this.arrowGroup.detach();
            this.difficultySprite.startBlinking(1);
            this.multiplierSprite.startBlinking(1);
            // The labels stand on the board, which frames repaint from here on: the group paints
            // on while they blink, not only once.
            this.difficultyGroup.paintsLeft = 804001;
            this.state = 5;
            MenuGameCanvas.playTone(selectSoundId, 1);

            try {
               this.saveDifficulty();
               return;
            } catch (Exception e) {
               e.printStackTrace();
               return;
            }
         default:
            return;
         }
      case 6:
         switch(gameAction) {
         // Up is not accepted here because the body lies above the head; the chosen key also falls
         // through to set the first direction.
         case 2:
         case 5:
         case 6:
            this.clearStartPrompt();
            this.startGame();
            break;
         default:
            return;
         }
         break;
      // Any key skips the game-over effects.
      case 13:
         this.removeGameOverEffects();
         this.finishBattle();
         return;
      // Action 15 answers no and action 17 yes.
      case 14:
         if(gameAction == 15) {
            this.confirmNo();
            return;
         }

         if(gameAction == 17) {
            this.confirmYes();
         }
         return;
      default:
         return;
      }

      // A key opposite to the last step taken is ignored, as that would run the head into the
      // body.
      switch(gameAction) {
      case 1:
         if(this.lastDirection != 8) {
            this.direction = 4;
         }
         break;
      case 2:
         if(this.lastDirection != 2) {
            this.direction = 1;
         }
         break;
      case 5:
         if(this.lastDirection != 1) {
            this.direction = 2;
         }
         break;
      case 6:
         if(this.lastDirection != 4) {
            this.direction = 8;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Leaving is refused while "Try again?" waits for an answer.
    */
   public boolean canLeave() {
      if(this.state == 14) {
         return false;
      }

      return super.canLeave();
   }

   /**
    * With musicMode, only the battle track and the two menu sounds are loaded; otherwise the three
    * game tones replace the track.
    */
   public void loadSounds() {
      if(musicMode) {
         battleSoundId = super.canvas.loadSound("battle");
      } else {
         arpDownSoundId = super.canvas.loadSound("arp_down");
         introSoundId = super.canvas.loadSound("r_intro");
         deadSoundId = super.canvas.loadSound("r_dead");
      }

      navSoundId = super.canvas.loadSound("ui_nav");
      selectSoundId = super.canvas.loadSound("ui_sel");
   }

   public int getScore() {
      return this.score;
   }

   /**
    * Starts the battle track once, but not on the menu, at the retry prompt, or in the other
    * listed state.
    */
   public void playMusic() {
      if(!this.musicStarted && this.state != 23010805 && this.state != 14 && this.state != 4) {
         MenuGameCanvas.playTone(battleSoundId, 0);
         this.musicStarted = true;
      }

   }

   /**
    * Returns true only on the menu. At game over back opens the retry prompt; in any other state
    * it opens the pause menu with the game font.
    */
   public boolean onBackPressed() {
      if(this.state == 4) {
         return true;
      }

      if(this.state == 13) {
         this.removeGameOverEffects();
         MenuGameCanvas.setDefaultFont(this.gameFont);
         this.showRetryPrompt();
         return false;
      }

      MenuGameCanvas.setDefaultFont(this.gameFont);
      this.showPauseMenu();
      return false;
   }
}
