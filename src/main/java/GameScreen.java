/*
 * Serves as the menu screen for three snake game variants, selected by the save slot in
 * currentSlot. That slot picks the level class, the colour tables, the sprite sheet for
 * instruction icons, and the save name and score values. onInit builds the arrow icons from one
 * sheet. onPreload starts the menu music, adds the background, and hangs two animated snake
 * decorations on the current screen. disposeLevel releases that background and detaches the
 * screen. paint draws striped lines, and the static block fixes the tile size that onInit uses to
 * cut the arrow sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screen class.
 */
public class GameScreen extends MenuGameCanvas implements GameCallback
{
  /**
   * Main background image.
   */
  private Drawable background;
  /**
   * Default icon width.
   */
  private static int tileWidth;
  /**
   * Default icon height.
   */
  private static int tileHeight;

  static {
    // The switch subject is the constant 8, so the first case runs and the arrow tiles that onInit
    // cuts are 8 by 8 pixels.
    switch (8) {
    case 8:
      tileWidth = 8;
      tileHeight = 8;
      break;
    case 12:
      tileWidth = 10;
      tileHeight = 12;
      break;
    case 18:
      tileWidth = 10;
      tileHeight = 12;
      break;
    default:
      tileWidth = 14;
      tileHeight = 18;
      break;
    }
  };
  /**
   * Application colors.
   */
  private final static int [ ] [ ] slotBackgroundColors = {
  {0x33, 0x90, 0x13}, {0xb7, 0xd3, 0xa8}, {0x0f, 0x11, 0x4e}
  };
  /**
   * Application colors.
   */
  private final static int [ ] [ ] slotAccentColors = {
  {0xf8, 0xd7, 0x00}, {0x00, 0x00, 0x00}, {0xf2, 0x13, 0xff}
  };
  /**
   * Application colors.
   */
  private final static int [ ] [ ] slotFocusColors = {
  {0xf8, 0xd7, 0x00}, {0xb7, 0xd3, 0xa8}, {0xf2, 0x13, 0xff}
  };
  /**
   * Application colors.
   */
  private final static int [ ] [ ] slotHighlightColors = {
  {0x33, 0x90, 0x13}, {0x00, 0x00, 0x00}, {0x0f, 0x11, 0x4e}
  };
  /**
   * Application colors.
   */
  private final static int [ ] [ ] slotTextColors = {
  {0xf8, 0xd7, 0x00}, {0xb7, 0xd3, 0xa8}, {0xf2, 0x13, 0xff}
  };

  public GameScreen ( ) {
    super (GameView.getMidlet ( ), -1, -1);
    // These settings go into static fields of MenuGameCanvas, so they apply to the whole menu and
    // not just this instance.
    MenuGameCanvas.pendingAction = 3;
    MenuGameCanvas.aboutEnabled = true;
    MenuGameCanvas.volume = 50;
    MenuGameCanvas.menuLabelOffset = 2;
    MenuGameCanvas.menuAlignment = 50;
    MenuGameCanvas.compactLayout = false;
    MenuGameCanvas.dialogColors = new int [ ] {0, 49, 15};
    MenuGameCanvas.moreGamesEnabled = false;
    GameView.cacheEnabled = false;
    MenuGameCanvas.soundEnabled = true;
    GameView.cacheEnabled = true;
    // The engine gets the same volume of 50 that was just stored, so the menu setting and the
    // playback volume start out equal.
    GameView.engine.setVolume (MenuGameCanvas.volume);
  }

  /**
   * Creates image with aligned dimensions.
   *
   * @param	width	image width.
   * @param	height	image height.
   *
   * @return	created image object.
   */
  public static Image createImage (int width, int height) {
    return GameView.createAlignedImage (width, height, 0);
  }

  public GameScreen (MIDlet midlet, int viewWidth, int viewHeight) {
    super (midlet, viewWidth, viewHeight);
  }

  /**
   * @see MenuGameCanvas#initGame
   */
  public void initGame ( ) {
    super.initGame ( );
  }

  /**
   * Creates sprite with specific icons from the preview game areas.
   *
   * @param	tag	tag of the sprite to create.
   *
   * @return	sprite object or <code>null</code> if the tag is unknown.
   */
  public Sprite createTagItem (String tag) {
    Image img;
    try {
      // The sheet comes from the current slot, not from the tag. An unknown slot or a failed image
      // load returns null before any tag is checked, the same result as an unknown tag.
      switch (currentSlot) {
      case 0:
        img = GameView.loadImage ("deluxesnake.png");
        break;
      case 1:
        img = GameView.loadImage ("snake.png");
        break;
      case 2:
        img = GameView.loadImage ("battlesnake.png");
        break;
      default:
        return null;
      }
    } catch (Exception e) {
      // Not a critical exception.
      e.printStackTrace ( );
      return null;
    }
    Sprite s = null;
    if (tag.equals ("<retrofood>")) {
      // The retro food icon is one animated tile with loop mode 2, taken straight from the
      // SnakeScreen2 sheet coordinates.
      Drawable model = new Drawable (img, SnakeScreen2.foodSrcX, SnakeScreen2.foodSrcY, SnakeScreen2.foodW, SnakeScreen2.foodH, 2);
      model.setLoopMode (2);
      s = new Sprite (model);
    }
    else if (tag.equals ("<mushrooms>")) {
      ChildGroup group = new ChildGroup ( );
      // The mushroom frames start two tile widths into the sheet. Each of the four sprites below
      // moves down one tile height (dy), so the group shows four different rows of the same
      // column.
      int dx = SnakeScreen.mushroomSheetX + SnakeScreen.mushroomTileW * 2, dy = SnakeScreen.mushroomSheetY;
      int step = 2;
      Drawable model = new Drawable (img, dx, dy, SnakeScreen.mushroomTileW, SnakeScreen.mushroomTileH, step);
      model.setLoopMode (2);
      Sprite spr = new Sprite (model);
      spr.alignLeft (1);
      group.addChild (spr);
      dy += SnakeScreen.mushroomTileH;
      model = new Drawable (img, dx, dy, SnakeScreen.mushroomTileW, SnakeScreen.mushroomTileH, step);
      model.setLoopMode (2);
      Sprite prev = spr;
      spr = new Sprite (model);
      // Each second sprite is placed from the previous sprite's right edge plus 2, leaving a gap.
      // The third and fourth are instead positioned on the vertical axis, the fourth from the
      // third's bottom minus 2.
      spr.alignLeft (prev.getRight ( ) + 2);
      group.addChild (spr);
      dy += SnakeScreen.mushroomTileH;
      model = new Drawable (img, dx, dy, SnakeScreen.mushroomTileW, SnakeScreen.mushroomTileH, step);
      model.setLoopMode (2);
      spr = new Sprite (model);
      spr.alignTop (-1);
      group.addChild (spr);
      dy += SnakeScreen.mushroomTileH;
      model = new Drawable (img, dx, dy, SnakeScreen.mushroomTileW, SnakeScreen.mushroomTileH, step);
      model.setLoopMode (2);
      prev = spr;
      spr = new Sprite (model);
      spr.alignTop (prev.getBottom ( ) - 2);
      group.addChild (spr);
      s = group;
    }
    else if (tag.equals ("<ghosts>")) {
      System.out.println ("ghosts");
      int dx = SnakeScreen.ghostSheetX, dy = SnakeScreen.ghostSheetY;
      int step = 4;
      ChildGroup group = new ChildGroup ( );
      Drawable model = new Drawable (img, dx, dy, SnakeScreen.ghostTileW, SnakeScreen.ghostTileH, step, 16, 127);
      model.setLoopMode (2);
      // Each sprite gets its own copy of the model, so changing the frame step on one copy leaves
      // the others untouched.
      model = model.copy ( );
      Sprite spr = new Sprite (model);
      spr.alignLeft (1);
      group.addChild (spr);
      model = model.copy ( );
      // Halving step 4 gives a frame step of 2 for the second and third ghost. The fourth copies
      // the third's model, so it also runs at 2, while the first keeps 4.
      model.setFrameStep (step / 2);
      Sprite prev = spr;
      spr = new Sprite (model);
      spr.alignLeft (prev.getRight ( ) + 2);
      group.addChild (spr);

      model = model.copy ( );
      model.setFrameStep (step / 2);
      spr = new Sprite (model);
      spr.alignTop (-1);
      group.addChild (spr);

      model = model.copy ( );
      prev = spr;
      spr = new Sprite (model);
      spr.alignTop (prev.getBottom ( ) - 2);
      group.addChild (spr);
      s = group;
    }
    else if (tag.equals ("<powerpills>")) {
      System.out.println ("powerpills");
      ChildGroup group = new ChildGroup ( );
      // The pill and dot groups share one model across all four sprites, so they always show the
      // same frame at once.
      Drawable model = new Drawable (img, SnakeScreen.pillSheetX, SnakeScreen.pillSheetY, SnakeScreen.pillTileW, SnakeScreen.pillTileH, 1);
      Sprite spr = new Sprite (model);
      spr.alignLeft (1);
      group.addChild (spr);
      Sprite prev = spr;
      spr = new Sprite (model);
      spr.alignLeft (prev.getRight ( ) + 2);
      group.addChild (spr);
      spr = new Sprite (model);
      spr.alignTop (-1);
      group.addChild (spr);
      prev = spr;
      spr = new Sprite (model);
      spr.alignTop (prev.getBottom ( ) - 2);
      group.addChild (spr);
      s = group;
    }
    else if (tag.equals ("<dots>")) {
      int dx = SnakeScreen.floorSheetX, dy = SnakeScreen.floorSheetY;
      ChildGroup group = new ChildGroup ( );
      Drawable model = new Drawable (img, dx, dy, SnakeScreen.floorTileW, SnakeScreen.floorTileH, 1);
      Sprite spr = new Sprite (model);
      spr.alignLeft (1);
      group.addChild (spr);
      Sprite prev = spr;
      spr = new Sprite (model);
      spr.alignLeft (prev.getRight ( ) + 2);
      group.addChild (spr);
      spr = new Sprite (model);
      spr.alignTop (-1);
      group.addChild (spr);
      prev = spr;
      spr = new Sprite (model);
      spr.alignTop (prev.getBottom ( ) - 2);
      group.addChild (spr);
      s = group;
    }
    else if (tag.equals ("<battlefood>")) {
      int dx = BattleMode.foodTileX, dy = BattleMode.foodTileY;
      int step = 4;
      Drawable model = new Drawable (img, dx, dy, BattleMode.foodTileW, BattleMode.foodTileH, step);
      model.setLoopMode (2);
      s = new Sprite (model);
    }
    else if (tag.equals ("<enemy>")) {
      ChildGroup group = new ChildGroup ( );
      // The enemy is built as body, animated head, body and tail, each from the alternate tile
      // coordinates. The first body and the tail read one body width past their sheet x.
      Drawable model = new Drawable (img, BattleMode.altBodyTileX + BattleMode.altBodyTileW, BattleMode.altBodyTileY, BattleMode.altBodyTileW, BattleMode.altBodyTileH, 1);
      Sprite spr = new Sprite (model);
      spr.alignLeft (0);
      group.addChild (spr);
      model = new Drawable (img, BattleMode.altHeadTileX, BattleMode.altHeadTileY, BattleMode.altHeadTileW, BattleMode.altHeadTileH, 2, 16, 127);
      model.setLoopMode (2);
      Sprite prev = spr;
      spr = new Sprite (model);
      spr.alignLeft (prev.getRight ( ));
      group.addChild (spr);
      model = new Drawable (img, BattleMode.altBodyTileW, BattleMode.altBodyTileY, BattleMode.altBodyTileW, BattleMode.altBodyTileH, 1);
      spr = new Sprite (model);
      spr.alignTop (0);
      group.addChild (spr);
      model = new Drawable (img, BattleMode.altTailTileX + BattleMode.altBodyTileW, BattleMode.altTailTileY, BattleMode.altBodyTileW, BattleMode.altBodyTileH, 1);
      prev = spr;
      spr = new Sprite (model);
      spr.alignTop (prev.getBottom ( ));
      group.addChild (spr);
      s = group;
    }
    else if (tag.equals ("<generator>")) {
      int dx = BattleMode.spawnPointTileX, dy = BattleMode.spawnPointTileY;
      Drawable model = new Drawable (img, dx, dy, BattleMode.spawnPointTileW, BattleMode.spawnPointTileH, 1);
      s = new Sprite (model);
    }
    else {
      System.out.println ("Unknown instructions sprite " + tag);
      return null;
    }
    return s;
  }

  /**
   * Creates game level.
   *
   * @param	slot	current game (save) slot.
   *
   * @return	created level object.
   */
  public GameMode createLevel (int slot) {
    // The level is chosen by currentSlot: 0 gives SnakeScreen, 1 gives SnakeScreen2, and any other
    // value gives BattleMode. The slot argument is not read.
    switch (currentSlot) {
    case 0:
      return new SnakeScreen (this);
    case 1:
      return new SnakeScreen2 (this);
    default:
      return new BattleMode (this);
    }
  }

  /**
   * @see MenuGameCanvas#onPreload
   */
  public void onPreload ( ) {
    // Music starts before any image loads, so it plays even when the images below fail.
    playMusic ( );
    try {
      background = new Drawable (GameView.loadImage ("menu_bg.png"));
    } catch (Exception e) {
      e.printStackTrace ( );
      // Empty menu if no images found.
      background = new Drawable (this);
    }
    Sprite bg = new Sprite (background);
    bg.pos [ 0 ] = GameView.viewWidth / 2;
    bg.alignTop (0);
    currentScreen.addChild (bg);

    Image src = null;
    try {
      src = GameView.loadImage ("deluxesnake.png");
    } catch (Exception e) {
      e.printStackTrace ( );
      // Without the snake sheet the method returns here, leaving only the background on the
      // screen.
      return;
    }
    int dx = SnakeScreen.headSheetX, dy = SnakeScreen.headSheetY;
    int step = 2;
    int frameW = SnakeScreen.headTileW, frameH = SnakeScreen.headTileH;
    int tailX = SnakeScreen.tailSheetX, tailY = SnakeScreen.tailSheetY;
    int tailW = SnakeScreen.tailTileW, tailH = SnakeScreen.tailTileH;
    int bodyX = SnakeScreen.sheetX0, bodyY = SnakeScreen.sheetY0;
    int bodyW = SnakeScreen.tileW, bodyH = SnakeScreen.tileH;

    int gap = 2;

    ChildGroup bottomLeft = new ChildGroup ( );

    // The left decoration's head uses the third frame column (dx + 2 frame widths) of the head
    // row. The right one below uses the fourth column.
    Drawable head = new Drawable (src, dx + frameW * 2, dy, frameW, frameH, step, 16, 127);
    head.setLoopMode (2);
    Sprite sprite = new Sprite (head);
    bottomLeft.addChild (sprite);

    Drawable body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    Sprite spr = new Sprite (body);
    // Each body piece is anchored from the previous sprite's top edge minus the gap, chaining the
    // body up to the tail.
    spr.alignBottom (sprite.getTop ( ) - gap);
    bottomLeft.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignBottom (sprite.getTop ( ) - gap);
    bottomLeft.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignBottom (sprite.getTop ( ) - gap);
    bottomLeft.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignBottom (sprite.getTop ( ) - gap);
    bottomLeft.addChild (spr);

    // The left tail is taken from the second tail row, third column. The right tail later uses the
    // same row, first column.
    Drawable tail = new Drawable (src, tailX + tailW * 2, tailY + tailH, tailW, tailH, 2);
    tail.setLoopMode (2);
    sprite = spr;
    spr = new Sprite (tail);
    spr.alignBottom (sprite.getTop ( ) - gap);
    bottomLeft.addChild (spr);

    // The left group sits 10 pixels from the left edge, and its head is vertically centred on the
    // view.
    bottomLeft.pos [ 0 ] = 10;
    bottomLeft.pos [ 1 ] = GameView.viewHeight / 2;
    // The layout works on axis 16, so its bounds start at the group's y position before the
    // constraints below replace them.
    LayoutConstraint layout = new AlignedLayout (bottomLeft, 16);
    layout.setConstraint (3, -2);
    layout.setConstraint (10220222, 0);
    layout.setConstraint (4, 7);
    // Type 1 is the lower bound and type 0 the upper bound. For example, with a view height of
    // 320, pos[1] of 160 and a group height of 100, the upper bound is 320 + 160 - 100 = 380.
    layout.setConstraint (1, bottomLeft.pos [ 1 ] - bottomLeft.getLeft ( ));
    layout.setConstraint (0, GameView.viewHeight + (bottomLeft.pos [ 1 ] - bottomLeft.getBounds ( ) [ 3 ]));
    bottomLeft.setLayout (layout);
    currentScreen.addChild (bottomLeft);

    ChildGroup bottomRight = new ChildGroup ( );
    head = new Drawable (src, dx + frameW * 3, dy, frameW, frameH, step, 16, 127);
    head.setLoopMode (2);
    sprite = new Sprite (head);
    bottomRight.addChild (sprite);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    spr = new Sprite (body);
    // The right snake grows downward, unlike the left one. Each piece's top is placed 2 pixels
    // below the previous piece's bottom.
    spr.alignTop (sprite.getBottom ( ) + gap);
    bottomRight.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignTop (sprite.getBottom ( ) + gap);
    bottomRight.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignTop (sprite.getBottom ( ) + gap);
    bottomRight.addChild (spr);

    body = new Drawable (src, bodyX, bodyY, bodyW, bodyH, 1);
    sprite = spr;
    spr = new Sprite (body);
    spr.alignTop (sprite.getBottom ( ) + gap);
    bottomRight.addChild (spr);

    tail = new Drawable (src, tailX, tailY + tailH, tailW, tailH, 2);
    tail.setLoopMode (2);
    sprite = spr;
    spr = new Sprite (tail);
    spr.alignTop (sprite.getBottom ( ) + gap);
    bottomRight.addChild (spr);

    // Setting the x position to viewWidth - 10 mirrors the left group's 10-pixel margin. The 8
    // matches the tile width set in the static block.
    bottomRight.pos [ 0 ] = GameView.viewWidth - 8 - 2;
    bottomRight.pos [ 1 ] = GameView.viewHeight / 2;

    layout = new AlignedLayout (bottomRight, 16);
    // Anchor X is +2 here against -2 on the left group. Apart from that, the right layout uses the
    // same constraint values as the left.
    layout.setConstraint (3, 2);
    layout.setConstraint (10220222, 0);
    layout.setConstraint (4, 7);
    layout.setConstraint (1, bottomRight.pos [ 1 ] - bottomRight.getLeft ( ));
    layout.setConstraint (0, GameView.viewHeight + (bottomRight.pos [ 1 ] - bottomRight.getBounds ( ) [ 3 ]));
    bottomRight.setLayout (layout);

    currentScreen.addChild (bottomRight);
  }

  public void onScreenReady (ChildGroup screen) {
    try {
      // This adds a second copy of the menu background to the given screen. A load failure only
      // prints the trace and leaves that screen without the image.
      Drawable menuBg = new Drawable (GameView.loadImage ("menu_bg.png"));
      Sprite bg = new Sprite (menuBg);
      bg.pos [ 0 ] = GameView.viewWidth / 2;
      bg.alignTop (0);
      screen.addChild (bg);
    } catch (Exception e) {
      e.printStackTrace ( );
    }
  }

  /**
   * @see MenuGameCanvas#disposeLevel
   */
  public void disposeLevel ( ) {
    // The background is cleared after release, so a second dispose call skips the release.
    if (background != null) {
      background.release ( );
      background = null;
    }
    if (currentScreen != null) {
      currentScreen.detach ( );
    }
  }

  /**
   * @see MenuGameCanvas#onInit
   */
  public void onInit ( ) {
    // The four arrow icons come from a 2 by 2 grid. Index 1 is at (0,0), 3 at (tileWidth,0), 0 at
    // (0,tileHeight) and 2 at (tileWidth,tileHeight); with 8-pixel tiles, that last one is at
    // (8,8).
    arrowIcons = new Drawable [ 4 ];
    Image img = null;
    try {
      img = GameView.loadImage ("arrows.png");
    } catch (Exception e) {
      // Create dummy icons.
      arrowIcons [ 3 ] = new Drawable ( );
      arrowIcons [ 1 ] = new Drawable ( );
      arrowIcons [ 0 ] = new Drawable ( );
      arrowIcons [ 2 ] = new Drawable ( );
      return;
    }
    arrowIcons [ 1 ] = new Drawable (img, 0, 0, tileWidth, tileHeight, 1);
    arrowIcons [ 3 ] = new Drawable (img, tileWidth, 0, tileWidth, tileHeight, 1);
    arrowIcons [ 0 ] = new Drawable (img, 0, tileHeight, tileWidth, tileHeight, 1);
    arrowIcons [ 2 ] = new Drawable (img, tileWidth, tileHeight, tileWidth, tileHeight, 1);
  }

  /**
   * @see MenuGameCanvas#getAccentColors
   */
  public int [ ] getAccentColors ( ) {
    // Each colour table has three rows, one for each game, so currentSlot must be 0, 1 or 2 here.
    // The returned array holds red, green and blue values.
    return slotAccentColors [ currentSlot ];
  }

  /**
   * @see MenuGameCanvas#getBackgroundColors
   */
  public int [ ] getBackgroundColors ( ) {
    return slotBackgroundColors [ currentSlot ];
  }

  /**
   * @see MenuGameCanvas#getFocusColors
   */
  public int [ ] getFocusColors ( ) {
    return slotFocusColors [ currentSlot ];
  }

  /**
   * @see MenuGameCanvas#getHighlightColors
   */
  public int [ ] getHighlightColors ( ) {
    return slotHighlightColors [ currentSlot ];
  }

  /**
   * @see MenuGameCanvas#getTextColors
   */
  public int [ ] getTextColors ( ) {
    return slotTextColors [ currentSlot ];
  }

  /**
   * @see MenuGameCanvas#getSaveName
   */
  public String getSaveName (int slot) {
    // Slot 0 maps to the deluxe save, slot 1 to the retro save, and any other slot to the battle
    // save.
    switch (slot) {
    case 0:
      return "DeluxeSnake";
    case 1:
      return "RetroSnake";
    default:
      return "BattleSnake";
    }
  }

  /**
   * @see MenuGameCanvas#getBaseScore
   */
  public int getBaseScore (int slot) {
    switch (slot) {
    case 0:
      // Slot 0 gives 2500, slot 1 gives 50, and any other slot gives 500; getScoreStep returns
      // the same values.
      return 50 * 50;
    case 1:
      return 50;
    }
    return 10 * 50;
  }

  /**
   * @see MenuGameCanvas#getScoreStep
   */
  public int getScoreStep (int slot) {
    switch (slot) {
    case 0:
      return 50 * 50;
    case 1:
      return 50;
    }
    return 10 * 50;
  }

  /**
   * @see MenuGameCanvas#hasSave
   */
  public boolean hasSave (int slot) {
    // Only slot 1 reports no save; slot 0 and every other slot report true.
    switch (slot) {
    case 0:
      return true;
    case 1:
      return false;
    }
    return true;
  }

  /**
   * @see MenuGameCanvas#playMusic
   */
  public void playMusic ( ) {
    // Existing sounds are cleared before the menu tune is loaded and played.
    GameView.engine.clearSounds ( );
    MenuGameCanvas.playTone (loadSound ("menu"), 0);
  }

  /**
   * Paints the horizontal background lines.
   */
  public boolean paint (Graphics g, int ox, int oy) {
    // The lines are drawn on odd rows only (1, 3, 5, ...), so a view 6 pixels high gets three
    // lines spanning the full width.
    g.setColor (67, 114, 18);
    for (int y = 0; y < GameView.viewHeight; y += 2) {
      g.drawLine (0, y + 1, GameView.viewWidth, y + 1);
    }
    return true;
  }

  /**
   * @see MenuGameCanvas#onHelpInit
   */
  public void onHelpInit ( ) {
  }

};
