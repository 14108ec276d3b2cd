/*
 * Runs a snake game on a fixed grid: a demo snake loops round a square while the player picks a
 * speed level and an open or walled board, then rounds are played until the snake hits itself or a
 * wall. Each cell's state lives in cellFlags as bits for snake body, food, wall, the direction the
 * snake left the cell and the side its previous segment lies on; the head and tail walk these
 * bits. updateGame is the per-tick driver: it dispatches on state, steps the snake once every
 * moveDelay ticks, erodes the snake cell by cell after a hit or a full board, and repaints the
 * food sprites. Cell changes are painted into an off-screen board image shown through boardView,
 * while arrows, titles, labels and fade effects are child sprites placed in screen coordinates.
 * The state field orders the screens: difficulty choice, battleground choice, ready, playing, then
 * hit, dead, game over and a high-score update or retry dialog.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Sprites created here set their listener to this screen, so their removal, stop, action and
 * pointer events come back through the GameCallback methods into the state machine.
 */
public class SnakeScreen2 extends BaseScreen  implements GameCallback
{
   
   /**
    * The snake font, made the default while the game runs; savedFont holds the previous default,
    * put back on pause, finish and destroy.
    */
   private Font2 gameFont;
   private Font2 savedFont;

   /**
    * Kept across rounds: startRound leaves it alone and only resetScore, at start and on retry,
    * sets it to 0. Every addition is scaled by scoreMultiplier.
    */
   public int score;

   /**
    * Time of the last gameOver call; finishGame ignores calls made within 200 ms of it.
    */
   private long gameOverTime = 0;

   /**
    * Test to see if this game has a footer, or single centre line
    */
   public static boolean hasFooter = false;

   
   /**
    * Sound ids returned by canvas.loadSound in loadSounds; -1 until then.
    */
   public static int navSound = -1;
   public static int selectSound = -1;
   public static int arpDownSound = -1;
   public static int  introSound= -1;
   public static int  deadSound= -1;

   
   
   public static boolean soundEnabled = true;
   
   /**
    * RGB triples passed component by component to setColor. bgGreen is the board background that
    * clears cells, borderGreen the shadow line of the wall border, lightGreen the highlight colour
    * handed to BaseScreen.
    */
   public static final int[] lightGreen = { 0xb7, 0xd3, 0xa8 };
   public static final int[] bgGreen = { 0xaa, 0xcc, 0x99 };
   public static final int[] borderGreen = { 0x7f, 0x99, 0x72 };
   
   /**
    * Source rectangles on the sprite sheet, filled by the static block for the chosen size class
    * and read by loadSprites.
    */
   public static int bodySrcX;
   public static int bodySrcY;

   public static int frameW;
   public static int frameH;
   
   public static int swallowedSrcX;
   public static int swallowedSrcY;
   public static int swallowedW;
   public static int swallowedH;
   
   public static int foodSrcX;
   public static int foodSrcY;
   public static int foodW;
   public static int foodH;
   
   public static int fadeSrcX;
   public static int fadeSrcY;
   public static int fadeW;
   public static int fadeH;
   
   public static int cornerSrcX;
   public static int cornerSrcY;
   public static int cornerW;
   public static int cornerH;
   
   
   
   public static int iconSrcX;
   public static int iconSrcY;

   public static int iconW;
   public static int iconH;
   
   public static int titleW;
   public static int titleH;
   
   /**
    * Fills the layout and sheet coordinates for one display size class. Every case uses the same
    * 19 x 19 grid; they differ in cell size, frame sizes and label positions.
    */
   static 
   {
      // display size class
      switch (8)
      {
         // The switch value is the constant 8, so these are the values that take effect.
         case 8:


            gridRows = 19;
            gridCols = 19;
            cellSize = 6;

            // Board image size in pixels: 19 * 6 = 114 on each side for this class.
            boardWidth = SnakeScreen2.gridCols * SnakeScreen2.cellSize;
            boardHeight = SnakeScreen2.gridRows * SnakeScreen2.cellSize;
            headerInset = 0;
            // initGame copies counterSpacing to counterGap and headerInset to bandInset;
            // headerInset also lifts the title in showTitle.
            counterSpacing = 56;
            
            // Screen y of the bottom edges of the difficulty and score labels that showMenu
            // places.
            difficultyLabelBottom = 102;
            scoreLabelBottom = 114;

            menuArrowY = 45;
            
            // Corners of the demo square the menu snake circles: columns 7 and 11 (19/2 = 9, minus
            // and plus 2) and rows 4 and 10, a loop of 2 * (4 + 6) = 20 steps.
            leftCol = SnakeScreen2.gridCols/2 - 2;
            rightCol = SnakeScreen2.gridCols/2 + 2;
            topRow = 4;
            bottomRow = 10;
            // Screen y of boardView's top edge, passed to alignTop in createSprites.
            boardTop = 1;

            bodySrcX = 0;
            bodySrcY = 0;
            
            // Frames are one pixel larger than the 6-pixel cell, so each frame spills into its
            // right and lower neighbours; drawCell and clearCell repaint around that spill.
            frameW = 7;
            frameH = 7;
            // On the sheet, swallowed frames start three cells to the right of the body frame. With
            // frameW 7 that is x = 21.
            swallowedSrcX = frameW * 3;
            swallowedSrcY = bodySrcY;
            swallowedW = frameW;
            swallowedH = frameH;
            
            // The food frames start right after the body frame on the sheet, at x = 7.
            foodSrcX = frameW;
            foodSrcY = 0;
            foodW = frameW;
            foodH = frameH;
            
            
            // Fade frames form the sheet's second row, at y = frameH.
            fadeSrcX = 0;
            fadeSrcY = frameH;
            fadeW = frameW;
            fadeH = frameH;
            
            // Corner frames sit to the right of the four fade frames. With fadeW 7 that is x = 28.
            // The four corners stack downwards at multiples of cornerH.
            cornerSrcX = fadeSrcX + fadeW * 4;
            cornerSrcY = 0;
            
            // Corner pieces are smaller than a cell frame: 4 x 4 pixels here.
            cornerW = 4;
            cornerH = 4;
            
              
            iconSrcX = 0;
            // Arrow icons sit in the row below the fade frames. With frameH 7 that is y = 14.
            // The four arrows sit side by side, iconW apart.
            iconSrcY = fadeSrcY + fadeH;
            iconW = 5;
            iconH = 6;
            
            titleW = 12;
            titleH = 12;
            
            break;
         // Larger classes keep the same sheet arrangement with bigger cells; here the board is 19
         // * 9 = 171 pixels square.
         case 12:
            gridRows = 19;
            gridCols = 19;
            cellSize = 9;

            boardWidth = SnakeScreen2.gridCols * SnakeScreen2.cellSize;
            boardHeight = SnakeScreen2.gridRows * SnakeScreen2.cellSize;
            headerInset = 0;
            counterSpacing = 76;
            
            difficultyLabelBottom = 141;
            scoreLabelBottom = 160;

            menuArrowY = 70;
            leftCol = SnakeScreen2.gridCols/2 - 2;
            rightCol = SnakeScreen2.gridCols/2 + 2;
            topRow = 4;
            bottomRow = 10;
            boardTop = 6;
            
            bodySrcX = 0;
            bodySrcY = 0;
            
            frameW = 10;
            frameH = 11;
            swallowedSrcX = frameW * 3;
            swallowedSrcY = bodySrcY;
            swallowedW = frameW;
            swallowedH = frameH;
            
            foodSrcX = frameW;
            foodSrcY = 0;
            foodW = frameW;
            foodH = frameH;
            
            
            fadeSrcX = 0;
            fadeSrcY = frameH;
            fadeW = frameW;
            fadeH = frameH;
            
            cornerSrcX = fadeSrcX + fadeW * 4;
            cornerSrcY = 0;
            
            cornerW = 6;
            cornerH = 6;
            
              
            iconSrcX = 0;
            iconSrcY = fadeSrcY + fadeH;
            iconW = 9;
            iconH = 12;
            
            titleW = 18;
            titleH = 18;
            
            break;
         // With cellSize 12 the board is 228 pixels square, and the header is inset by 6.
         case 18:
            gridRows = 19;
            gridCols = 19;
            cellSize = 12;

            boardWidth = SnakeScreen2.gridCols * SnakeScreen2.cellSize;
            boardHeight = SnakeScreen2.gridRows * SnakeScreen2.cellSize;
            headerInset = 6;
            counterSpacing = 102;
            
            leftCol = SnakeScreen2.gridCols/2 - 2;
            rightCol = SnakeScreen2.gridCols/2 + 2;
            topRow = 4;
            bottomRow = 10;
            difficultyLabelBottom = 185;
            scoreLabelBottom = 216;
            menuArrowY = 110;
            boardTop = 8;
            bodySrcX = 0;
            bodySrcY = 0;
            frameW = 13;
            frameH = 15;
            swallowedSrcX = frameW * 3;
            swallowedSrcY = bodySrcY;
            swallowedW = frameW;
            swallowedH = frameH;
            
            foodSrcX = frameW;
            foodSrcY = 0;
            foodW = frameW;
            foodH = frameH;
            
            
            fadeSrcX = 0;
            fadeSrcY = frameH;
            fadeW = frameW;
            fadeH = frameH;
            
            cornerSrcX = fadeSrcX + fadeW * 4;
            cornerSrcY = 0;
            
            cornerW = 8;
            cornerH = 8;
            
              
            iconSrcX = 0;
            iconSrcY = fadeSrcY + fadeH;
            iconW = 9;
            iconH = 12;
            
            titleW = 24;
            titleH = 24;
            
            break;
         // Any other class: cellSize 18, a 342-pixel board and 20 x 22 frames.
         default:
            gridRows = 19;
            gridCols = 19;
            cellSize = 18;

            boardWidth = SnakeScreen2.gridCols * SnakeScreen2.cellSize;
            boardHeight = SnakeScreen2.gridRows * SnakeScreen2.cellSize;
            headerInset = 0;
            counterSpacing = 150;
            
            leftCol = SnakeScreen2.gridCols/2 - 2;
            rightCol = SnakeScreen2.gridCols/2 + 2;
            topRow = 4;
            bottomRow = 10;
            scoreLabelBottom = 322;
            difficultyLabelBottom = 286;
            menuArrowY = 150;
            boardTop = 10;
            bodySrcX = 0;
            bodySrcY = 0;
            frameW = 20;
            frameH = 22;
            swallowedSrcX = frameW * 3;
            swallowedSrcY = bodySrcY;
            swallowedW = frameW;
            swallowedH = frameH;
            
            foodSrcX = frameW;
            foodSrcY = 0;
            foodW = frameW;
            foodH = frameH;
            
            
            fadeSrcX = 0;
            fadeSrcY = frameH;
            fadeW = frameW;
            fadeH = frameH;
            
            cornerSrcX = fadeSrcX + fadeW * 4;
            cornerSrcY = 0;
            
            cornerW = 8;
            cornerH = 8;
            
              
            iconSrcX = 0;
            iconSrcY = fadeSrcY + fadeH;
            iconW = 13;
            iconH = 15;
            
            titleW = 36;
            titleH = 36;
            
            break;
      }
      
   }
   
   /**
    * All game setup waits for onStart; the constructor passes the canvas to BaseScreen.
    */
   public SnakeScreen2(MenuGameCanvas canvas)
   {
      super(canvas);
   }
   
   
   /**
    * Renders name once into a green image and shows it as a single sprite, centred across the
    * screen with its bottom at 12 - headerInset (12 for the smallest layout). Each call replaces
    * titleGroup, so callers detach the previous title through clearScreens first, since afterwards
    * titleGroup points only at the new group.
    */
   private final void showTitle(String name)
   {
      Font2 def = MenuGameCanvas.getDefaultFont();
      TextStyle ts = new TextStyle(-1, 3, 26, GameView.viewWidth);
      LabelSprite label = new LabelSprite(def, ts, name, new int[] {0, 0, 0, 0});
      label.setColor(GameView.colorGreen);
      Image  titleImage = GameView.unmask(label.render(), GameView.colorGreen);
      titleGroup = new ChildGroup();
      titleGroup.addChild(new Sprite(new Drawable(titleImage)));
      titleGroup.alignBottom(12 - headerInset);
      titleGroup.pos[0] = BaseScreen.screenWidth / 2;
      
      // The title paints with every frame while it stands: it lies on the board, which frames
      // repaint.
      canvas.addEntity(titleGroup);
      refreshLabels();
      
      
   }
   
   /**
    * Needs titleGroup to be set, so it may run only after showTitle has run once; showMenu does
    * that before any caller is reached. The overlay and header are reset through BaseScreen.
    */
   private final void clearScreens()
   {
      
      this.titleGroup.detach();
      clearOverlay();
      restoreHeader();
   }
   
   /**
    * Reached through onSpriteAction. Stops the labels blinking and relabels them for the board
    * choice. wallMode may already be true from saved settings; then the multiplier just set by
    * setDifficulty is doubled, e.g. MEDIUM 3 becomes 6.
    */
   private final void showBattlegroundChoice()
   {
      clearScreens();
      
      showTitle(canvas.getText("M_SNAKE_CHOOSE_BATTLEGROUND"));
      
      
      
      
      this.scoreItem.startBlinking(0);
      this.difficultyItem.startBlinking(0);
      
      if (wallMode)
      {
         this.difficultyText.setText(canvas.getText("M_SNAKE_ENCLOSED"));
         this.scoreMultiplier *= 2;
         scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
      }
      else
      {
         this.difficultyText.setText(canvas.getText("M_SNAKE_OPEN"));
      }
      
      // Invalidate everything, let backgroundGroup and menuGroup paint once, flush, then set the
      // focus back to the demo square; setDifficulty and the board toggle in onKey follow the same
      // sequence.
      repaintWholeView();
      
      
      
      
      backgroundGroup.paintsLeft = 1;
      menuGroup.paintsLeft = 1;
      canvas.flush();
       repaintDemoArea();
      state = STATE_SELECT_BATTLEGROUND;
      
      
   }
   
   /**
    * Builds the difficulty menu: title, the two labels in menuGroup, two blinking arrows beside
    * the demo square, and a one-cell demo snake at (leftCol, topRow) heading right, which grows to
    * 5 cells over the next four steps.
    */
   private final void showMenu()
   {
            showTitle(canvas.getText("M_SNAKE_CHOOSE_SNAKE"));
           
            menuGroup = new ChildGroup();

            Font2 def = MenuGameCanvas.getDefaultFont();
            TextStyle ts = new TextStyle(-1, 3, 26, GameView.viewWidth);
            difficultyText = new LabelSprite(def,ts,this.canvas.getText("M_SNAKE_DIFFICULTY") , null);
            difficultyItem = new Sprite(new Drawable(difficultyText));
            difficultyItem.pos[0] = BaseScreen.screenWidth / 2;
            difficultyItem.alignBottom(this.difficultyLabelBottom);
            menuGroup.addChild(difficultyItem);
            
            scoreText = new LabelSprite( def,ts,canvas.getText("M_SNAKE_SCORE") + " x 0" , null);
            scoreItem = new Sprite(new Drawable(scoreText));
            scoreItem.pos[0] = BaseScreen.screenWidth / 2;
            scoreItem.alignBottom(this.scoreLabelBottom);
            menuGroup.addChild(scoreItem);
            
            addChild(menuGroup);
            
            arrowGroup = new ChildGroup();
            Sprite left = new Sprite(arrowLeftFrame);
            
            // cellToScreen returns a shared array, so [0] is read at once; the left arrow's right
            // edge sits one cell left of column leftCol.
            left.alignRight(cellToScreen(leftCol, topRow)[0]- cellSize);
            left.pos[1] = menuArrowY;
            arrowGroup.addChild(left);
            
            Sprite right = new Sprite(arrowRightFrame);
            
            right.alignLeft(cellToScreen(rightCol, topRow)[0] + cellSize + cellSize);
            right.pos[1] = menuArrowY;
            arrowGroup.addChild(right);
            
            arrowGroup.startBlinking(MenuGameCanvas.blinkPeriod);
            
            addChild(arrowGroup);
            
            nextDir = DIR_RIGHT;
            pendingGrow = 4;
            tickCounter = 0;
            headCol = leftCol;
            headRow = topRow;          
            tailCol = headCol;
            tailRow = headRow;
            // With wrapping off, a step past the grid edge is undone and the head stays in its
            // cell. In STATE_BATTLEGROUND_CHOSEN nothing steers the snake, so it runs straight to
            // an edge, stops there, and the tail catches up with it, which starts the round.
            wrapAround = false;
            // The start cell gets a back flag and the snake bit; cellFlags is still all zero here,
            // as initGame has just created it.
            cellFlags[headCol][headRow] |= BACK_LEFT;
            cellFlags[headCol][headRow] |= CELL_SNAKE;
          
            state = STATE_SELECT_DIFFICULTY;
            // loadSettings runs after the labels exist, because setDifficulty writes to difficultyText
            // and scoreText.
            try { loadSettings(); } catch (Exception ex) { setDifficulty(MEDIUM); ex.printStackTrace(); }
           
            redrawBoard();
            repaintWholeView();
            menuGroup.paintsLeft = 1;
            canvas.flush();
            repaintDemoArea();
   }
   
    /**
     * Takes the difficulty and score labels off screen when the demo ends; menuGroup itself is
     * kept.
     */
    private final void removeMenuLabels()
    {
         difficultyItem.detach();
            scoreItem.detach();
    }
    
    
    /**
     * Sets moveDelay (ticks per snake step, 5 for HUMAN down to 1 for ROBOT) and the open-board
     * scoreMultiplier (1 up to 5), and relabels both menu texts. Any enclosed-board doubling is
     * overwritten, so callers reapply it. A value outside HUMAN..ROBOT matches no case and leaves
     * delay and multiplier unchanged. Needs difficultyText, scoreText and menuGroup, so it can run
     * only after showMenu has built them.
     */
    private final void setDifficulty(int dif)
    {
        difficulty = dif;
         switch (difficulty)
            {
            
            
                case HUMAN:
                    moveDelay = 5;
                    scoreMultiplier = 1;
                    difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY0"));
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
                    break;
                case EASY:
                    moveDelay = 4;
                    scoreMultiplier = 2;
                    difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY1"));
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE")+ " x " + scoreMultiplier);
                    break;
                case MEDIUM:
                    moveDelay = 3;
                    scoreMultiplier = 3;
                    difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY2"));
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
                    break;
                case HARD:
                    moveDelay = 2;
                    scoreMultiplier = 4;
                    difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY3"));
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
                    break;
                case ROBOT:
                    moveDelay = 1;
                    scoreMultiplier = 5;
                    difficultyText.setText(canvas.getText("M_SNAKE_DIFFICULTY4"));
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + scoreMultiplier);
                    break;
            }
            repaintWholeView();
            menuGroup.paintsLeft = 1;
            canvas.flush();
           repaintDemoArea();
    }
   
    /**
     * Uses the rectangle computed in initGame; with cellSize 6 it is 66 x 60 pixels.
     */
    private final void repaintDemoArea()
    {
         setFocusArea(demoAreaX, demoAreaY, demoAreaWidth, demoAreaHeight);
          
    }
    /**
     * Resets the grid and snake for a new round, keeping score, difficulty and multiplier, so
     * after a completed level the score carries on. The snake starts as one cell at the centre (9,
     * 9) with 4 growth steps pending and nextDir -1; STATE_READY never steps the snake, and the
     * first arrow key sets the direction in onKey.
     */
    private final void startRound()
    {
        
        clearScreens();
        clearGrid();
        state = STATE_READY;
        nextDir = -1;
        lastDir = nextDir;
        pendingGrow = 4;
        tickCounter = 0;
        snakeLength = 1;
        // maxLength equals the number of cells the snake can occupy. Open board: 19*19 = 361.
        // Walled board: 361 - 38 - 34 = 289, which is the 17*17 interior.
        maxLength = gridCols * gridRows;
        if (wallMode)
        {
           maxLength -= gridRows * 2;
           maxLength -= (gridCols * 2 - 4);
        }
        headCol = gridCols/2;
        headRow = gridRows/2;
        tailCol = headCol;
        tailRow = headRow;
        // Rounds wrap at the edges; on the enclosed board the border cells flagged CELL_WALL stop
        // the snake before it can reach an edge.
        wrapAround = true;
        cellFlags[headCol][headRow] |= BACK_LEFT;
        cellFlags[headCol][headRow] |= CELL_SNAKE;
        

       
        // The board is painted before the wall bits are set: walls are not drawn as cells but as
        // the border lines, and with state already STATE_READY redrawBoard includes them.
        redrawBoard();
        if (wallMode)
        {
            
            // Every cell in row 0, row 18, column 0 or column 18 becomes a wall: 72 cells on the
            // 19 x 19 grid, the same 361 - 289 that maxLength subtracts.
            for (int y = 0; y < gridRows; y++)
            {
               for (int x = 0; x < gridCols; x++)
               {
                  if (x == 0 || x == gridCols - 1 || y == 0||y == gridRows -1  )
                  {
                     cellFlags[x][y] |= CELL_WALL;
                  }
               }
            }
        }
        

        showTitle(canvas.getText("M_SNAKE_MOVETOSTART"));
       showStartArrows();
       
       MenuGameCanvas.playTone(introSound, 1);
    }
    
    /**
     * Removes the title and the four arrows drawn round the head before play starts.
     */
    private final void clearStartPrompt()
    {
        clearScreens();
        arrowGroup.detach();
        
     
    }
    
    /**
     * Places four blinking arrows round the centre of the head cell, each with its near edge one
     * and a half cells from that centre. With cellSize 6 the centre is the cell origin + 3, and
     * the left arrow's right edge lies 9 pixels left of it. screen is cellToScreen's shared array,
     * adjusted in place.
     */
    private final void showStartArrows()
    {
        
        this.arrowGroup = new ChildGroup();
        
        
        int[] screen = cellToScreen(headCol, headRow);
        screen[0] += cellSize/2;
        screen[1] += cellSize/2;
        Sprite left = new Sprite(screen[0], screen[1], arrowLeftFrame);
        left.alignRight(screen[0] - (cellSize + cellSize/2));
      
        arrowGroup.addChild(left);
        
        Sprite right = new Sprite(screen[0], screen[1], arrowRightFrame);
        right.alignLeft(screen[0] + (cellSize + cellSize/2));
       
        arrowGroup.addChild(right);
        
        Sprite  up= new Sprite(screen[0], screen[1], arrowUpFrame);
        up.alignBottom(screen[1] - (cellSize + cellSize/2));
     
        arrowGroup.addChild(up);
        
        Sprite  down= new Sprite(screen[0], screen[1], arrowDownFrame);
        down.alignTop(screen[1] + (cellSize + cellSize/2));
        arrowGroup.addChild(down);
        arrowGroup.startBlinking(MenuGameCanvas.blinkPeriod);
        addChild(arrowGroup);
    }
 
   
   
   /**
    * Zeroes every flag, dropping snake, food and walls from the model; the board image and
    * cellSprites are not touched, so callers repaint afterwards (startRound calls redrawBoard).
    */
   private final void clearGrid()
   {
      for (int y = 0; y < gridRows;  y++)
      {
         for (int x = 0 ; x < gridCols; x++)
         {
            cellFlags[x][y] = 0;
            
         }
         
      }
    
      
      
   }
   
   /**
    * Food is placed only now, after the start cell carries the snake bit, so it cannot land on the
    * head. The direction comes from the same key press, in onKey's steering switch after this
    * returns.
    */
   private final void beginPlay()
   {
         state= STATE_PLAYING;
         spawnFood();
       
         canvas.setClip(null);
  
         updateLabel(canvas.getText("M_SNAKE_SCORE"), score);
   }
   /**
    * Builds the try-again prompt with YES at the bottom right and NO at the bottom left; taps
    * reach onSpritePointer and keys reach onKey's STATE_RETRY_DIALOG case. While it is up,
    * canLeave returns false.
    */
   private final void showRetryDialog()
   {
      confirmGroup = new ChildGroup();
      MenuGameCanvas.createPaddedLabel(confirmGroup, canvas.getText("M_TRY_AGAIN"), (short)0, 0, new int[]{4,4,4,4});
      Sprite sp = MenuGameCanvas.createLabel(confirmGroup,MenuGameCanvas.markSelected?("# " + canvas.getText("M_YES")):canvas.getText("M_YES"),(short) EVENT_YES , 0 );
       sp.alignBottom(GameView.viewHeight);
      sp.alignRight(GameView.viewWidth);
      sp.listener = this;
   
       sp = MenuGameCanvas.createLabel(confirmGroup, MenuGameCanvas.markSelected?("* " + canvas.getText("M_NO")):canvas.getText("M_NO"),(short) EVENT_NO , 0 );
      sp.alignBottom(GameView.viewHeight);
      sp.alignLeft(0);
      sp.listener = this;
      
      state = STATE_RETRY_DIALOG;
      
      canvas.addEntity(confirmGroup);
      
      // The answers stand at the foot of the view, outside the board's repaint area.
      invalidate(confirmGroup);
   }
  
   /**
    * Runs at most once per game over, guarded by STATE_FINISHED, and ignores calls within 200 ms
    * of gameOver, so a key pressed in that time does not end the message early. If updateHighScore
    * returns false the retry dialog appears; otherwise the canvas is marked to restart. Either way
    * the default font goes back to savedFont.
    */
   public void finishGame()
   {
      if (this.gameOverTime + 200 > System.currentTimeMillis())
      {
        
         return;
      }
      
      if (state == STATE_FINISHED)
      {
         return;
      }
     
      state = STATE_FINISHED;

      if (!canvas.updateHighScore(score) && state == STATE_FINISHED)
      {
           showRetryDialog();
      }
      else
      {
       
         this.canvas.markRestart();
      }
      

      MenuGameCanvas.setDefaultFont(savedFont);

      
   }
   /**
    * The first fade sprite removed after the state becomes STATE_DEAD calls this; the state change
    * keeps later fades from calling it again. The message shown here ends the game through its
    * EVENT_GAME_END removal.
    */
   private final void gameOver()
   {
      state = STATE_GAMEOVER;
      gameOverTime  = System.currentTimeMillis();
      
      showMessage(canvas.getText("M_SNAKE_GAMEOVER"), (short) EVENT_GAME_END, 100);

      
   }
   
   private final void animateArrows()
   {
       for (int i = 0; i < 4; i++)
       {
          Sprite arrow = this.arrowSprites[i];
          LayoutConstraint layout = new AlignedLayout(arrow, 15);
          layout.setConstraint(3, -1);
          layout.setConstraint(1, arrow.pos[0] - 2);
          layout.setConstraint(0, arrow.pos[0] + 2);
          layout.setConstraint(10220222, 127);
          arrow.setLayout(layout);
       }
       for (int i = 4; i < 8; i++)
       {
          Sprite arrow = this.arrowSprites[i];
          LayoutConstraint layout = new AlignedLayout(arrow, 15);
          layout.setConstraint(3, 1);
          layout.setConstraint(1, arrow.pos[0] - 2);
          layout.setConstraint(0, arrow.pos[0] + 2);
          layout.setConstraint(10220222, 127);
          arrow.setLayout(layout);
       }
   }
   
   private final void removeGameOverMessage()
   {
      // The game-over message goes without its EVENT_GAME_END, which would finish the game again.
      removeMessage(EVENT_GAME_END);
   }
   
   /**
    * Repaints the whole board. The border is left out once the battleground is chosen, so the demo
    * snake is not drawn inside walls.
    */
   private final void redrawBoard()
   {
      boardGraphics.setColor(bgGreen[0], bgGreen[1], bgGreen[2]);
      boardGraphics.fillRect(0,0, boardWidth, boardHeight);
      if (wallMode && state != STATE_BATTLEGROUND_CHOSEN)
      {
         drawBorder();
    
      }
      
      // Cells are drawn in row-major order, so each cell's spill into its right and lower
      // neighbours is covered by those neighbours; drawCell restores the same order locally.
      for (int y = 0; y < gridRows; y++)
      {
         for (int x = 0; x < gridCols; x++)
         {
            drawCell(x,y,true);
         }
      }
      
   }
   /**
    * Draws three rectangle outlines just inside the outer ring of cells: one in borderGreen a
    * pixel lower, then two in black. With cellSize 6 and a 114-pixel board the first starts at (4,
    * 5) and is 105 x 106.
    */
   private final void drawBorder()
   {
      // shadow
            boardGraphics.setColor(borderGreen[0], borderGreen[1], borderGreen[2]);
           

           boardGraphics.drawRect(cellSize - 2, cellSize - 1, 
                 boardWidth - (cellSize * 2 ) + 3 , boardHeight - (cellSize * 2) + 4);
           
           // border
           
            boardGraphics.setColor(0, 0, 0);
           boardGraphics.drawRect(cellSize - 2, cellSize - 2, 
                  boardWidth - (cellSize * 2 ) + 3 , boardHeight - (cellSize * 2) + 4);
           boardGraphics.setColor(0, 0, 0);
            boardGraphics.drawRect(cellSize - 3, cellSize - 3, 
                 boardWidth - (cellSize * 2 ) + 5 , boardHeight - (cellSize * 2) + 4);
   }
   
   /**
    * Repaints one cell onto the board image. Snake cells are always drawn. Sprite cells are drawn
    * only when full is true. Frames are frameW x frameH, which can be larger than cellSize (for
    * example 7 against 6). Each frame therefore spills into the right and lower neighbours, so
    * those neighbours are redrawn afterwards.
    */
   private final void drawCell(int x, int y, boolean full)
   {
      
      // Out-of-range cells are ignored, which lets callers pass x + 1 or y - 1 at the grid edges.
      if (x >= gridCols || y >= gridRows || x < 0 || y < 0)
      {
         return;
      }
      int flags = cellFlags[x][y];
      boolean dirty = false;
      
      // A snake cell is drawn straight over what is there. A sprite cell (food) is first filled
      // with background over its whole frame, then its left and upper neighbours repaint inside
      // clips so their spill back into this cell returns.
      if ((flags & CELL_SNAKE) > 0)
      {
         if ((flags & CELL_SWALLOWED) > 0)
         {
            
            this.drawSpriteAt(this.swallowedSprite, x, y);
         }
         else
         {
            
            this.drawSpriteAt(bodySprite, x, y);
         }
         dirty = true;
      }
      else if (full && (flags & CELL_SPRITE) > 0)// draw from sprite
      {
         
         // clear the cell
         boardGraphics.setColor(bgGreen[0], bgGreen[1], bgGreen[2]);
         // The frame-sized fill also covers one pixel of the right and lower neighbours. The clips
         // below each span a neighbour and this cell: with x = 3 and cellSize 6 the first covers
         // pixels 12 to 23, so the left neighbour's frame (12 to 18) repaints there, spill
         // included.
         boardGraphics.fillRect(x * cellSize, y * cellSize, frameW, frameH);
         
         // find neighbors which overlap this cell
         boardGraphics.setClip(Math.max((x - 1) * cellSize, 0), y * cellSize, cellSize * 2, cellSize);
         drawCellSprite(x - 1, y);
         boardGraphics.setClip(x * cellSize, Math.max((y - 1) * cellSize, 0), cellSize , cellSize * 2);
         drawCellSprite(x, y -1);
         // draw the current cell
         boardGraphics.setClip(0,0,boardWidth, boardHeight);
         // The clip was reset to the full board just before, so this cell's whole frame, spill
         // included, is painted.
         this.drawSpriteAt(this.spriteAt(x, y), x, y);
         dirty = true;
         
        
      }
      if (dirty)
      {
         // redraw cells to the right and below
         redrawCell(x + 1, y);
         redrawCell(x, y + 1);
         
         
         // redrawCell leaves a one-cell clip on boardGraphics, so the full clip is restored here.
         boardGraphics.setClip(0,0,boardWidth, boardHeight);
         
         // Sprites at the edge paint over the border lines, so during play on the enclosed board
         // the border is drawn again after each cell.
         if (wallMode && state == STATE_PLAYING)
         {
            drawBorder();
         }
         
      }
   }
   
   /**
    * Repaints one cell's sprite clipped to its own square, so it covers spill left in it by a left
    * or upper neighbour without spilling further. The clip stays set on return.
    */
   private final void redrawCell(int x, int y)
   {
      
      if (x >= gridCols || y >= gridRows || x < 0 || y < 0)
      {
         return;
      }
      boardGraphics.setClip(x * cellSize, y * cellSize, cellSize, cellSize);
      drawCellSprite(x,y);
   }
   
   /**
    * Draws the cell's snake or food frame inside whatever clip the caller set; unlike drawCell it
    * never clears, never touches neighbours and never resets the clip. Walls and empty cells draw
    * nothing.
    */
   private final void drawCellSprite(int x, int y)
   {
      if (x >= gridCols || y >= gridRows || x < 0 || y < 0)
      {
         return;
      }
      
      int flags = cellFlags[x][y];
      
      
      if ((flags & CELL_SNAKE) > 0)
      {
         if ((flags & CELL_SWALLOWED) > 0)
         {
            
            this.drawSpriteAt(this.swallowedSprite, x, y);
         }
         else
         {
            
            this.drawSpriteAt(bodySprite, x, y);
         }
        
      }
      else if ((flags & CELL_SPRITE) > 0)// draw from sprite
      {
         
       
         
        
         this.drawSpriteAt(this.spriteAt(x, y), x, y);
       
      }
   }
   
   
   /**
    * Moves the sprite to the cell's pixel origin inside the board image (x * cellSize, not screen
    * coordinates) and paints it into boardGraphics. bodySprite and swallowedSprite are single
    * sprites moved to every cell they draw.
    */
   private final void drawSpriteAt(Sprite sprite, int x, int y)
   {
      sprite.alignLeft(x * cellSize);
      sprite.alignTop(y * cellSize);
      sprite.animateAndPaint(0,0,boardGraphics);
      
   }
   
   /**
    * Returns null for cells with no stored sprite; drawCell asks only when CELL_SPRITE is set,
    * which spawnFood sets together with setSpriteAt.
    */
   private final Sprite spriteAt(int x, int y)
   {
      return this.cellSprites[x][y] ;
   }
   
   /**
    * Records the grid cell on the sprite so updateGame() knows where to redraw it. The sprite is also
    * added to activeSprites.
    */
   private final void setSpriteAt(Sprite sprite, int x, int y)
   {
      sprite.userData = new int[] {x,y};
      this.cellSprites[x][y] = sprite;
      this.activeSprites.addElement(sprite);
   }
   /**
    * The sprite must be removed from activeSprites. Otherwise updateGame() would keep redrawing it over
    * the cleared cell.
    */
   private final void clearSpriteAt(int x,int  y)
   {
      this.activeSprites.removeElement(this.cellSprites[x][y]);
      this.cellSprites[x][y] = null;
      
   }
   /**
    * Fills the whole board image with the background colour; flags are untouched.
    */
   private final void clearBoard()
   {
      boardGraphics.setColor(bgGreen[0], bgGreen[1], bgGreen[2]);
      boardGraphics.fillRect(0,0, boardWidth, boardHeight);
   }
   /**
    * Empties one cell in model and image: flags become 0, the frame area is filled with
    * background, the left and upper neighbours repaint their spill inside clips, and the right and
    * lower neighbours repaint their own squares over the edge the fill covered. On the enclosed
    * board the border is drawn again, except in STATE_BATTLEGROUND_CHOSEN, where redrawBoard also
    * leaves it out.
    */
   private final void clearCell(int x, int  y)
   {
      
      if (x >= gridCols || y >= gridRows || x < 0 || y < 0)
      {
         return;
      }
      cellFlags[x][y] = 0;
      boardGraphics.setColor(bgGreen[0], bgGreen[1], bgGreen[2]);
      boardGraphics.fillRect(x * cellSize, y * cellSize, frameW, frameH);
      
      // find neighbors which overlap this cell
      boardGraphics.setClip(Math.max((x - 1) * cellSize, 0), y * cellSize, cellSize * 2, cellSize);
      drawCellSprite(x - 1, y);
      boardGraphics.setClip(x * cellSize, Math.max((y - 1) * cellSize, 0), cellSize , cellSize * 2);
      drawCellSprite(x, y -1);
      redrawCell(x + 1, y);
      redrawCell(x, y + 1);
      boardGraphics.setClip(0,0,boardWidth, boardHeight);
      if (wallMode && state != STATE_BATTLEGROUND_CHOSEN)
      {
       
            drawBorder();
      }
      
   }
   
   
   
   /**
    * Order matters: the board image must exist before loadSprites wraps it in boardFrame,
    * loadSprites must run before createSprites uses its frames, and createSprites must place
    * boardView before the demo area is computed through cellToScreen. The default font is switched
    * to the game font, and BaseScreen's colours and header spacing are set from the layout.
    */
   private final void initGame()
   {
      this.savedFont = MenuGameCanvas.getDefaultFont();
      setBounds(null);
      
      canvas.setClip(null);
      try
      {
         this.gameFont = new Font2("/fnt_rsnake_8px.gfnt");
      } catch (Exception ex)
      {
         ex.printStackTrace();
      }
        this.savedFont = MenuGameCanvas.getDefaultFont();
      CounterLabel.setRenderer(gameFont);
      MenuGameCanvas.setDefaultFont(gameFont);
      BaseScreen.stripeColor = new int[] {0x15, 0x1a,0x13};
      BaseScreen.backgroundColor = GameView.colorBlack;
      BaseScreen.highlightColor = lightGreen;
      BaseScreen.panelColor = bgGreen;
      bandInset = headerInset;
      counterGap = counterSpacing;
      
      
      this.boardImage = GameScreen.createImage(boardWidth, boardHeight);
      boardGraphics = boardImage.getGraphics();
      
      // flags for each square
      this.cellFlags = new int[gridCols][gridRows];
    
      
      // now build the frames
      
      loadSprites();
      
      // Game cells
      
      createSprites();
      
      // background
      
      clearBoard();
      // This repaint rectangle covers the demo square plus a margin of several cells on each
      // side, which is room for the arrow sprites. The arrow positions are set in showMenu and
      // showStartArrows.
      demoAreaX = cellToScreen(leftCol, 0)[0] - cellSize * 3;
      demoAreaY = cellToScreen(0, topRow)[1] - cellSize ;
      demoAreaWidth = cellToScreen(rightCol, 0)[0] + cellSize * 4 - demoAreaX;
      demoAreaHeight = cellToScreen(0, bottomRow)[1] + cellSize * 3 - demoAreaY ;
      
     
      
      // The score label starts at -1; beginPlay and addScore later set it through updateLabel.
      addLabel(canvas.getText("M_SNAKE_SCORE"), -1);
      refreshLabels();
     
      canvas.flush();
      repaintBoardView();
     
      
      
   }
 

   
   /**
    * Focuses repainting on the bounds of the board sprite.
    */
   private final void repaintBoardView()
   {
      setFocusArea(boardView.getBounds());
   }
   
   /**
    * Invalidates the entire view; callers that also narrow the focus follow it with paint counts
    * and a flush.
    */
   private final void repaintWholeView()
   {

      invalidate();
   }
   
   /**
    * Builds every frame from one sheet with the static source rectangles. An already loaded sheet
    * is kept; onDestroy releases it and sets it to null.
    */
   private final void loadSprites()
   {
      try
      {
         if (snakeSheet == null)
         snakeSheet = new SpriteSheet("snake.png");
         
         
      } catch (Exception ex)
      {
         ex.printStackTrace();
      }
      
      // Without a footer, or if its image fails to load, footerFrame is an empty Drawable, so
      // createSprites can build footerSprite either way.
      if (hasFooter)
      {
         try
         {
         this.footerFrame = new Drawable(GameView.loadImage( "footer_rsnake.png"));
         } catch (Exception ex)
         {
            ex.printStackTrace();
            footerFrame = new Drawable();
         }
      }
      else
      {footerFrame = new Drawable();}
      
      // bodySprite draws the snake cells. drawCell uses swallowedSprite only for swallowed
      // segments.
      bodyFrame = new Drawable(snakeSheet, bodySrcX, bodySrcY, frameW, frameH, 1);
      swallowedFrame = new Drawable(snakeSheet, swallowedSrcX, swallowedSrcY, swallowedW, swallowedH, 1);
      // The food frame has two frames. spawnFood uses it as the sprite for food cells.
      foodFrame = new Drawable(snakeSheet, foodSrcX, foodSrcY, foodW, foodH, 2);
     
      foodFrame.setLoopMode(2);
      
      fadeFrame = new Drawable(snakeSheet, fadeSrcX, fadeSrcY, fadeW, fadeH, 4 );
      
      // Wraps the off-screen board image, so whatever is painted through boardGraphics appears
      // wherever boardView is drawn.
      boardFrame = new Drawable(boardImage, 0,  0, boardWidth, boardHeight, 1);
      cornerTopLeftFrame =  new Drawable(snakeSheet, cornerSrcX, cornerSrcY, cornerW, cornerH, 1);
      // The other three corner frames take their y from multiples of cornerH only, not
      // cornerSrcY. This lines up only while cornerSrcY is 0.
      cornerTopRightFrame =  new Drawable(snakeSheet, cornerSrcX, cornerH, cornerW, cornerH, 1);
      cornerBottomLeftFrame =  new Drawable(snakeSheet, cornerSrcX, cornerH *2, cornerW, cornerH, 1);
      cornerBottomRightFrame =  new Drawable(snakeSheet, cornerSrcX, cornerH *3, cornerW, cornerH, 1);
      
      
      // Arrow frames lie side by side in the order left, right, down, up: with iconW 5 at x = 0,
      // 5, 10 and 15, y = 14.
      arrowLeftFrame =  new Drawable(snakeSheet, this.iconSrcX, iconSrcY, iconW, iconH, 1);
      arrowRightFrame =  new Drawable(snakeSheet, this.iconSrcX + iconW, iconSrcY, iconW, iconH, 1);
      arrowDownFrame =  new Drawable(snakeSheet, this.iconSrcX + iconW * 2, iconSrcY, iconW, iconH, 1);
      arrowUpFrame =  new Drawable(snakeSheet, this.iconSrcX+ iconW * 3, iconSrcY, iconW, iconH, 1);
      
      
      
   }
   
   /**
    * Places the board centred horizontally at boardTop, the background group at index 0 and the
    * four corner pieces on the board's corners at an index above the board, then creates the
    * shared body, swallowed and food sprites and the empty per-cell sprite table.
    */
   private final void createSprites()
   {
      
      boardView = new Sprite(boardFrame);
      boardView.pos[0] = BaseScreen.screenWidth / 2;
     
      boardView.alignTop(boardTop);
      this.insertChild(boardView, 10);
      backgroundGroup = new ChildGroup();
      backgroundGroup.setModel(new Drawable(this));
      backgroundGroup.paintsLeft = 1;
      
      
      this.footerSprite = new Sprite(footerFrame);
      footerSprite.alignTop(boardView.getBounds()[3]);
      footerSprite.pos[0] = GameView.viewWidth / 2;
     
      backgroundGroup.addChild(footerSprite);
      // Adding the footer clipped the painter to the footer's bounds: it paints the whole view.
      backgroundGroup.setBounds(null);
      insertChild( backgroundGroup, 0);
      
      
      cornerTopLeft = new Sprite(cornerTopLeftFrame);
      cornerTopRight = new Sprite(cornerTopRightFrame);
      cornerBottomLeft = new Sprite(cornerBottomLeftFrame);
      cornerBottomRight = new Sprite(cornerBottomRightFrame);
    
      cornerTopLeft.alignLeft(this.boardView.getLeft());
      cornerTopLeft.alignTop(this.boardView.getTop());
      this.insertChild(cornerTopLeft, 11);
      
      // The corners are placed at the board's right and bottom screen edges.
      cornerTopRight.alignRight(this.boardView.getRight());
      cornerTopRight.alignTop(this.boardView.getTop());
      this.insertChild(cornerTopRight, 11);
      
     
      cornerBottomLeft.alignLeft(this.boardView.getLeft());
      cornerBottomLeft.alignBottom(this.boardView.getBottom());
      this.insertChild(cornerBottomLeft, 11);
      
      cornerBottomRight.alignRight(this.boardView.getRight());
      cornerBottomRight.alignBottom(this.boardView.getBottom());
      this.insertChild(cornerBottomRight, 11);
      
      bodySprite = new Sprite(bodyFrame);
      swallowedSprite = new Sprite(swallowedFrame);
      foodSprite = new Sprite(foodFrame);
      
      
      
      // cellSprites holds each cell's food sprite; activeSprites lists the ones updateGame
      // advances and redraws every tick.
      cellSprites = new Sprite[gridCols][gridRows];
      activeSprites = new Vector();
      
   }
   
   

   /**
    * Tests the cell the head has just moved into, before stepSnake marks it. Outside STATE_PLAYING
    * it returns false, so the demo snake never collides.
    */
   private final boolean isHeadBlocked()
   {
      if (this.state != STATE_PLAYING)
      {return false;}
      if (( cellFlags[headCol][headRow] & CELL_SNAKE) > 0 ||
              ( cellFlags[headCol][headRow] & CELL_WALL) > 0  )
      
            
      {
         return true;
      }
      return false;
   
   }
   
   
   /**
    * stepSnake has already moved headCol and headRow into the blocked cell; resetting them to the
    * last good cell makes moveHead start eroding from the real head. The blocked cell is left
    * unchanged.
    */
   private final void enterHitState(final int col, final int row)
   {
      
      state = STATE_HIT;
      this.headCol = col;
      this.headRow = row;
      MenuGameCanvas.playTone(deadSound, 1);

   }
   
   /**
    * From here updateGame calls moveTailStep once per tick until the tail reaches the head.
    */
   private final void enterLevelCompleteState()
   {
         state = STATE_COMPLETE_LEVEL;
       MenuGameCanvas.playTone(introSound, 1);
   }
   /**
    * Erodes the snake from the tail, one cell per updateGame call, following each cell's DIR bits,
    * which point toward the head; each cleared cell gets a fade sprite. When the tail reaches the
    * head, difficulty rises by one (ROBOT stays ROBOT) and a new round starts. Edges wrap as in
    * play. These fades do nothing on removal, as onSpriteRemoved acts on them only in STATE_DEAD.
    */
   private final void moveTailStep()
   {
      int col = tailCol;
      int row = tailRow;
      
      if (col == headCol && row == headRow)
      {
         // Example: HARD (4) becomes ROBOT (5) with a delay of 1 tick; on the enclosed board 5 is
         // then doubled to 10.
         if (this.difficulty < ROBOT)
         {
            setDifficulty(difficulty + 1);
            // setDifficulty sets the open board's multiplier; the enclosed board doubles it.
            if (wallMode) scoreMultiplier *= 2;
         }
         startRound();
         return;
         
      }
      switch (cellFlags[col][row] & DIR_MASK)
      {
         case DIR_LEFT:
            tailCol--;
            if (tailCol < 0)
            {
               tailCol = gridCols -1;
            }
            break;
         case DIR_RIGHT:
            tailCol++;
            if (tailCol >= gridCols)
            {
               tailCol = 0;
            }
            break;
         case DIR_UP:
            tailRow--;
            if (tailRow < 0)
            {
               tailRow = gridRows -1;
            }
            break;
         case DIR_DOWN:
            tailRow++;
            if (tailRow >= gridRows)
            {
               tailRow = 0;
            }
            break;
      }
      
      clearCell(col, row);
      // Fade sprites are screen children, so they take screen coordinates from cellToScreen, not
      // the board-image coordinates drawSpriteAt uses.
      int[] screen = cellToScreen(col, row);
      
      
      Drawable drawable = fadeFrame.copy();
      drawable.setFrame(1);
      drawable.setCount(2);
      Sprite sprite = new Sprite(drawable);
      sprite.alignLeft(screen[0]);
      sprite.alignTop(screen[1]);
      sprite.setType((short) EVENT_CELL_FADED);
      sprite.listener = this;
      addChild(sprite);
   }
   
   
   /**
    * Erodes the snake from the head after a hit, one cell per updateGame call, following BACK bits
    * toward the tail and fading each cleared cell. When it reaches a cell without the snake bit,
    * the state becomes STATE_DEAD and the next fade removal calls gameOver.
    */
   private final void moveHead(int col, int row)
   {
      
      if (( cellFlags[col][row] & CELL_SNAKE) == 0)
      {
         state = STATE_DEAD;
         return;
      }
      switch (cellFlags[col][row] & BACK_MASK)
      {
         case BACK_LEFT:
            headCol--;
            if (headCol < 0)
            {
               headCol = gridCols -1;
            }
            break;
         case BACK_RIGHT:
            headCol++;
            if (headCol >= gridCols)
            {
               headCol = 0;
            }
            break;
         case BACK_UP:
            headRow--;
            if (headRow < 0)
            {
               headRow = gridRows -1;
            }
            break;
         case BACK_DOWN:
            headRow++;
            if (headRow >= gridRows)
            {
               headRow = 0;
            }
            break;
      }
      
      clearCell(col, row);
      int[] screen = cellToScreen(col, row);
      
      
      Drawable drawable = fadeFrame.copy();
      drawable.setFrame(1);
      drawable.setCount(2);
      Sprite sprite = new Sprite(drawable);
      sprite.alignLeft(screen[0]);
      sprite.alignTop(screen[1]);
      sprite.setType((short) EVENT_CELL_FADED);
      sprite.listener = this;
      addChild(sprite);
   }
   
   
   /**
    * Shared result array for cellToScreen.
    */
   public int[] cellPos = new int[2];
   /**
    * Returns the shared cellPos array, so the next call overwrites the result. Copy the values
    * before calling again. Example: col 7 gives boardView.getLeft() + 42 when cellSize is 6.
    */
   public  final int[] cellToScreen(int col, int row)
   {
      
      cellPos[0]= this.boardView.getLeft() + col * cellSize;
      cellPos[1] = this.boardView.getTop() + row * cellSize;
      return cellPos;
   }
   
   
   /**
    * Moves the head one cell in nextDir, then either moves the tail or spends a pending growth
    * step. The old head cell receives nextDir as its DIR bits and the new cell the opposite BACK
    * bit, so each body cell links both ways. Example: moving right from (9, 9) marks (9, 9)
    * DIR_RIGHT and (10, 9) BACK_LEFT. nextDir holds DIR_ constants, so it is OR'd in directly;
    * lastDir records it for onKey's reversal check.
    */
   private final void stepSnake()
   {
      tickCounter = 0;
      // record the direction taken from the current head
     int col = headCol;
     int row = headRow;
     cellFlags[headCol][headRow] |= nextDir;
     lastDir = nextDir;
   
      
      switch (nextDir)
      {
         case DIR_LEFT:
            headCol--;
            // Past the edge: with wrapAround the head reappears on the far side, from column 0 to
            // column 18; without it the step is undone and the head stays in its cell.
            if (headCol < 0)
            {
               if (wrapAround)
               {
                  headCol = gridCols - 1;
               }
               else
               {
                  headCol++;
               }
              
            }
            // On a hit the method returns before the new cell is marked or the tail moves, so the
            // snake keeps its shape for moveHead to erode.
            if (isHeadBlocked())
            {
               enterHitState(col, row);
               return;
            }
            cellFlags[headCol][headRow] |= (BACK_RIGHT);
            break;
         case DIR_RIGHT:
            headCol++;
            if (headCol == gridCols)
            {
               if (wrapAround)
               {
               headCol = 0;
               }
               else
               { 
                  headCol--;
               }
            }
            if (isHeadBlocked())
            {
                enterHitState(col, row);
               return;
            }
           cellFlags[headCol][headRow] |= (BACK_LEFT);
            break;
         case DIR_UP:
            headRow--;
            if (headRow < 0)
            {
               if (wrapAround)
               {
               headRow = gridRows - 1;
               }
               else
               {
                  headRow++;
               }
            }
            if (isHeadBlocked())
            {
                enterHitState(col, row);
               return;
            }
            cellFlags[headCol][headRow] |=(BACK_DOWN);
            break;
         case DIR_DOWN:
            headRow++;
            if (headRow == gridRows)
            {
               if (wrapAround) headRow = 0;
               else
                  headRow--;
            }
            if (isHeadBlocked())
            {
                enterHitState(col, row);
               return;
            }
           cellFlags[headCol][headRow] |=( BACK_UP);
            break;
      }
      
      
      
      
      
     
      
      cellFlags[headCol][headRow] |= CELL_SNAKE;
      
     
      // Food is checked after the snake bit is set, and eatFood keeps the cell's flags across its
      // clearCell call, so the cell ends as a swallowed snake cell that the draw below shows with
      // the swallowed frame.
      if ((cellFlags[headCol][headRow] & CELL_FOOD) > 0 )
      {
         eatFood(headCol, headRow);
      }
      
      // full is false, but the head cell has the snake bit, so it is drawn anyway.
      drawCell(headCol, headRow, false );
      // scenario 1 - no pending growth to get tail
      if (pendingGrow == 0)
      {
         advanceTail();
         
         
         if (state == STATE_BATTLEGROUND_CHOSEN)
         {
            // In STATE_BATTLEGROUND_CHOSEN the demo snake shrinks until its tail reaches its head.
            // When that happens the real round starts.
            if (headCol == tailCol && headRow == tailRow)
            {
               this.removeMenuLabels();
               this.startRound();
            }
         }
         
      }
      else
      {
         // Starting at length 1 with 4 pending, the first four steps leave the tail in place and
         // the snake reaches 5 cells; from the fifth step the tail moves.
         pendingGrow--;
         // snakeLength counts occupied cells: it starts at 1 for the head and rises only on growth.
         // The level is complete when the snake fills every free cell.
         snakeLength++;
         // Checked only on growth steps, the only steps that change snakeLength. Completion adds
         // 100 before the multiplier, e.g. 300 at MEDIUM on the open board.
         if (snakeLength == maxLength)
         {
            addScore(100);
            showTitle(canvas.getText("M_SNAKE_LEVELCOMPLETE"));
            enterLevelCompleteState();
         }
      }
   }
   
   /**
    * Removes the food from the cell and from activeSprites, adds one growth step and places the
    * next food. The flags are saved before clearCell, which zeroes them, and put back, so the cell
    * keeps its BACK link; CELL_SWALLOWED stays on that cell until the tail clears it. Each food
    * scores 1 times the multiplier, e.g. 6 at MEDIUM on the enclosed board.
    */
   private final void eatFood(int col, int row)
   {
      
      cellFlags[col][row] &= ~CELL_FOOD;
      cellFlags[col][row] &= ~CELL_SPRITE;
      clearSpriteAt(col, row);
      pendingGrow++;
      int flags = cellFlags[col][row];
      clearCell(headCol, headRow);
      cellFlags[col][row] = flags;
      // and back to a body cell
      cellFlags[col][row] |= CELL_SWALLOWED;
      cellFlags[col][row] |= CELL_SNAKE;
      // The snake bit is already set, so spawnFood cannot pick this cell.
      spawnFood();
      addScore(1);
      MenuGameCanvas.playTone(arpDownSound, 1);
      
      
   }
   
   /**
    * Clears the tail cell and moves tailCol and tailRow one cell along its DIR bits, wrapping at
    * the edges. The direction is read before clearCell, which zeroes the flags.
    */
   private final void advanceTail()
   {
      int col = tailCol;
      int row = tailRow;
      int dir = cellFlags[col][row] & DIR_MASK;
      clearCell(tailCol, tailRow);
      
      
      switch (dir)
      {
         case DIR_LEFT:
            tailCol--;
            if (tailCol < 0)
            {
               tailCol = gridCols -1;
            }
            
            break;
         case DIR_RIGHT:
            tailCol++;
            if (tailCol == gridCols)
            {
               tailCol = 0;
            }
            
            
            break;
         case DIR_UP:
            tailRow--;
            if (tailRow < 0)
            {
               tailRow = gridRows -1;
            }
            
            break;
         case DIR_DOWN:
            tailRow++;
            if (tailRow == gridRows)
            {
               tailRow = 0;
            }
            
            
           break;
      }
      
      
      
   }
   
   /**
    * Picks a random start cell (the row from randomInt(gridRows - 2)) and scans row by row,
    * wrapping from the last cell to (0, 0), until a cell has neither snake nor wall bits; there it
    * sets the food and sprite bits and stores a new food sprite. The scan can reach any row. If
    * every cell is taken, the loop ends back at the start and no food is placed.
    */
   private final void spawnFood()
   {
      int col = GameView.randomInt(gridCols);
      int row = GameView.randomInt(gridRows -2);
      int startCol = col;
      int startRow =  row;
      
      // scan from a random cell until a free one is found or every cell was tried
      do
      {
         if ((cellFlags[col][row] & CELL_SNAKE) <= 0 && 
                 (cellFlags[col][row] & CELL_WALL) <= 0  )
         {
            // Assignment, not OR: any other bits on the free cell are replaced.
            cellFlags[col][row] = CELL_FOOD | CELL_SPRITE;
            setSpriteAt(new Sprite(foodFrame), col, row);
            return;
         }
         col++;
         if (col == gridCols)
         {
            col = 0;
            row++;
            if (row == gridRows)
            {
               row = 0;
            }
         }
      }
      while (startCol != col || startRow != row);
      
      

      
      
   }
   
   /**
    * Example: 1 point at ROBOT on the enclosed board adds 1 * 10 = 10.
    */
   private final void addScore(int s)
   {
      score += s * scoreMultiplier;
      updateLabel(canvas.getText("M_SNAKE_SCORE"), score);
   
   }
   
    /**
     * Dispatches on the type given with setType when the sprite was made: a fade moves STATE_DEAD
     * on to game over, and the game-over message or the wait timer finish the game if the state is
     * still STATE_GAMEOVER.
     */
    public void onSpriteRemoved(Sprite sprite)
    {
    
        switch (sprite.getType())
        {
            case EVENT_CELL_FADED:
                if (state == STATE_DEAD)
                {
                    
                    gameOver();
                }
               
                break;
            case EVENT_GAME_END:
                if (state == STATE_GAMEOVER)
                finishGame();
                break;
            case EVENT_GAME_OVER:
                this.gameOver();
                break;
            // wait timer after game over has run out
            case EVENT_WAIT_DONE:
            {
                if (state == STATE_GAMEOVER)
                {
                    removeGameOverMessage();
                    this.finishGame();
                }
                break;
            }
            
        }
    }
   

    public void onSpriteChanged(Sprite sprite, Drawable oldLayer)
    {

    }

    public boolean isSpriteEnabled(Sprite sprite)
    {
        return true;
    }

    public boolean isSpriteVisible(Sprite sprite)
    {
        return true;
    }
   
    /**
     * Counts EVENT_TOUCHED sprites and drops their listener, so each is counted once; updateGame
     * acts when the count reaches 8.
     */
    public boolean onSpriteStopped(Sprite sprite, int axis, int edgeMode)
    {
        switch (sprite.getType())
        {
            
            case EVENT_TOUCHED:
                 sprite.listener = null;
                 eatenCount++;
                break;
        }
        return false;
       
    }
    /**
     * Confirming the difficulty in onKey gives difficultyItem a timer with id 1 and this screen as
     * listener; action 1 leads on to the battleground choice.
     */
    public void onSpriteAction(Sprite sprite, int action)
    {
        switch (action)
        {
        
        
            case 1:
                showBattlegroundChoice();
                break;
        }
    }

    /**
     * Handles taps on the retry dialog's answers; every other sprite goes to BaseScreen.
     */
    public boolean onSpritePointer(Sprite sprite, int kind, int x, int y)
    {
 
        switch (sprite.getType())
        {
            case EVENT_YES:
                restartGame();
                return true;
            case EVENT_NO:
                this.exitToMenu();
              
                return true;
            
              
        }
        return super.onSpritePointer(sprite, kind, x, y);
    }
   
    /**
     * Clears dialog, message, title and any arrows, resets the score and starts a round with the
     * current difficulty, board and multiplier. The game font is made the default again, since
     * finishGame restored savedFont before the dialog appeared.
     */
    private final void restartGame()
    {
        
        this.setFlag(1024, true);
        

     
        MenuGameCanvas.setDefaultFont(gameFont);
        this.clearScreens();
        if (this.arrowGroup != null)
        {arrowGroup.detach();}
        this.confirmGroup.setFlag(64,false);
        this.confirmGroup.detach();
     
       
        removeGameOverMessage();
        repaintWholeView();
        backgroundGroup.paintsLeft = 1;
   
        canvas.flush();
        repaintBoardView();
     
       
       
        this.resetScore();
        startRound();
        
        
    }
    
    /**
     * Removes the dialog and marks the canvas for restart, the same end finishGame takes when
     * updateHighScore returns true.
     */
    private final void exitToMenu()
    {
         this.confirmGroup.setFlag(64,false);
         this.confirmGroup.detach();
         this.canvas.markRestart();
        
    }
   
    
    /**
     * Record layout: int difficulty, then boolean wallMode. loadSettings must read the fields in the
     * same order.
     */
    private final void saveSettings()                     
            throws Exception
    {
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
       
        dout.writeInt(this.difficulty);
        dout.writeBoolean(wallMode);
        
        byte[] data = out.toByteArray();
        dout.close();
        MenuGameCanvas.writeRecord( "rsnake_dif", data);
    }
    
    /**
     * Reads the record in saveSettings' order. Any exception propagates to showMenu, which falls
     * back to MEDIUM.
     */
    private final void loadSettings() throws Exception
    {
        

       
             DataInputStream dIn = MenuGameCanvas.openRecord("rsnake_dif");
           
            difficulty = dIn.readInt();
            wallMode = dIn.readBoolean();
            dIn.close();
        
        // Applied through setDifficulty so delay, multiplier and labels match the stored level.
        this.setDifficulty(difficulty);
            
            
            
    }
    private final void resetScore()
    {
        score = 0;
        
    }

    
    /**
     * Entry point: initGame, then a score of 0, then the difficulty menu.
     */
    public void onStart()
    {
       this.initScreen();
    }

    public void initScreen()
    {
        
        initGame();
        resetScore();
        showMenu();
       
    }

    
    public void loadGame() throws Exception  {}
   
  
    /**
     * Releases the sheet and board frame, drops the board image and its graphics, removes all
     * children and restores the font that was the default before initGame.
     */
    public void onDestroy()
    {
       super.destroyResources();
        snakeSheet.release();
        snakeSheet = null;
        boardImage = null;
       
        boardGraphics = null;
        removeAllChildren();
        
        
        boardFrame.release();
        if (this.titleGroup != null)
        {
            this.titleGroup.detach();
        }
        MenuGameCanvas.setDefaultFont(savedFont);
    }

    /**
     * Switches fonts and redraw modes when the game is paused for the menu or resumed. On resuming,
     * the menu screens repaint only the demo area. Otherwise the whole board is repainted.
     */
    public void setPaused(boolean paused)
    {
        if (paused)
        {
            backgroundGroup.paintsLeft = 804001;
            repaintWholeView();
            MenuGameCanvas.setDefaultFont(savedFont);
            if (titleGroup != null)
            {
                titleGroup.hide();
            }
        }
        else
        {
            repaintWholeView();
            MenuGameCanvas.setDefaultFont(gameFont);
            backgroundGroup.paintsLeft = 1;
            if (titleGroup != null)
            {
                titleGroup.showStatic();
            }
            if (menuGroup != null)
            {
                menuGroup.showStatic();
                menuGroup.paintsLeft = 1;
            }
            canvas.flush();
           // The menu screens keep only the demo area live; every other state keeps the whole
           // board.
           if (state != STATE_SELECT_DIFFICULTY && state != STATE_SELECT_BATTLEGROUND)
           {
           
         
                repaintBoardView();
           }
           else
           {
               repaintDemoArea();
           }
               playMusic();
        }
    }  
   
    /**
     * Called once per tick and returns true in every case. The state switch advances the game;
     * states without a case (ready, difficulty chosen, dead, finished, retry dialog) move nothing,
     * so in STATE_DIFFICULTY_CHOSEN the demo snake holds still while the labels blink. Then every
     * active food sprite advances by the canvas frame count and its cell is drawn with full true,
     * the only mode that paints sprite cells.
     */
    public boolean updateGame()
    {
    
     switch (state)
     {
        // Steering is checked every tick and takes effect at the next step. At each corner of the
        // square the direction turns clockwise: right along topRow, down rightCol, left along
        // bottomRow, up leftCol.
        case STATE_SELECT_DIFFICULTY:
        case STATE_SELECT_BATTLEGROUND:
           // demo snake runs round a square on the menu screens
           if (headCol == leftCol && headRow == topRow)
           {
              this.nextDir = DIR_RIGHT;
           }
           else if (headCol == rightCol && headRow == topRow)
           {
              this.nextDir = DIR_DOWN;
           }
           else if (headCol == leftCol && headRow == bottomRow)
           {
              this.nextDir = DIR_UP;
           }
           else if (headCol == rightCol && headRow == bottomRow)
           {
              this.nextDir = DIR_LEFT;
           }
           tickCounter++;
           // Equality, not >=, so tickCounter must be reset whenever moveDelay can drop; onKey
           // does so after each difficulty change. Example: a count of 4 at HUMAN followed by a
           // switch to ROBOT (1) would never equal 1 again.
           if (tickCounter == moveDelay)
           {
              tickCounter = 0;
              stepSnake();
           }
           break;
        case STATE_COMPLETE_LEVEL:
           // No moveDelay here: the tail erodes one cell every tick, as the head does in
           // STATE_HIT.
           moveTailStep();
           break;
        case STATE_PLAYING:
        case STATE_BATTLEGROUND_CHOSEN:
         tickCounter++;
          if (tickCounter == moveDelay)
         {
            tickCounter = 0;
            stepSnake();
         }
          break;
        case STATE_HIT:
            moveHead(headCol, headRow);
           
           break;
        // animate arrows while game over
        case STATE_GAMEOVER:
              // The arrows are animated once eatenCount reaches 8, counted in onSpriteStopped. A 120-tick
              // timer is then started, and its EVENT_WAIT_DONE calls finishGame.
              if (eatenCount == 8)
               {
                  animateArrows();
                  eatenCount = 0;
                  Sprite waiting = new Sprite();
                  waiting.setType((short) EVENT_WAIT_DONE);
                  waiting.setDelay((short)120);
                  waiting.listener = this;
                  addChild(waiting);
               }
           break;
           
     }
     
     int frame = canvas.getFrames();
     for (Enumeration x = this.activeSprites.elements(); x.hasMoreElements();)
     {
         Sprite sprite = (Sprite)x.nextElement();
         sprite.advanceStep((byte)frame);
         int[] cell = (int[])sprite.userData;
         this.drawCell(cell[0], cell[1], true);
     }
    
     return true;
    }
    
    /**
     * Menu and dialog states handle their keys and return; only STATE_PLAYING and STATE_READY
     * reach the steering switch at the end. Actions are compared with the GameCanvas constants and
     * with the values 15 and 17 as they stand.
     */
    public void onKey(int code)
    { 
       
       int action = canvas.getGameAction(code);
       
       switch (state)
       {
      
          case STATE_PLAYING:
             break;
          case STATE_SELECT_DIFFICULTY:
             switch (action)
             {
                case GameCanvas.LEFT:
                   // Wraps: HUMAN (1) minus one gives 0, which becomes ROBOT (5); ROBOT plus one
                   // becomes HUMAN.
                   difficulty--;
                   if (difficulty == 0)
                   {
                      difficulty = ROBOT;
                   }
                   this.setDifficulty(difficulty);
                  // Reset so the step test tickCounter == moveDelay can match the new delay.
                  tickCounter = 0;
                  MenuGameCanvas.playTone(navSound, 1);
                  return;
                case GameCanvas.RIGHT:
                   difficulty++;
                   if (difficulty > ROBOT)
                   {
                      difficulty = HUMAN;
                   }
                   this.setDifficulty(difficulty);
                  tickCounter = 0;
                  MenuGameCanvas.playTone(navSound, 1);
                  return;
               // Confirms the level: both labels blink, and difficultyItem gets a timer with id 1
               // and this screen as listener, which onSpriteAction turns into the battleground
               // choice. Every branch of this inner switch returns, so nothing falls into the next
               // case.
               case GameCanvas.FIRE:
               case 15:
                  this.repaintBoardView();
                  MenuGameCanvas.playTone(selectSound, 1);
                 
                  this.difficultyItem.startBlinking(1);
                 
                  
                  this.scoreItem.startBlinking(1);
                 
               
                  difficultyItem.setTimer(1, (byte)1);
                   difficultyItem.listener = this;
                  
                  state = STATE_DIFFICULTY_CHOSEN;
                  return;
               default:
                  return;
            }
          // A direction key clears the prompt and starts play; break then leads to the steering
          // switch, which sets nextDir from this same key. lastDir is -1 from startRound, so any
          // direction is accepted.
          case STATE_READY:
             switch (action)
             {
                case GameCanvas.UP:
                case GameCanvas.LEFT:
                case GameCanvas.RIGHT:
                case GameCanvas.DOWN:
                   this.clearStartPrompt();
                   this.beginPlay();
                   break;
                default:
                   return;
             }
             break;
         case STATE_SELECT_BATTLEGROUND:
          switch (action)
         { 
             case GameCanvas.LEFT:
             case GameCanvas.RIGHT:
                MenuGameCanvas.playTone(navSound, 1);
                // Toggling halves or doubles the multiplier, keeping the enclosed board at twice
                // the open value: HARD shows 4 open and 8 enclosed. redrawBoard adds or drops the
                // border at once.
                if (wallMode)
                {
                    wallMode =false;
                    difficultyText.setText(canvas.getText("M_SNAKE_OPEN"));
                    scoreMultiplier = scoreMultiplier / 2;
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " + 
                            scoreMultiplier);
                    redrawBoard();
                }
                else
                {
                    wallMode = true;
                    difficultyText.setText(canvas.getText("M_SNAKE_ENCLOSED"));
                    this.scoreMultiplier *= 2;
                    scoreText.setText(canvas.getText("M_SNAKE_SCORE") + " x " +
                            scoreMultiplier);
                    redrawBoard();
                }
                    repaintWholeView();
                  
                    this.backgroundGroup.paintsLeft = 1 ;
                    this.menuGroup.paintsLeft = 1;
                    
                    canvas.flush();
                    this.repaintDemoArea();
                    return;
                // Saves the chosen level and board, then lets the demo snake run out; stepSnake
                // starts the round when its tail meets its head.
                case GameCanvas.FIRE:
                case 15:
                   
                   this.repaintBoardView();
                   MenuGameCanvas.playTone(selectSound, 1);
                   this.arrowGroup.detach();
                   this.difficultyItem.startBlinking(1);
                   this.scoreItem.startBlinking(1);
                   // The labels stand on the board, which frames repaint from here on: the group
                   // paints on while they blink, not only once.
                   this.menuGroup.paintsLeft = 804001;
                 
                   state = STATE_BATTLEGROUND_CHOSEN;
                    redrawBoard();
                    
                    
                   try
                   {
                       saveSettings();
                   }
                   catch (Exception ex)
                   {
                       ex.printStackTrace();
                   }
                   
                   
                   return;
                
                   default:
                       return;
          }
          // Any key ends the game-over message, subject to finishGame's 200 ms guard.
          case STATE_GAMEOVER:
             finishGame();
             return;
         case STATE_RETRY_DIALOG:
             if (action == 15)
             {
                 this.exitToMenu();
                 return;
             }
             if (action == 17)
             {
                 this.restartGame();
             }
             return;
         default:
             return;
           
       }
       
       // Reversal is checked against lastDir, the direction actually taken at the last step, not
       // nextDir. Example: moving right, UP then LEFT pressed before the next step: UP is accepted
       // but LEFT is refused, as lastDir is still DIR_RIGHT, so the snake cannot turn back into
       // its neck.
       switch (action)
       {
          case GameCanvas.UP:
             if (lastDir != DIR_DOWN)
             {
                this.nextDir = DIR_UP;
             }
             
             break;
          case GameCanvas.LEFT:
             
             if (this.lastDir != DIR_RIGHT)
             {
                this.nextDir = DIR_LEFT;
             }
             
             
             break;
          case GameCanvas.RIGHT:
             
             if (lastDir != DIR_LEFT)
             {
                this.nextDir = DIR_RIGHT;
             }
             
             
             break;
          case GameCanvas.DOWN:
             if (lastDir != DIR_UP)
             {
                this.nextDir = DIR_DOWN;
             }
             
             break;
       }
    }
    /**
     * Fills the view below y = 12 with backgroundColor, then draws stripeColor on every other line
     * from y = 13 (13, 15, 17 ...); initGame sets both colours. Always returns true.
     */
    public boolean paint(Graphics g, int width, int height)
    {
        g.setColor(BaseScreen.backgroundColor[0], BaseScreen.backgroundColor[1], BaseScreen.backgroundColor[2]);
        g.fillRect(0, 12, GameView.viewWidth, GameView.viewHeight - 12);
        for (int y = 12; y < GameView.viewHeight; y+= 2)
        {
            g.setColor(BaseScreen.stripeColor[0], BaseScreen.stripeColor[1], BaseScreen.stripeColor[2]);
            g.drawLine(0, y + 1, GameView.viewWidth, y + 1);
       
           
        }
       return true;
    }
    /**
     * The screen cannot be left while the retry dialog waits for an answer.
     */
    public boolean canLeave()
    {
       if (state == STATE_RETRY_DIALOG)
       {
           return false;
       }
       return super.canLeave();
    }
   
    public void loadSounds()
    {
        this.arpDownSound = canvas.loadSound("arp_down");
        introSound = canvas.loadSound("r_intro");
        deadSound = canvas.loadSound("r_dead");
        this.navSound = canvas.loadSound("ui_nav");
        this.selectSound = canvas.loadSound("ui_sel");
        
        
    }

   
    public int getScore()
    {
        return score;
    }

    
    public void playMusic()
    {
        
        
    }

    
    public boolean onBackPressed()
    {
        
      // On the menu screens, back is passed on. Elsewhere it opens a dialog instead: retry after
      // game over, or the pause menu during play.
      if (state == STATE_SELECT_DIFFICULTY || state == STATE_SELECT_BATTLEGROUND)
      {
          return true;
      }
      if (state == STATE_GAMEOVER)
           {
               // The game-over message is taken down before the retry dialog replaces it.
               removeGameOverMessage();
               MenuGameCanvas.setDefaultFont(gameFont);
               this.showRetryDialog();
               return false;
           }
       MenuGameCanvas.setDefaultFont(gameFont);
       this.showPauseMenu();
       return false;
    }
    
   
   
   
   
   /**
    * Cell flags: direction the snake left the cell in
    */
    private final static int DIR_LEFT =          0x1;
    private final static int DIR_RIGHT =         0x2;
    private final static int DIR_UP =            0x4;
    private final static int DIR_DOWN =          0x8;
    /**
     * nextDir and lastDir hold these same values, so stepSnake ORs nextDir straight into a cell.
     * Example: a body cell entered from the left and left upward holds BACK_LEFT | DIR_UP |
     * CELL_SNAKE = 0x114.
     */
    private final static int DIR_MASK =          0xf;
   /**
    * Cell flags: side on which the previous segment lies
    */
    private final static int BACK_LEFT =         0x10;
    private final static int BACK_RIGHT =        0x20;
    private final static int BACK_UP =           0x40;
    private final static int BACK_DOWN =         0x80;
    private final static int BACK_MASK =         0xf0;
    /**
     * Snake bit: set by stepSnake, and tested for collisions, drawing, erosion and food placement.
     */
    private final static int CELL_SNAKE =        0x100;
    private final static int CELL_FOOD =         0x200;
    private final static int CELL_WALL =         0x400;
    /**
     * CELL_SPRITE marks a cell drawn from cellSprites (food); CELL_SWALLOWED marks a body cell
     * that ate food, drawn with the swallowed frame.
     */
    private final static int CELL_SPRITE =       0x800;
    private final static int CELL_SWALLOWED =    0x1000;
    
    
    /**
     * Screen states
     */
    private final static int STATE_PLAYING            = 1;
    private final static int STATE_HIT                = 2;
    private final static int STATE_DEAD               = 3;
    private final static int STATE_SELECT_DIFFICULTY  = 4;
    private final static int STATE_BATTLEGROUND_CHOSEN          = 5;
    private final static int STATE_READY              = 6;
    private final static int STATE_DIFFICULTY_CHOSEN  = 7;
    private final static int STATE_SELECT_BATTLEGROUND  = 8;
    private final static int STATE_GAMEOVER           = 9;
    private final static int STATE_RETRY_DIALOG       = 10;
    private final static int STATE_COMPLETE_LEVEL     = 11;
    private final static int STATE_FINISHED           = 13;
    
    
    /**
     * Sprite event ids
     */
    private final static int EVENT_CELL_FADED = 1;
    private final static int EVENT_GAME_END   = 2;
    private final static int EVENT_GAME_OVER  = 4;
    private final static int EVENT_TOUCHED    = 5;
    private final static int EVENT_WAIT_DONE  = 8;
    private final static int EVENT_YES        = 9;
    private final static int EVENT_NO         = 10;
    
    
    /**
     * Integer representations for levels
     */
    private final static int HUMAN         =           1;
    private final static int EASY         =            2;
    private final static int MEDIUM       =            3;
    private final static int HARD         =            4;
    private final static int ROBOT        =            5;
    
    
  
   /**
    *  constants for grid
    */
   private static int gridRows;
   private static int gridCols;
   private static int cellSize;
   private static int boardWidth;
   private static int boardHeight;
   private static int headerInset;
   private static int counterSpacing ;
   private static int difficultyLabelBottom;
   private static int scoreLabelBottom ;
   private static int menuArrowY;
   
   
   /**
    * Demo square corners in cells, and the demo repaint rectangle in screen pixels that initGame
    * computes from them.
    */
   private static int leftCol;
   private static int rightCol;
   private static int topRow;
   private static int bottomRow;
   private static int boardTop;
   private static int demoAreaX;
   private static int demoAreaY;
   private static int demoAreaWidth;
   private static int demoAreaHeight;
   
   /**
    * Render Objects
    */
   private SpriteSheet snakeSheet;
   /**
    * Off-screen board; all cell drawing goes through boardGraphics, whose clip drawCell and
    * clearCell change and then restore to the full board.
    */
   private Image boardImage;
   private Graphics boardGraphics;
   
   private Drawable bodyFrame;
   private Drawable swallowedFrame;
   private Drawable foodFrame;
   private Drawable boardFrame;
   private Drawable fadeFrame;

   private Drawable cornerTopLeftFrame;
   private Drawable cornerTopRightFrame;

   private Drawable cornerBottomLeftFrame;
   private Drawable cornerBottomRightFrame;
   
   private Drawable arrowLeftFrame;
   private Drawable arrowRightFrame;
   private Drawable arrowDownFrame;
   private Drawable arrowUpFrame;
   
   private Drawable footerFrame;
   
   private LabelSprite difficultyText;
   private LabelSprite scoreText;
   
   private Sprite footerSprite;
   private Sprite boardView;
   
   /**
    * Single sprite that drawSpriteAt moves to every body cell it paints.
    */
   private Sprite bodySprite;

   private Sprite swallowedSprite;

   private Sprite foodSprite;
   
   private Sprite[][] cellSprites;
   private Vector activeSprites;
   
   private ChildGroup arrowGroup;
   
   private ChildGroup backgroundGroup;
   private ChildGroup menuGroup;
  
   private Sprite cornerTopLeft;
  
   private Sprite cornerTopRight;
  
   private Sprite cornerBottomLeft;
   
   private Sprite cornerBottomRight;
   
   private ChildGroup titleGroup;
  
   
   private Sprite difficultyItem;
   private Sprite scoreItem;
   private Sprite[] arrowSprites;
   
   private ChildGroup confirmGroup;
   

   private int eatenCount;
   /**
    * Game state variables
    */
   private int tailCol;
   private int tailRow;
   private int headCol;
   private int headRow;
   /**
    * Ticks since the last step; stepSnake, a new round and each difficulty change reset it.
    */
   private int tickCounter;
   /**
    * Both counted in cells; the level is complete when snakeLength reaches maxLength.
    */
   private int snakeLength;
   private int maxLength;
   private int difficulty;
   /**
    * moveDelay is ticks per step from setDifficulty; scoreMultiplier is setDifficulty's value,
    * doubled on the enclosed board.
    */
   private int moveDelay;
   private int scoreMultiplier;

   /**
    * nextDir is the direction of the next step (a DIR_ value, or -1 before the first key of a
    * round); lastDir is the direction of the last step, used for the reversal check.
    */
   private int nextDir;
   private int lastDir;
   /**
    * Steps left in which the tail stays put: food adds one, and a new snake starts with 4.
    */
   private int pendingGrow;
    private int[][] cellFlags;
    /**
     * wrapAround lets edges wrap in rounds but not in the menu demo; wallMode selects the enclosed
     * board and is saved with the difficulty.
     */
    private boolean wrapAround; 
    private boolean wallMode = false;
    

    
  
}
