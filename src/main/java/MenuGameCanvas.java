/*
 * Runs the menu side of a game canvas as a state machine kept in the state field: splash screens,
 * a three-slot picker, a sliding list menu, help and about pages, highscores, a quit dialog, a
 * language picker and a landscape warning, with a subclass-made level running in states 7 and 20.
 * changeState builds the screen for a state and adds it to the scene, while onKeyPressed,
 * onSpriteAction, onSpriteRemoved and onMenuChoice route input and sprite events on to the next
 * state. Pausing moves the running level into pausedLevel and shows the menu over it; resuming
 * moves it back, and ending it is deferred to finishLevel on the next render call. Sound, volume,
 * language and three best scores persist as one record of the save_game record store, strings come
 * from a binary key/value resource looked up with a language suffix, and sounds are read from an
 * indexed archive resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Base class for system menus and game canvases.
 */
public abstract class MenuGameCanvas extends GameView implements MenuListener, SpriteHolder {

    /**
     * Whether music and effects may play; initGame sets it true, loadSettings then overwrites it
     * from the saved record, and soundLocked forces it off afterwards. It is saved with every
     * settings write.
     */
    public static boolean soundEnabled = false;

    /**
     * When above zero, buildMainMenu moves the menu focus to this index; while above -1 in state
     * 11, render turns a held up or down key into a press on every frame.
     */
    public static int pendingAction = -1;

    /**
     * Passed to the list menu as its background in buildMenuPanel; null by default.
     */
    public static int[] dialogColors = null;

    /**
     * Alignment handed to the list menu; buildMenuPanel masks it with 3, so a value of 5 acts as
     * 1.
     */
    public static int menuAlignment = 1;

    /**
     * Height of the menu in pixels. A negative value uses the canvas height
     */
    public static int menuHeight = 149;

    /**
     * Passed to the list menu as its label offset each time buildMenuPanel runs.
     */
    public static int menuLabelOffset = 1;

    /**
     * Passed to the list menu as its item spacing each time buildMenuPanel runs.
     */
    public static int menuSpacing = 1;

    /**
     * Forces the sound off at startup
     */
    public static boolean soundLocked = false;

    /**
     * Prefixes the quit dialog answers with their soft key marks
     */
    public static boolean markSelected = false;

    /**
     * Picks one of two slot button layouts: true cuts the score label and digits from
     * menu_items.png and tucks the label inside the button, false builds them from the default
     * font on a black fill.
     */
    public static boolean compactLayout = true;

    /**
     * Determines if more games should be enabled
     */
    public static boolean moreGamesEnabled = false;

    /**
     * Width of a language button
     */
    public static int itemWidth;

    /**
     * Padding around a language button
     */
    public static int itemSpacing;

    public static final byte blinkPeriod = Indicator.BLINK_PERIOD_BYTE;

    /**
     * Slot picker built with kind 1 and this canvas as item source, so createItem and tryAddItem
     * case 1 supply its slot buttons; keys go to it in states 3 and 10.
     */
    private Indicator gamePicker;

    /**
     * List menu built by buildMenuPanel; a non-null value makes changeState turn state 3 into 11,
     * and it is released whenever the menu slides away for another screen.
     */
    private ListMenu menuScreen;

    /**
     * Page switcher of the help screen (kind 3); render scrolls currentScreen instead when it is
     * null, as on the about screen after cleanup.
     */
    private Indicator pageList;

    /**
     * Icons for the menu items, created once by getMenuIcons with menuCount entries.
     */
    private Drawable[] menuIcons;

    /**
     * Holds the GameData made in initGame; it is typed Object, so every use casts it.
     */
    private Object gameData;

    /**
     * When set, the next render call runs onInit, rebuilds the menu and clears the flag.
     */
    private boolean pendingReset;

    /**
     * Set by markRestart; the next render call runs finishLevel, which clears it again.
     */
    private boolean restartPending;

    /**
     * Set when cancel is picked over a paused level; finishLevel and closeHighscores then stop at
     * the slot picker in state 10 instead of rebuilding the main menu.
     */
    private boolean returnToGame;

    /**
     * Clip rectangle of the level, kept by setPaused(true) while the menu uses a full-view clip
     * and put back by setPaused(false).
     */
    private int[] savedClip;

    /**
     * Cache of loaded sound ids by file name
     */
    private Hashtable soundIds = new Hashtable();

    public static int focusIndex = -1;

    /**
     * Tone id handed to playTone by playMusic; initGame resets it to -1.
     */
    public static int sessionSlot = -1;

    public String statusText = "";

    /**
     * The paused game while the menu is shown over it
     */
    public ChildGroup pausedLevel;

    /**
     * RGB fill for the scene behind the slot picker, the same values as the second splash.
     */
    public static final int[] splashBackground = { 0, 136, 0 };

    /**
     * Scene fill saved when help or about opens; cleanup puts it back on the scene.
     */
    public static int[] savedPalette;

    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Style used for the heading and text lines of help and about pages.
     */
    public TextStyle textStyle = new TextStyle(-1, 1, 34, viewWidth - 16);

    /**
     * Index of the help or about page on show; createItem kind 3 updates it as the page switcher
     * moves.
     */
    private int currentPage;

    /**
     * Page total: 1 on the about screen, and on the help screen the number of consecutive numbered
     * text keys found.
     */
    private int pageCount;

    /**
     * Raw text of each page, indexed by page number and read again whenever a page is built.
     */
    private Vector pageTexts;

    /**
     * Drawable over pageImage for the page built last; cleanup releases it.
     */
    private Drawable pageBackground;

    /**
     * Offscreen image the help pages are painted into, shared by all pages until cleanup drops it.
     */
    private Image pageImage;

    private Sprite pageItem;

    /**
     * Group holding the blinking up and down arrows, shown only while contentHeight exceeds the
     * view height less 16.
     */
    private ChildGroup scrollArrows;

    private Sprite scrollUpArrow;

    private Sprite scrollDownArrow;

    private Sprite leftArrow;

    private Sprite rightArrow;

    /**
     * Bottom of the last line laid out by layoutText plus 8; render and showPageNav compare it
     * with the view height to decide whether the page scrolls.
     */
    private int contentHeight;

    /**
     * Fill colour of help, about and highscores; help and about refresh it from
     * getBackgroundColors when they open.
     */
    public static int[] backgroundColor;

    public static int[] accentColors;

    /**
     * Width of one slot button; loadButtons replaces it with a third of the width of buttons.png,
     * and buttonHeight with its full height.
     */
    public static int buttonWidth = 64;

    public static int buttonHeight = 88;

    public static final int MARGIN = toFixed(8);

    public static final int ITEM_SPACING = fixedDiv(MARGIN, fixedOne + fixedHalf);

    public static final int MENU_WIDTH = fixedDiv(MARGIN, toFixed(4));

    public static final int PANEL_WIDTH = fixedDiv(MARGIN, toFixed(8));

    /**
     * Vertical centre of the slot picker: the button centre placed one third of the way down the
     * free space. With a view height of 208 and a button height of 88 this is (208 - 88) / 3 + 44
     * = 84.
     */
    public static int buttonCenterY = (viewHeight - buttonHeight) / 3 + buttonHeight / 2;

    /**
     * Number of menu icons
     */
    public static int menuCount = 9;

    /**
     * Card picked through createItem kind 2; the cancel choice resets it to 0 when returning to
     * the slot picker.
     */
    public int cardIndex = 0;

    public int lastIndex = 0;

    /**
     * Game slot in use; it selects the button and label frames, the save store name, the text key
     * prefix and the entry of the three-entry best-score array.
     */
    public int currentSlot = 0;

    public int selectionCount = 0;

    public int pressCount = 0;

    /**
     * Best score per slot, written as the first three ints of the settings record.
     */
    public int[] bestScores = new int[3];

    /**
     * String table lookup
     */
    public Hashtable stringTable = null;

    /**
     * Shared frame set for card views; onMenuChoice swaps its shown frame between menuSlots
     * entries 3 and 6, and onSpriteAction maps the shown frame back to a menu id.
     */
    public Drawable mainSprite;

    /**
     * Three slot button frames cut from buttons.png; disposeMenus releases and nulls it, and
     * initMenuScreen reloads it when null.
     */
    public Drawable buttonSet;

    /**
     * One frame per slot over menuImages, into which layoutDigits paints the slot button and its
     * best score.
     */
    public Drawable labelSet;

    /**
     * Offscreen label images, made once and kept across disposeMenus so loadButtons reuses them.
     */
    public Image[] menuImages;

    /**
     * Ten digit frames used by the score grid in layoutDigits.
     */
    public Drawable digitSet;

    public Drawable scoreLabel;

    /**
     * Arrow frames: index 0 is placed above content, 2 below it, 1 at the left edge and 3 at the
     * right edge.
     */
    public Drawable[] arrowIcons;

    /**
     * Frames compared with mainSprite's shown frame in onSpriteAction, so the index of each frame
     * is the menu id its card triggers.
     */
    public GameCallback[] menuSlots;

    public int bottomY = viewHeight - 16 - 5;

    /**
     * Top group of the current state: a splash, the menu root, the language list, a help or about
     * page, or the running level, which is a GameMode in states 7 and 20.
     */
    public ChildGroup currentScreen;

    /**
     * Screen built by GameData for the slot; its type 7 routes its action to closeHighscores.
     */
    private ChildGroup highscoreScreen;

    /**
     * Holds the bars and arrows of help and about; cleanup empties, detaches and drops it.
     */
    private ChildGroup helpPanel;

    /**
     * Full-view fill placed under help and about at z-order 10; closeOverlay detaches it.
     */
    private ChildGroup backdropScreen;

    private ChildGroup quitScreen;

    private ChildGroup landscapeScreen;

    /**
     * Scene fill to put back when the landscape warning is closed
     */
    private int[] landscapeFill;

    /**
     * Current state of the game.
     */
    public int state;

    /**
     * State to return to when the landscape warning is closed
     */
    public int savedState;

    /**
     * Determines if the about dialog should be shown
     */
    public static boolean aboutEnabled = false;

    /**
     * Volume from 0 to 100, changed in steps of 10 by the menu, which shows volume / 10, so 70
     * reads as 7. Saved with the settings.
     */
    public static int volume = 100;

    /**
     * Filled box behind the selected language item; selectLanguage copies the item's position onto
     * it.
     */
    private Sprite languageHighlight;

    /**
     * Language item sprites in list order; each type is the language id and each tag the string
     * suffix.
     */
    private Vector languageItems;

    /**
     * Suffix appended to every key by getText, such as _EN for language 1.
     */
    private String langSuffix;

    private int languageCursor;

    /**
     * Language id 1 to 5 for en, es, de, fr and it; -1 until read from settings or from the
     * default-lang property, and still -1 makes initGame open the language picker.
     */
    private short langId = -1;

    private int[] clipBounds = { 0, 0, viewWidth, viewHeight };

    private static Image optionsIcon;

    public static int transitionSpeed = 1024;

    public static boolean debugMode2 = false;

    /**
     * RGB of outlines and the language highlight; createItem kind 1 refreshes it from
     * getFocusColors and showQuitDialog resets it.
     */
    public static int[] focusColor = { 248, 215, 0 };

    public static int[] highlightColor = { 51, 144, 19 };

    public static int[] textColor = { 248, 215, 0 };

    public static int[] borderWidths = { 2, 2, 2, 2 };

    private static Font2 defaultFont;

    /**
     * Label style for framed labels and language items, built from two thirds of the view width by
     * createTextStyle.
     */
    private static TextStyle menuTextStyle;

    public static final int[] defaultBackground = { 51, 144, 19 };

    public static final int[] defaultAccent = { 248, 215, 0 };

    static {
        // Sets the language button width and padding from a constant selector; with 8 the buttons
        // are 60 wide with 2 pixels of padding around the label.
        switch (8) {
            case 8:
                itemWidth = 60;
                itemSpacing = 2;
                break;
            case 12:
                itemWidth = 80;
                itemSpacing = 3;
                break;
            case 18:
                itemWidth = 120;
                itemSpacing = 4;
                break;
            default:
                itemWidth = 180;
                itemSpacing = 4;
                break;
        }
    }

    public MenuGameCanvas(MIDlet midlet, int width, int height) {
        super(midlet, width, height);
    }

    /**
     * Clears the scene fill and sounds, asks the subclass for a level of the current slot and
     * makes it the current screen; changeState adds it to the scene and starts it after this
     * returns.
     */
    private void enterLevel(int newState) {
        getScene().setFillColor((int[]) null);
        engine.clearSounds();
        reportProgress(0);
        GameMode newScreen = createLevel(currentSlot);
        reportProgress(20);

        currentScreen = newScreen;
    }

    /**
     * Ends the running level, records its score and returns to the menu
     */
    private final void finishLevel() {
        // A level that ended straight from play is still currentScreen, so it is moved into
        // pausedLevel first and the rest of the method handles both paths alike.
        if (pausedLevel == null) {
            pausedLevel = currentScreen;
            currentScreen = null;
        }

        int score = ((GameMode) pausedLevel).getScore();
        updateHighScore(score);
        ((GameMode) pausedLevel).endLevel();

        if (menuScreen != null) {
            menuScreen.release();
        }

        // The level is taken out both of its parent group and of the canvas entity list before the
        // references are cleared.
        pausedLevel.detach();
        removeEntity(pausedLevel);
        pausedLevel = null;
        currentScreen = null;
        restartPending = false;

        // If the score qualifies, the save flow in state 14 takes over and the menu is not
        // rebuilt here.
        if (((GameData) gameData).qualifies(currentSlot, score)) {
            playMusic();
            showNameEntry(score);
            return;
        }

        // Rebuilds the menu root and, with pausedLevel now null, the slot picker; the state this
        // leaves is overridden just below.
        changeState((byte) 3);

        if (!returnToGame) {
            state = 11;
            showMainMenu();
        } else {
            state = 10;
        }

        returnToGame = false;
    }

    /**
     * Defers finishLevel to the start of the next render call instead of ending the level inside
     * the current handler.
     */
    public final void markRestart() {
        restartPending = true;
    }

    /**
     * Builds a full-view screen listing the five languages one under another, each item
     * itemSpacing below the last, with a focus box behind the selected item and blinking arrows
     * above and below the list.
     */
    private final void buildLanguageMenu() {
        currentScreen = new ChildGroup(0, 0, viewWidth, viewHeight);
        currentScreen.setFillColor(getHighlightColors());
        Vector codes = split("en,es,de,fr,it", ',');
        languageItems = new Vector();
        ChildGroup list = new ChildGroup();
        Enumeration elem = codes.elements();
        int y = 0;
        Sprite item = null;

        while (elem.hasMoreElements()) {
            item = createLanguageItem(elem.nextElement().toString());
            item.alignTop(y);
            list.addChild(item);
            languageItems.addElement(item);
            y += item.getBounds()[3] + itemSpacing;
        }

        // Centres the list: x at mid-view and its top at half the free height, so a 208-high view
        // and a 100-high list give a top of 54.
        list.pos[0] = viewWidth / 2;
        list.alignTop((viewHeight - list.getBounds()[3]) / 2);
        currentScreen.addChild(list);

        // The highlight is sized from the last item built, since all items share itemWidth;
        // subtracting the item position makes it relative to an item origin, so selectLanguage can
        // move it by copying an item's position.
        int[] bounds = item.getBounds();
        ClipRegion highlight = new ClipRegion(bounds[0] - itemSpacing - item.pos[0], bounds[1] - itemSpacing - item.pos[1], bounds[2] + itemSpacing * 2, bounds[3] + itemSpacing * 2);
        highlight.setFilled(true);
        highlight.setColor(focusColor);
        languageHighlight = new Sprite(new Drawable(highlight));
        list.insertChild(languageHighlight, 0);
        // Selects the stored language; an id that matches no item leaves the highlight where it
        // was made and the cursor unchanged.
        selectLanguage(langId);

        Sprite upArrow = new Sprite(arrowIcons[0]);
        upArrow.alignBottom(0 - itemSpacing * 2);
        upArrow.startBlinking(blinkPeriod);
        list.addChild(upArrow);

        Sprite downArrow = new Sprite(arrowIcons[2]);
        // y is now the bottom of the last item plus its spacing, so the down arrow sits
        // itemSpacing further below the list.
        downArrow.alignTop(y + itemSpacing);
        downArrow.startBlinking(blinkPeriod);
        list.addChild(downArrow);
    }

    /**
     * Linear search for the item whose type equals id; a match records its suffix from the tag,
     * the id and the cursor, and moves the highlight onto it, while no match changes nothing.
     */
    private final void selectLanguage(short id) {
        Enumeration elem = languageItems.elements();
        int index = 0;

        while (elem.hasMoreElements()) {
            Sprite item = (Sprite) elem.nextElement();

            if (item.getType() == id) {
                langSuffix = item.tag.toString();
                this.langId = id;
                languageHighlight.pos[0] = item.pos[0];
                languageHighlight.pos[1] = item.pos[1];
                languageCursor = index;
                return;
            }

            index++;
        }
    }

    /**
     * Maps a list position to that item's language id and selects it; index must lie within
     * languageItems.
     */
    private void selectLanguageAt(int index) {
        selectLanguage(((Sprite) languageItems.elementAt(index)).getType());
    }

    /**
     * Builds one language button: a label over a filled box, an outline in the focus colour and a
     * black border one pixel outside, inserted at indexes 0 to 2 so the label ends up last.
     * Unknown codes fall back to English with id 1.
     */
    private final Sprite createLanguageItem(String code) {
        String name = "english";
        int id = 1;
        String suffix = "_EN";

        if (code.equals("en")) {
            name = "english";
            suffix = "_EN";
            id = 1;
        } else if (code.equals("fr")) {
            name = "fran\u00e7ais";
            suffix = "_FR";
            id = 4;
        } else if (code.equals("it")) {
            name = "italiano";
            suffix = "_IT";
            id = 5;
        } else if (code.equals("de")) {
            name = "deutsch";
            suffix = "_DE";
            id = 3;
        } else if (code.equals("es")) {
            name = "espa\u00f1ol";
            suffix = "_ES";
            id = 2;
        }

        ChildGroup item = new ChildGroup();
        item.tag = suffix;
        item.setType((short) id);
        LabelSprite label = new LabelSprite(defaultFont, menuTextStyle, name, null);
        label.setColor(highlightColor);
        item.addChild(new Sprite(new Drawable(label)));
        int[] bounds = label.getBounds();

        // Boxes are itemWidth wide and centred on x 0, reaching itemSpacing above and below the
        // label; with itemWidth 60 a box starts at x -30 and spans 60 pixels.
        ClipRegion fill = new ClipRegion(0 - itemWidth / 2, bounds[1] - itemSpacing, itemWidth, bounds[3] + itemSpacing * 2);
        fill.setFilled(true);
        fill.setColor(highlightColor);
        item.insertChild(new Sprite(new Drawable(fill)), 0);

        ClipRegion frame = new ClipRegion(0 - itemWidth / 2, bounds[1] - itemSpacing, itemWidth, bounds[3] + itemSpacing * 2);
        frame.setFilled(false);
        frame.setColor(focusColor);
        item.insertChild(new Sprite(new Drawable(frame)), 1);

        // The border grows by one pixel on every side, so with itemWidth 60 it starts at x -31 and
        // spans 62 pixels.
        ClipRegion border = new ClipRegion(0 - itemWidth / 2 - 1, bounds[1] - itemSpacing - 1, itemWidth + 2, bounds[3] + itemSpacing * 2 + 2);
        border.setFilled(false);
        border.setColor(colorBlack);
        item.insertChild(new Sprite(new Drawable(border)), 2);
        return item;
    }

    /**
     * Splash 1 shows splash_1.png centred vertically on black; any other index shows splash_2.png
     * at the top on the splashBackground colour. A failed image load leaves just the fill.
     */
    private void enterSplash(int index) {
        Image image = null;
        int[] color;
        int align;

        switch (index) {
            case 1:
                color = new int[] { 0, 0, 0 };
                try {
                    image = loadImage("splash_1.png");
                } catch (Exception e) {
                }
                align = Graphics.VCENTER;
                break;
            default:
                color = new int[] { 0, 136, 0 };
                try {
                    image = loadImage("splash_2.png");
                } catch (Exception e) {
                }
                align = Graphics.TOP;
                break;
        }

        currentScreen = new ChildGroup(0, 0, viewWidth, viewHeight);

        if (color[0] == -1) {
            currentScreen.setFillColor(null);
        } else {
            currentScreen.setFillColor(color);
        }

        if (image != null) {
            Sprite logo = new Sprite(new Drawable(image));
            logo.pos[0] = viewWidth / 2;

            if (align == Graphics.VCENTER) {
                logo.alignTop((viewHeight - logo.getBounds()[3]) / 2);
            } else if (align == Graphics.BOTTOM) {
                logo.alignBottom(viewHeight);
            } else if (align == Graphics.TOP) {
                logo.alignTop(0);
            } else {
                logo.alignTop(align);
            }

            currentScreen.addChild(logo);

            if (color[0] == -1) {
                clipRect[0] = logo.getLeft();
                clipRect[1] = logo.getTop();
                clipRect[2] = logo.getBounds()[2];
                clipRect[3] = logo.getBounds()[3];
                super.clipReset = false;
            }
        }

        // After 60 ticks onSpriteRemoved advances the splash, based on the id set in
        // changeState.
        currentScreen.setDelay((short) 60);
    }

    /**
     * Builds the menu root. Without a paused level it sets the picker background, runs onPreload
     * and shows the slot picker focused on currentSlot in state 10; over a paused level it goes
     * straight to the main menu.
     */
    private void initMenuScreen() {
        currentScreen = new ChildGroup();
        createOptionsMenu();

        if (pausedLevel == null) {
            getScene().setFillColor(splashBackground);
            onPreload();
        }

        if (buttonSet == null) {
            loadButtons();
        }

        if (pausedLevel == null) {
            // Splits currentSlot into row and column of a three-column grid, so slot 2 is row 0,
            // column 2.
            int row = currentSlot / 3;
            int column = currentSlot - row * 3;
            gamePicker = new Indicator(1, this, 3, 1, column, row, viewWidth / 2, buttonCenterY);
            // Gives the picker the highest z-order and re-sorts the scene so the new order
            // applies.
            gamePicker.getView().zOrder = 65535;
            getScene().sortChildren();
            state = 10;
        } else {
            showMainMenu();
        }
    }

    public void refresh() {
        getScene().sortChildren();
    }

    public int[] getBounds() {
        return clipBounds;
    }

    /**
     * Item factory for the pickers: kind 1 builds a slot button and makes that slot current,
     * refreshing the three colours from the overridable getters; kind 2 builds a card, kind 3 a
     * help page, and other kinds give null.
     */
    public Sprite createItem(int kind, int column, int row) {
        switch (kind) {
            case 1:
                // With a single row the slot is just the column, so column 2 gives slot 2.
                currentSlot = row * 1 + column;
                focusColor = getFocusColors();
                textColor = getTextColors();
                highlightColor = getHighlightColors();
                return buildOptionsRow(column, row);

            case 2:
                cardIndex = column;
                return buildCardView(cardIndex);

            case 3:
                currentPage = column;
                return buildPage(currentPage);

            default:
                return null;
        }
    }

    /**
     * Hook for new picker items: slot buttons get type 14 and cards type 16, both with this canvas
     * as listener, blinking and a timer whose action (15 or 18) onSpriteAction handles. Other
     * kinds return false.
     */
    public boolean tryAddItem(int kind, Sprite item, int column, int row) {
        switch (kind) {
            case 1:
                item.setType((short) 14);
                item.listener = this;
                item.startBlinking(1);
                item.setTimer(23, (byte) 15);
                return true;
            case 2:
                item.setType((short) 16);
                item.listener = this;
                item.startBlinking(1);
                item.setTimer(24, (byte) 18);
                return true;
            default:
                return false;
        }
    }

    /**
     * After a help page is placed, showPageNav decides from its height whether the scroll arrows
     * show.
     */
    public void placeItem(int kind, Sprite item, int column, int row) {
        switch (kind) {
            case 3:
                showPageNav();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a slot button from the current frame of the shared buttonSet with the slot's label on
     * top; the compact layout tucks the label 2 pixels inside the bottom-left corner, the other
     * sets it on the bottom edge at x 0.
     */
    private Sprite buildOptionsRow(int column, int row) {
        ChildGroup graphic = new ChildGroup();
        buttonSet.setFrame(currentSlot);

        Sprite iconLabel = new Sprite(buttonSet);
        graphic.addChild(iconLabel);
        labelSet.setFrame(currentSlot);
        Sprite highlight = new Sprite(labelSet);

        if (compactLayout) {
            highlight.alignBottom(iconLabel.getBottom() - 2);
            highlight.alignLeft(iconLabel.getLeft() + 2);
        } else {
            highlight.alignBottom(iconLabel.getBottom());
            highlight.pos[0] = 0;
        }

        graphic.addChild(highlight);
        return graphic;
    }

    /**
     * The shared mainSprite drawable is switched to this card's frame before it is wrapped.
     */
    private Sprite buildCardView(int index) {
        mainSprite.setFrame(index);
        return new Sprite(mainSprite);
    }

    /**
     * Configures the menu for a new state.
     *
     * @param   newState  The index of the state
     */
    public void changeState(byte newState) {
        // States 4, 8 and 13 return after building their own screens, skipping the shared setup
        // below; every other state, listed or not, goes on to tag and add currentScreen.
        switch (newState) {
            case 1:
                enterSplash(1);
                break;

            case 2:
                enterSplash(2);
                break;

            case 3:
                initMenuScreen();
                break;

            case 4:
                showHelp();
                return;

            case 7:
                enterLevel(newState);
                break;

            case 8:
                showAbout();
                return;

            case 13:
                showHighscores();
                return;

            case 16:
            case 17:
                buildLanguageMenu();
                break;

            case 20:
                enterLevel(newState);
                break;

            default:
                break;
        }

        // State 3 becomes 11 once a menu exists, so keys go to the list menu instead of the slot
        // picker.
        this.state = newState;

        if ((this.state == 3) && (menuScreen != null)) {
            this.state = 11;
        }

        currentScreen.zOrder = 10;

        // The type carries the state id, which onSpriteRemoved reads when a splash delay ends to
        // pick the next screen.
        currentScreen.setType((short) newState);

        if (currentScreen.listener == null) {
            currentScreen.listener = this;
        }

        addEntity(currentScreen);

        // A continued game (20) starts with start and falls back to startNew if that throws; a new
        // game (7) always calls startNew.
        if (newState == 20) {
            try {
                ((GameMode) currentScreen).start();
            } catch (Exception e) {
                ((GameMode) currentScreen).startNew();
            } catch (Throwable t) {
                ((GameMode) currentScreen).startNew();
            }
        } else if (newState == 7) {
            ((GameMode) currentScreen).startNew();
        }
    }

    /**
     * Builds the one about page from the slot's AboutText string, with the app version in place of
     * its first '*', over a full-view backdrop with blinking arrows on all four sides. No page
     * switcher is made here.
     */
    private void showAbout() {
        backgroundColor = getBackgroundColors();
        accentColors = getAccentColors();
        savedPalette = getScene().getFillColor();
        backdropScreen = new ChildGroup(0, 0, viewWidth, viewHeight);
        backdropScreen.setFillColor(backgroundColor);
        backdropScreen.zOrder = 10;
        addEntity(backdropScreen);
        helpPanel = new ChildGroup(0, 0, viewWidth, viewHeight);
        state = 8;

        // A paused level is hidden while the page covers it; closeOverlay shows it again.
        if (pausedLevel != null) {
            pausedLevel.hide();
        }

        pageTexts = new Vector();
        currentPage = 0;
        pageCount = 1;
        state = 8;
        getScene().setFillColor(backgroundColor);

        // Load the content from string table
        String s_ = getSaveName(currentSlot);
        String s = replaceMarker(getText(s_ + "AboutText"), '*', getMidlet().getAppProperty("MIDlet-Version"));

        pageTexts.addElement(s);

        scrollArrows = new ChildGroup();
        scrollUpArrow = new Sprite(arrowIcons[0]);
        scrollUpArrow.pos[0] = viewWidth / 2;
        scrollUpArrow.pos[1] = 4;
        scrollArrows.addChild(scrollUpArrow);

        scrollDownArrow = new Sprite(arrowIcons[2]);
        scrollDownArrow.pos[0] = viewWidth / 2;
        scrollDownArrow.pos[1] = viewHeight - 4;
        scrollArrows.addChild(scrollDownArrow);

        ClipRegion barRegion = new ClipRegion(0, 0, viewWidth, 8);
        barRegion.setColor(backgroundColor);
        Drawable bar = new Drawable(barRegion);

        Sprite topBar = new Sprite(bar);
        Sprite bottomBar = new Sprite(0, viewHeight - 8, bar);
        scrollArrows.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(topBar);
        helpPanel.addChild(bottomBar);

        leftArrow = new Sprite(arrowIcons[1]);
        leftArrow.pos[0] = 8;
        leftArrow.pos[1] = viewHeight / 2;
        leftArrow.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(leftArrow);

        rightArrow = new Sprite(arrowIcons[3]);
        rightArrow.pos[0] = viewWidth - 8;
        rightArrow.pos[1] = viewHeight / 2;
        rightArrow.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(rightArrow);
        // State is already 8, so buildPage adds the text sprites directly instead of painting them
        // into pageImage.
        showPage(0);

        scrollArrows.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(scrollArrows);
        showPageNav();

        addEntity(helpPanel);
    }

    /**
     * Replaces the first occurrence of a marker character with the given text
     */
    public static String replaceMarker(String input, char marker, String replacement) {
        // A marker at index 0 takes the second branch and any later position the first; 'v*' with
        // 'X' gives 'vX' and '*b' gives 'Xb'. Only the first marker is replaced.
        int start = input.indexOf(marker);

        if (input.indexOf(marker) == -1) {
            return input;
        }

        if ((start > 0) && (start < input.length())) {
            StringBuffer b = new StringBuffer(input.substring(0, start));
            b.append(replacement);
            b.append(input.substring(start + 1));
            return b.toString();
        } else if (start == 0) {
            StringBuffer b = new StringBuffer(replacement);
            b.append(input.substring(start + 1));
            return b.toString();
        } else {
            StringBuffer b = new StringBuffer(input.substring(0, start));
            b.append(replacement);
            return b.toString();
        }
    }

    /**
     * Asks GameData for the current slot's screen; it is added without this canvas as listener,
     * which configureHighscores sets together with a 240-tick timer.
     */
    public final void showHighscores() {
        state = 13;
        getScene().setFillColor(backgroundColor);
        highscoreScreen = ((GameData) gameData).buildHighscoreScreen(currentSlot);
        highscoreScreen.setType((short) 7);
        addEntity(highscoreScreen);
    }

    public final void configureHighscores() {
        highscoreScreen.listener = this;
        highscoreScreen.setTimer(240, (byte) 1);
    }

    /**
     * In state 14 onKeyPressed hands each key to GameData's name entry.
     */
    public final void showNameEntry(int score) {
        state = 14;
        ((GameData) gameData).showNameEntry(currentSlot, score);
    }

    public void onHelpInit() {
    }

    /**
     * Collects page texts from consecutive numbered keys until one is missing; a page ending in
     * 'Version: ' gets the app version appended. The tallest page is built first so the shared
     * page image gets its height, then a switcher over pageCount pages handles LEFT and RIGHT.
     */
    private void showHelp() {
        backgroundColor = getBackgroundColors();
        accentColors = getAccentColors();
        savedPalette = getScene().getFillColor();
        backdropScreen = new ChildGroup(0, 0, viewWidth, viewHeight);
        backdropScreen.setFillColor(backgroundColor);
        backdropScreen.zOrder = 10;
        addEntity(backdropScreen);
        onHelpInit();
        helpPanel = new ChildGroup(0, 0, viewWidth, viewHeight);

        if (pausedLevel != null) {
            pausedLevel.hide();
        }

        currentPage = 0;
        state = 4;
        getScene().setFillColor(backgroundColor);
        int i = 0;
        pageCount = 0;
        pageTexts = new Vector();

        String s = getSaveName(currentSlot);
        String pageText;

        // Keys are the slot's save name followed by the page number, and getText adds the language
        // suffix, so page 0 in English looks up name + 0 + _EN; a null result ends the loop.
        while ((pageText = getText(s + pageCount)) != null) {
            if (pageText.endsWith("Version: ")) {
                pageText += getMidlet().getAppProperty("MIDlet-Version");
            }

            pageTexts.addElement(pageText);
            pageCount++;
        }

        int maxHeight = 0;
        int maxIndex = -1;

        // Each page is laid out once only to measure it, keeping the index of the tallest.
        for (int x = 0; x < pageCount; x++) {
            ChildGroup page = new ChildGroup();
            layoutText(page, pageTexts.elementAt(x).toString(), x);
            page.updateBounds();
            if (page.getBounds()[3] > maxHeight) {
                maxHeight = page.getBounds()[3];
                maxIndex = x;
            }
        }

        // Allocate the page image at the height of the tallest page
        buildPage(maxIndex);
        scrollArrows = new ChildGroup();
        scrollUpArrow = new Sprite(arrowIcons[0]);
        scrollUpArrow.pos[0] = viewWidth / 2;
        scrollUpArrow.pos[1] = 4;
        scrollArrows.addChild(scrollUpArrow);

        scrollDownArrow = new Sprite(arrowIcons[2]);
        scrollDownArrow.pos[0] = viewWidth / 2;
        scrollDownArrow.pos[1] = viewHeight - 4;
        scrollArrows.addChild(scrollDownArrow);

        ClipRegion barRegion = new ClipRegion(0, 0, viewWidth, 8);
        barRegion.setColor(backgroundColor);
        Drawable bar = new Drawable(barRegion);

        Sprite topBar = new Sprite(bar);
        Sprite bottomBar = new Sprite(0, viewHeight - 8, bar);
        scrollArrows.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(topBar);
        helpPanel.addChild(bottomBar);

        // Kind 3 switcher over pageCount columns starting on page 0, with this canvas as item
        // source, whose createItem case 3 builds help pages.
        pageList = new Indicator(3, this, pageCount, 1, 0, 0, 0, 0);
        pageList.setArrowInset(0);
        pageList.setArrowY(viewHeight / 2);
        pageList.setArrowBand(10);

        scrollArrows.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        helpPanel.addChild(scrollArrows);

        showPageNav();

        addEntity(helpPanel);
    }

    /**
     * Show the page with the given page number.
     */
    private void showPage(int page) {
        // Replaces currentScreen with the built page, centred and placed 8 pixels down, below the
        // top bar, at z-order 10.
        if (currentScreen != null) {
            currentScreen.detach();
        }

        currentScreen = (ChildGroup) buildPage(page);
        currentScreen.pos[0] = viewWidth / 2;
        currentScreen.alignTop(8);
        currentScreen.zOrder = 10;
        addEntity(currentScreen);
    }

    /**
     * Builds the sprite for a page; outside the about screen the page is
     * rendered into a cached image
     */
    private Sprite buildPage(int pageIndex) {
        // Lays out the page text; off the about screen it then paints the text into pageImage
        // centred on its width and swaps the text sprites for one sprite over that image.
        ChildGroup page = new ChildGroup();
        layoutText(page, pageTexts.elementAt(pageIndex).toString(), pageIndex);

        page.updateBounds();

        if (state != 8) {
            // The image is created once, as wide as the view and as tall as the first page built,
            // and reused. showHelp builds the tallest page first so later pages fit inside it;
            // cleanup clears it.
            if (pageImage == null) {
                pageImage = createAlignedImage(viewWidth, page.getBounds()[3], 0);
            }

            Graphics g = pageImage.getGraphics();
            g.setClip(0, 0, pageImage.getWidth(), pageImage.getHeight());
            // The shared image is cleared to the background colour before each page is painted
            // over the previous one.
            g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
            g.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());
            page.animateAndPaint(pageImage.getWidth() / 2, 0, g);
            pageBackground = new Drawable(pageImage);
            pageItem = new Sprite(pageBackground);
            pageItem.pos[0] = viewWidth / 2;
            pageItem.alignTop(8);
            page.removeAllChildren();
            page.addChild(pageItem);
        }

        page.updateBounds();
        return page;
    }

    /**
     * Stacks a heading (help only: the M_INSTRUCTIONS text then ' (2/5)' for page index 1 of 5)
     * and one sprite per non-empty line, 8 pixels apart; lines written as <...> go to
     * createTagItem. Leaves contentHeight at the last bottom plus 8.
     */
    private final void layoutText(ChildGroup parent, String text, int pageIndex) {
        Sprite heading = null;

        if (state != 8) {
            LabelSprite label = new LabelSprite(getMenuFont(), textStyle, getText("M_INSTRUCTIONS") + " (" + (pageIndex + 1) + "/" + pageCount + ")", null);
            heading = new Sprite(new Drawable(label));
            heading.alignTop(0);
            parent.addChild(heading);
        }

        // Split into lines; the character before each line feed is dropped
        Vector lines = new Vector();
        int start = 0;
        int end = 0;

        while (start < text.length() && (end = text.indexOf("\n", start)) != -1) {
            lines.addElement(text.substring(start, end - 1));
            start = end + 1;
        }

        if (start < text.length()) {
            lines.addElement(text.substring(start, text.length()));
        }

        Enumeration elem = lines.elements();
        int y = (heading != null) ? (heading.getBottom() + 8) : 0;

        while (elem.hasMoreElements()) {
            String line = elem.nextElement().toString();

            // Empty lines are skipped and add no space.
            if (line.length() == 0) {
                continue;
            }

            Sprite item;

            if (line.startsWith("<") && line.endsWith(">")) {
                item = createTagItem(line);
            } else {
                LabelSprite label = new LabelSprite(getMenuFont(), textStyle, line, null);
                item = new Sprite(new Drawable(label));
            }

            item.alignTop(y);
            parent.addChild(item);
            y = item.getBottom() + 8;
        }

        contentHeight = y;
    }

    /**
     * Creates the sprite for a line written as a tag
     */
    public Sprite createTagItem(String tag) {
        // The default ignores the tag and shows the text 'undefined'; overriding it changes how
        // tagged lines appear.
        return new Sprite(new Drawable(new SimpleText("undefined")));
    }

    public void onPreload() {
    }

    public void onScreenReady(ChildGroup parent) {
    }

    /**
     * Resets the global draw area to the full view, lets the current or paused level lay itself
     * out again, then flushes.
     */
    public void restoreCanvasClip() {
        GameView.instance.drawArea = new int[] { 0, 0, viewWidth, viewHeight };

        if (currentScreen instanceof GameMode) {
            ((GameMode) currentScreen).onLayout();
        } else if (pausedLevel != null) {
            ((GameMode) pausedLevel).onLayout();
        }

        flush();
    }

    /**
     * Releases the help and about screens
     */
    public void cleanup() {
        // Undoes help and about: releases the page drawable, detaches the page, restores the saved
        // scene fill, empties the panel and removes the page switcher. Dropping pageImage lets the
        // next help screen size a new image from its own tallest page.
        if (pageBackground != null) {
            pageBackground.release();
        }

        if (currentScreen != null) {
            currentScreen.detach();
        }

        getScene().setFillColor(savedPalette);
        helpPanel.removeAllChildren();
        helpPanel.detach();
        scrollArrows.detach();

        if (pageList != null) {
            pageList.getView().removeAllChildren();
            pageList.release();
            removeEntity(pageList.getView());
        }

        helpPanel = null;
        pageImage = null;
        pageItem = null;
        pageList = null;

        System.gc();
    }

    /**
     * Cleanup the menu screen
     */
    public void disposeMenus() {
        // Releases the slot buttons, score drawables, level resources, menu and picker. buttonSet
        // is nulled so initMenuScreen reloads it, while menuImages stay and are reused by
        // loadButtons.
        if (buttonSet != null) {
            buttonSet.release();
            buttonSet = null;
        }

        if (labelSet != null) {
            labelSet.release();
            digitSet.release();
            scoreLabel.release();
        }

        disposeLevel();

        if (menuScreen != null) {
            menuScreen.release();
        }

        if (gamePicker != null) {
            gamePicker.release();
        }

        menuScreen = null;
        gamePicker = null;

        if ((pausedLevel == null) && (currentScreen != null)) {
            currentScreen.detach();
        }
    }

    /**
     * Releases the menus; this is the release a SpriteHolder has
     */
    public void release() {
        disposeMenus();
    }

    public abstract void disposeLevel();

    public void onInit() {
    }

    /**
     * Creates a ListMenu while ListMenu reports it is not initialized, and reserves image room for
     * 7 items plus one each for about and more games.
     */
    public void createOptionsMenu() {
        if (!ListMenu.isInitialized()) {
            Image image = getOptionsImage();
            Drawable rowBackground = new Drawable(image, 0, 0, image.getWidth(), 12, 2, 16, 127);
            ListMenu menu = new ListMenu(this, rowBackground, getDefaultFont());
            int size = 7;

            if (aboutEnabled) {
                size++;
            }

            if (moreGamesEnabled) {
                size++;
            }

            menu.ensureImageCapacity(size);
        }
    }

    /**
     * Loads options.png on the first call and caches it; a failed load leaves null and is tried
     * again on the next call.
     */
    public static Image getOptionsImage() {
        if (optionsIcon == null) {
            try {
                optionsIcon = loadMenuImage("options.png");
            } catch (Exception ex) {
            }
        }

        return optionsIcon;
    }

    /**
     * Loads the font on first use; if loading fails, null is returned.
     */
    public static Font2 getDefaultFont() {
        if (defaultFont == null) {
            loadFont();
        }

        return defaultFont;
    }

    /**
     * Builds a fresh ListMenu of type 5, so its choices reach onMenuChoice through onSpriteAction,
     * and stores it as menuScreen; a failure is printed and leaves menuScreen as it was.
     */
    private final void buildMenuPanel() {
        try {
            Image image = getOptionsImage();
            Drawable rowBackground = new Drawable(image, 0, 0, image.getWidth(), 12, 2, 16, 127);
            ListMenu menu = new ListMenu(this, rowBackground, getDefaultFont());
            menu.setType((short) 5);
            menu.setPadding(2);
            menu.setScrollMode(1);
            menu.setSpacing(menuSpacing);
            menu.setLabelOffset(menuLabelOffset);
            // Only the horizontal alignment bits: the menu adds its own vertical anchor.
            menu.setAlignment(menuAlignment & 3);
            menu.setBackground(dialogColors);
            menuScreen = menu;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cuts buttons.png into three button frames, sizes the picker from it, builds the digit and
     * label drawables for the chosen layout, then makes one label frame per slot over menuImages
     * and paints them with layoutDigits.
     */
    public void loadButtons() {
        Image baseImage = null;
        int offX = 0;
        int offY = 0;
        int index = 0;
        GameCallback[] items = new GameCallback[3];
        buttonSet = new Drawable(false);

        try {
            baseImage = loadMenuImage("buttons.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Determine slot dimensions
        buttonHeight = baseImage.getHeight();
        buttonWidth = baseImage.getWidth() / 3;
        // buttonCenterY was first worked out when the class was loaded, before the view had a height, so
        // it is worked out again with the real view and button heights.
        buttonCenterY = (viewHeight - buttonHeight) / 3 + buttonHeight / 2;

        // Walks the sheet left to right, then top to bottom, stopping after three frames; a 192 by
        // 88 sheet gives frames at x 0, 64 and 128 of the first row.
        for (; offY < baseImage.getHeight() && index < 3; offY += buttonHeight) {
            for (; offX < baseImage.getWidth() && index < 3; offX += buttonWidth, index++) {
                items[index] = new Frame(0, 0, baseImage, new int[] { offX, offY, buttonWidth, buttonHeight }, null);
            }

            offX = 0;
        }

        try {
            for (int i = 0; i < 3; i++) buttonSet.addFrame(items[i]);
        } catch (Exception ex) {
            System.out.println("ERROR: check size of buttons.png");
            ex.printStackTrace();
        }

        buttonSet.setFrame(currentSlot);
        buttonSet.init();

        // This local width shadows the static itemWidth used for language buttons.
        int itemWidth;

        // If the cut label is 23 wide and a digit 4 wide, the label image is 23 + 4 * 7 + 7 = 58
        // wide, room for the label and seven digits.
        if (compactLayout) {
            try {
                baseImage = loadImage("menu_items.png");
            } catch (Exception e) {
            }

            digitSet = new Drawable(baseImage, 24, 0, 4, 8, 10);
            scoreLabel = new Drawable(baseImage, 1, 0, 23, 8, 1);
            itemWidth = scoreLabel.getSize()[2] + digitSet.getSize()[2] * 7 + 7;
        } else {
            digitSet = new Drawable(false);
            // Builds ten digit labels and an M_TOP label followed by a colon from the default
            // font.
            TextStyle labelStyle = new TextStyle(-1, 0, 48, Integer.MAX_VALUE);

            for (int i = 0; i < 10; i++) {
                LabelSprite digit = new LabelSprite(defaultFont, labelStyle, String.valueOf(i), null);
                digitSet.addFrame(digit);
            }

            LabelSprite label = new LabelSprite(defaultFont, labelStyle, getText("M_TOP") + ":", null);
            scoreLabel = new Drawable(label);
            itemWidth = label.getBounds()[2] + digitSet.getSize()[2] * 7;
        }

        labelSet = new Drawable(false);

        // Images are kept between calls, so later calls reuse images sized by the first layout.
        if (menuImages == null) {
            menuImages = new Image[3];
        }

        for (int i = 0; i < 3; i++) {
            if (menuImages[i] == null) {
                menuImages[i] = createAlignedImage(itemWidth, 10, 0);
            }

            Image img = menuImages[i];
            labelSet.addFrame(new Frame(0, 0, img, null, null));
        }

        labelSet.init();
        layoutDigits();
    }

    /**
     * Paints the button and the stored score of each slot into the menu images
     */
    public void layoutDigits() {
        // For each slot, draws the score label and a seven-digit grid of that slot's stored score
        // from GameData into the slot's label image, with the button painted first.
        Grid digitGrid = new Grid(0, 0, 7, digitSet);
        digitGrid.setAlignment(1);

        Sprite scoreSprite = new Sprite(scoreLabel);

        scoreSprite.alignTop(0);
        digitGrid.alignTop(0);
        scoreSprite.alignLeft(0);
        digitGrid.alignLeft(scoreSprite.getRight());

        for (int i = 0; i < 3; i++) {
            digitGrid.setTargetValue(((GameData) gameData).getScore(i));

            final Image image = menuImages[i];

            Graphics g = image.getGraphics();

            buttonSet.getFrameIndex();
            buttonSet.setFrame(i);

            if (compactLayout) {
                buttonSet.paint(g, buttonWidth / 2 - 2, 0 - (buttonHeight / 2) + 10);
                scoreSprite.animateAndPaint(0, 0, g);
                digitGrid.animateAndPaint(0, 0, g);
            } else {
                digitGrid.setAlignment(-1);

                // Centres label and digits: a 70-wide image, a 20-wide label and a 35-wide grid
                // give (70 - 55) / 2 = 7.
                int pos = (image.getWidth() - (scoreSprite.getBounds()[2] + digitGrid.getBounds()[2])) / 2;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());

                buttonSet.paint(g, image.getWidth() / 2, image.getHeight() - (buttonHeight / 2));
                scoreSprite.animateAndPaint(pos, 0, g);
                digitGrid.animateAndPaint(pos, 0, g);
            }
        }

        // Puts the shared button drawable back on the current slot, since the loop left it on slot
        // 2.
        buttonSet.setFrame(currentSlot);
    }

    /**
     * Loads a sound from the audio archive, caching its id
     */
    public int loadSound(String fileName) {
        // Returns the cached id for a file already loaded; otherwise reads its bytes from
        // /audio.dat, hands them to the engine and caches the id. A failure prints a message,
        // caches nothing and returns -1, so the next call tries again.
        if (soundIds.containsKey(fileName)) {
            final Integer res = (Integer) soundIds.get(fileName);
            return res.intValue();
        }

        int soundId = -1;

        try {
            soundId = engine.loadSound(findArchiveEntry(getClass().getResourceAsStream("/audio.dat"), fileName), 1);

            // Put in cache
            soundIds.put(fileName, new Integer(soundId));
        } catch (Exception e) {
            System.out.println("Error Loading Sound '" + fileName + "'");
        }

        return soundId;
    }

    /**
     * Startup sequence: sound defaults, font and style, GameData for three slots, saved settings,
     * then the language. The first screen is the language picker in state 16 when no language is
     * known, otherwise splash 1; a wide screen then gets the landscape warning over it.
     */
    public void initGame() {
        setFPS(20);
        soundEnabled = true;
        engine.setVolume(volume);
        focusIndex = -1;
        sessionSlot = -1;
        onInit();
        loadFont();
        createTextStyle();
        gameData = new GameData(this, 3, 10);

        // Load the previous menu state
        try {
            // Runs after the defaults above because it overwrites soundEnabled, volume and langId;
            // soundLocked is applied after it so it wins.
            loadSettings();
        } catch (Exception ex) {
        }

        if (soundLocked) {
            soundEnabled = false;
        }

        // menuCount grows by one here, so getMenuIcons makes one more icon; it grows again on each
        // call of initGame.
        if (MenuGameCanvas.moreGamesEnabled) {
            menuCount++;
        }

        // Determine the language
        if (langId < 0) {
            // default-lang is zero-based, so a value of 2 gives langId 3 and the suffix _DE; a
            // value that does not parse is ignored.
            String lang = getMidlet().getAppProperty("default-lang");

            if (lang != null) {
                try {
                    langId = (short) (Integer.parseInt(lang) + 1);
                } catch (Throwable t) {
                }
            }
        }

        switch (langId) {
            case 1:
                langSuffix = "_EN";
                break;
            case 2:
                langSuffix = "_ES";
                break;
            case 3:
                langSuffix = "_DE";
                break;
            case 4:
                langSuffix = "_FR";
                break;
            case 5:
                langSuffix = "_IT";
                break;
            default:
                break;
        }

        // English is made the stored choice first so the picker opens with it selected.
        if (langId < 0) {
            langId = 1;
            changeState((byte) 16);
        } else {
            changeState((byte) 1);
        }

        // The 12-pixel margin keeps near-square screens out of the warning, so a screen 220 wide
        // and 210 high is not treated as landscape.
        if (screenWidth != getWidth() && getWidth() > getHeight() + 12) {
            showLandscapeWarning();
            return;
        }
    }

    /**
     * Updates the input, physics, etc. for the current frame
     */
    public void render() {
        // Deferred work runs before input: a pending restart ends the level, otherwise a pending
        // reset rebuilds the menu.
        if (restartPending) {
            finishLevel();
        } else if (pendingReset) {
            onInit();
            changeState((byte) 3);
            showMainMenu();
            pendingReset = false;
        }

        // Outside help and about, held up or down keys repeat in the main menu while pendingAction
        // is set; on help and about the page scrolls 8 pixels per frame while its content is
        // taller than the view less 16.
        if (state != 4 && state != 8) {
            if (state == 11 && pendingAction > -1) {
                if (isKeyDown(Canvas.UP)) {
                    onKeyPressed(Canvas.UP);
                } else if (isKeyDown(Canvas.DOWN)) {
                    onKeyPressed(Canvas.DOWN);
                }
            }
        } else if (pageList == null || pageList.getState() == 2) {
            // Scroll the page when its content is taller than the screen
            Sprite currentView;

            if (pageList == null) {
                currentView = this.currentScreen;
            } else {
                currentView = pageList.getCurrent();
            }

            if (!isKeyDown(Canvas.UP) && !isKeyDown(Canvas.KEY_NUM2)) {
                // Scrolling down stops once the content bottom reaches the bottom bar: the top
                // never goes below viewHeight - 8 - contentHeight, so a 208 view and 300 of
                // content give a lowest top of -100.
                if ((isKeyDown(Canvas.DOWN) || isKeyDown(Canvas.KEY_NUM8)) && contentHeight > viewHeight - 16 && currentView.getTop() + contentHeight > viewHeight - 8) {
                    currentView.alignTop(Math.max(currentView.getTop() - 8, viewHeight - 8 - contentHeight));
                }
            } else if (contentHeight > viewHeight - 16 && currentView.getTop() < 8) {
                // Scrolling up stops with the top back at 8, just below the top bar.
                currentView.alignTop(Math.min(currentView.getTop() + 8, 8));
            }
        }

        dispatchPointerEvents();
    }

    /**
     * Shows the quit question with yes at the bottom right and no at the bottom left, resetting
     * the three shared colours so the dialog does not take the colours of the chosen slot. Keys
     * are handled by onKeyPressed in state 12.
     */
    public final void showQuitDialog() {
        state = 12;
        quitScreen = new ChildGroup(0, 0, viewWidth, viewHeight);
        focusColor = new int[] { 248, 215, 0 };
        highlightColor = new int[] { 51, 144, 19 };
        textColor = new int[] { 248, 215, 0 };

        createLabel(quitScreen, getText("M_QUIT"), (short) 0, 0);

        Sprite yesLabel = createLabel(quitScreen, markSelected ? ("# " + getText("M_YES")) : getText("M_YES"), (short) 0, 0);
        yesLabel.alignBottom(viewHeight);
        yesLabel.alignRight(viewWidth);
        // These two types are what onSpritePointer matches to quit or cancel when a label is
        // pressed.
        yesLabel.setType((short) 0x61EF);
        yesLabel.listener = this;

        Sprite noLabel = createLabel(quitScreen, markSelected ? ("* " + getText("M_NO")) : getText("M_NO"), (short) 0, 0);
        noLabel.alignBottom(viewHeight);
        noLabel.alignLeft(0);
        noLabel.setType((short) 0x61F0);
        noLabel.listener = this;

        addEntity(quitScreen);
    }

    /**
     * Blacks out the scene, clears flag 0x400 on the current screen, saves the state and shows a
     * message in state 15, where keys are ignored.
     */
    public final void showLandscapeWarning() {
        landscapeFill = getScene().getFillColor();
        getScene().setFillColor(new int[] { 0, 0, 0 });

        if (currentScreen != null) {
            currentScreen.setFlag(0x400, false);
        }
        savedState = state;
        state = 15;
        landscapeScreen = new ChildGroup(0, 0, viewWidth, viewHeight);
        landscapeScreen.setFillColor(colorBlack);
        createLabel(landscapeScreen, getTextOrDefault("M_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);

        addEntity(landscapeScreen);
    }

    /**
     * Restores state, flag and scene fill; a warning shown during a splash skips the rest of that
     * splash and goes on to the menu.
     */
    private final void hideLandscapeWarning() {
        state = savedState;

        if (currentScreen != null) {
            currentScreen.setFlag(0x400, true);
        }

        landscapeScreen.detach();
        landscapeScreen = null;
        getScene().setFillColor(landscapeFill);

        // The warning covered the level, which paints its background only when told to.
        if (currentScreen instanceof GameMode) {
            ((GameMode) currentScreen).setPaused(false);
        }

        if (state == 1 || state == 2) {
            currentScreen.listener = null;
            currentScreen.detach();
            resetClip();
            currentScreen.removeAllChildren();
            changeState((byte) 3);
        }
    }

    public void onStopped() {
        getMidlet().notifyDestroyed();
    }

    /**
     * Only width changes count: becoming wider than tall shows the warning once, and becoming tall
     * again hides it.
     */
    public void sizeChanged(int width, int height) {
        if (screenWidth != width) {
            if (width > height && state != 15) {
                showLandscapeWarning();
            } else if (height >= width && state == 15) {
                hideLandscapeWarning();
            }

            // The width is kept as the last one seen, so turning back to the first width also counts.
            screenWidth = width;
        }
    }

    /**
     * Invoked when the canvas is shown
     */
    public void resumeGame() {
        // Outside a level, the splashes and a paused game, showing the canvas again restarts the
        // menu music; otherwise the layout is restored and sounds are cleared.
        if (state != 7 && state != 20 && state != 2 && state != 1 && pausedLevel == null) {
            playMusic();
        } else {
            restoreCanvasClip();
            engine.clearSounds();
        }
    }

    /**
     * Invoked when the canvas is hidden
     */
    public void pauseGame() {
        // A level that reports it cannot be left keeps running when the canvas is hidden.
        if (currentScreen instanceof GameMode) {
            if (!((GameMode) currentScreen).canLeave()) {
                return;
            }
        }

        setPaused(true);
    }

    /**
     * true over a running level (state 7 or 20) sets a full-view clip, pauses the level and moves
     * it into pausedLevel under the main menu; true in any other case only stops sounds. false
     * releases the menu, puts the level back as currentScreen, unpauses it and sets state 7 even
     * if it was 20.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            if (pausedLevel == null && (state == 7 || state == 20)) {
                System.gc();
                // The level's clip is kept so resuming can put it back.
                savedClip = clipRect;
                clipRect = new int[] { 0, 0, viewWidth, viewHeight };
                GameView.instance.clipReset = false;
                // Keep the game screen aside while the menu is shown
                ((GameMode) currentScreen).setPaused(true);
                currentScreen.setFlag(0x400, false);

                // From here on, pausedLevel being non-null is what tells the menu code that a
                // paused game lies underneath.
                pausedLevel = currentScreen;
                currentScreen = null;
                showMainMenu();
            } else {
                engine.clearSounds();
            }
        } else {
            if (menuScreen != null) {
                menuScreen.release();
            }

            // Resuming assumes that setPaused(true) ran first; otherwise savedClip and
            // pausedLevel are null.
            clipRect = savedClip;
            GameView.instance.clipReset = false;

            pausedLevel.setFlag(0x400, true);

            currentScreen = pausedLevel;
            restoreCanvasClip();
            ((GameMode) currentScreen).setPaused(false);
            pausedLevel = null;
            super.paused_flag = false;

            // Change state back to in-game
            state = 7;
        }
    }

    /**
     * Only a running level receives key releases.
     */
    public void onKeyReleased(int keyCode) {
        switch (state) {
            case 7:
            case 20:
                currentScreen.onKeyReleased(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key by state; action is the key's game action, compared both with Canvas constants
     * and with the numeric codes 15 and 17.
     */
    public void onKeyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        switch (state) {
            // Any key skips a splash: it is removed, the clip reset and the next screen built.
            case 1: {
                removeEntity(currentScreen);
                resetClip();
                changeState((byte) 2);
                break;
            }

            case 2: {
                removeEntity(currentScreen);
                resetClip();
                changeState((byte) 3);
                break;
            }

            // In the picker states the slot picker handles the key.
            case 3:
            case 10: {
                gamePicker.onKeyPressed(keyCode);
                break;
            }

            case 4:
            case 8: {
                // Up and down are left to render, which scrolls while they are held. On the about
                // screen pageCount is 1, so LEFT and RIGHT both close it; on help they close it
                // only at the first or last page, and any other key closes it.
                switch (action) {
                    case Canvas.UP:
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM8: {
                        // Scrolling is handled in render()
                        break;
                    }

                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4: {
                        // No previous page available
                        if (currentPage == 0) {
                            closeOverlay();
                            break;
                        }

                        clearPage();
                        pageList.onKeyPressed(Canvas.KEY_NUM6);
                        break;
                    }

                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6: {
                        // No next page available
                        if (currentPage == pageCount - 1) {
                            closeOverlay();
                            break;
                        }

                        clearPage();
                        pageList.onKeyPressed(Canvas.KEY_NUM4);
                        break;
                    }

                    default: {
                        closeOverlay();
                        break;
                    }
                }

                break;
            }

            case 7:
            case 20: {
                // Game action 17 with a level that can be left goes to the level's back handler
                // (the pause menu, or the retry prompt after a game over), not to its key handler.
                if (action == 17 && ((GameMode) currentScreen).canLeave()) {
                    ((GameMode) currentScreen).onPause();
                    break;
                }
                currentScreen.onKeyPressed(keyCode);
                break;
            }

            case 11: {
                // Control the volume item with left and right
                ListMenu menu = menuScreen;

                // On the volume item (id 8) LEFT and RIGHT step the volume by 10 before the menu
                // sees the key: from 10, LEFT gives 0, turns sound off and returns without passing
                // the key on; RIGHT caps at 100, turns sound on and starts music when no level is
                // paused.
                if (menu.getSelectedId() == 8) {
                    switch (action) {
                        case Canvas.LEFT: {
                            volume -= 10;

                            if (volume <= 0) {
                                volume = 0;
                                soundEnabled = false;
                                menu.updateItemByTag(8, null, getText("M_SOUND_IS_OFF"));
                                engine.clearSounds();
                                saveSettings();
                                return;
                            }

                            menu.updateItemByTag(8, null, getText("M_VOLUME") + ": " + (volume / 10));
                            engine.setVolume(volume);
                            saveSettings();
                            break;
                        }

                        case Canvas.RIGHT: {
                            volume += 10;

                            if (volume > 100) {
                                volume = 100;
                            }

                            boolean wasSoundOn = soundEnabled;
                            soundEnabled = true;

                            if (!wasSoundOn && pausedLevel == null) {
                                playMusic();
                            }

                            menu.updateItemByTag(8, null, getText("M_VOLUME") + ": " + (volume / 10));
                            engine.setVolume(volume);
                            saveSettings();
                            break;
                        }

                        default:
                            break;
                    }
                }

                menuScreen.onKeyPressed(keyCode);
                break;
            }

            // In the quit dialog action 15 cancels and action 17 quits; other keys are ignored.
            case 12: {
                if (action == 15) {
                    cancelQuit();
                    break;
                }

                if (action == 17) {
                    stopGame();
                }
                break;
            }

            // Any key closes the highscores.
            case 13: {
                closeHighscores();
                break;
            }

            case 14: {
                ((GameData) gameData).onKey(keyCode);
                break;
            }

            case 15: {
                // Ignore input while the landscape warning is shown
                break;
            }

            // UP and DOWN wrap around the list, so UP on the first item moves to the last. FIRE or
            // action 15 confirms: state 16 saves and continues to splash 1, state 17 saves and
            // returns to the main menu.
            case 16:
            case 17: {
                if (action == Canvas.UP) {
                    languageCursor--;

                    if (languageCursor < 0) {
                        languageCursor = languageItems.size() - 1;
                    }

                    selectLanguageAt(languageCursor);
                    break;
                }

                if (action == Canvas.DOWN) {
                    languageCursor++;

                    if (languageCursor == languageItems.size()) {
                        languageCursor = 0;
                    }

                    selectLanguageAt(languageCursor);
                    break;
                }

                if (action != Canvas.FIRE && action != 15) {
                    break;
                }

                System.out.println("Selected language id is " + langId);
                System.out.println("Selected language suffix is " + langSuffix);

                if (state == 16) {
                    saveSettings();
                    currentScreen.detach();
                    changeState((byte) 1);
                    break;
                }

                saveSettings();
                currentScreen.detach();
                changeState((byte) 3);
                showMainMenu();
                break;
            }

            default: {
                handleExtraKey(keyCode);
                break;
            }
        }
    }

    /**
     * Removes the dialog and builds the main menu again, since the exit choice released the old
     * one.
     */
    private void cancelQuit() {
        quitScreen.detach();
        showMainMenu();
    }

    /**
     * Custom method for handling extended key actions
     */
    public void handleExtraKey(int keyCode) {
    }

    public int getBaseScore(int id) {
        return 250;
    }

    public int getScoreStep(int id) {
        return 250;
    }

    /**
     * Drops the highscores screen and rebuilds the menu root; like finishLevel it stops at the
     * slot picker when returnToGame is set.
     */
    private void closeHighscores() {
        highscoreScreen.removeAllChildren();
        highscoreScreen.detach();
        highscoreScreen = null;
        changeState((byte) 3);
        if (!returnToGame) {
            state = 11;
            showMainMenu();
        } else {
            state = 10;
        }
    }

    /**
     * Leaves help or about: without a paused level it rebuilds the menu root and main menu; with
     * one it calls showStatic on the level, restores its layout and shows the menu over it.
     */
    private void closeOverlay() {
        cleanup();
        backdropScreen.detach();

        if (pausedLevel == null) {
            changeState((byte) 3);
            showMainMenu();
        } else {
            pausedLevel.showStatic();
            restoreCanvasClip();
            showMainMenu();
        }
    }

    /**
     * Resets clipping to the whole canvas
     */
    private final void resetClip() {
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = viewWidth;
        clipRect[3] = viewHeight;
        super.clipReset = false;
    }

    /**
     * Advances past a splash screen once its duration has elapsed
     */
    public void onSpriteRemoved(Sprite sprite) {
        // Fires when a splash's 60-tick delay ends; the sprite type is the state set by
        // changeState, so splash 1 leads to splash 2 and splash 2 to the menu, each calling evict
        // with its own file name.
        switch (sprite.getType()) {
            case 1:
                resetClip();
                currentScreen.setFillColor(null);
                currentScreen.removeAllChildren();
                evict("splash_1.png");
                changeState((byte) 2);
                break;

            case 2:
                resetClip();
                currentScreen.removeAllChildren();
                evict("splash_2.png");
                changeState((byte) 3);
                break;

            default:
                break;
        }
    }

    public void onSpriteChanged(Sprite sprite, Drawable item) {
    }

    public boolean isSpriteEnabled(Sprite item) {
        return true;
    }

    public boolean isSpriteVisible(Sprite item) {
        return true;
    }

    public boolean onSpriteStopped(Sprite item, int axis, int edgeMode) {
        return true;
    }

    /**
     * A press on an answer of the quit dialog acts as the soft key its label is marked with
     */
    public boolean onSpritePointer(Sprite item, int kind, int x, int y) {
        if (kind != 408033) {
            return false;
        }

        switch (item.getType()) {
            case 0x61EF:
                stopGame();
                return true;
            case 0x61F0:
                cancelQuit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Hides the scroll arrows during a page change; placeItem shows them again for the new page if
     * it needs them.
     */
    private void clearPage() {
        scrollArrows.hide();
    }

    /**
     * Shows the page arrows only when the content does not fit on screen
     */
    private final void showPageNav() {
        // With a 208-high view, content taller than 192 pixels shows the arrows.
        if (contentHeight > viewHeight - 16) {
            scrollArrows.startBlinking(Indicator.BLINK_PERIOD_BYTE);
        } else {
            scrollArrows.hide();
        }
    }

    /**
     * Routes sprite actions by source type: 5 is the list menu, 7 the highscores screen, 14 a slot
     * button and 16 a card.
     */
    public void onSpriteAction(Sprite source, int action) {
        switch (source.getType()) {
            case 5:
                onMenuChoice(action);
                break;

            case 7:
                closeHighscores();
                break;

            case 14:
                switch (action) {
                    // Action 15 on a slot button stops its blinking and opens the main menu for
                    // that slot.
                    case 15:
                        source.startBlinking(0);
                        showMainMenu();
                        return;
                    default:
                        return;
                }

            case 16:
                switch (action) {
                    case 18: {
                        GameCallback shownFrame = mainSprite.getFrame();
                        int slot;

                        // Finds the menuSlots entry that is the card now shown; if none matches,
                        // slot ends equal to menuSlots.length and that value goes to onMenuChoice.
                        for (slot = 0; slot < menuSlots.length && menuSlots[slot] != shownFrame; slot++) {
                        }

                        source.startBlinking(0);
                        onMenuChoice(slot);
                        return;
                    }
                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Runs a menu item by id; state 18 is set first and branches that stay in the menu set 11
     * again. Without a paused level most screen changes dispose the whole menu first, while over a
     * paused level only the list menu is released so the level is kept.
     */
    public void onMenuChoice(int menuId) {
        state = 18;

        switch (menuId) {
            case 0: {
                // New game
                disposeMenus();
                changeState((byte) 7);
                break;
            }

            case 1: {
                // Continue last game if paused
                if (pausedLevel == null) {
                    disposeMenus();
                    changeState((byte) 20);
                    break;
                }

                returnToGame = false;
                setPaused(false);
                break;
            }

            case 2: {
                if (pausedLevel == null) {
                    disposeMenus();
                } else {
                    menuScreen.release();
                }

                changeState((byte) 4);
                break;
            }

            // Sound off: the shown card becomes menuSlots entry 6, so picking the card again gives
            // id 6 and turns sound back on; case 6 swaps to entry 3 the other way.
            case 3: {
                soundEnabled = false;
                engine.clearSounds();
                mainSprite.getFrames()[mainSprite.getFrameIndex()] = menuSlots[6];

                menuScreen.onSpriteAction(null, 6);

                state = 11;
                saveSettings();
                break;
            }

            // Cancel over a paused level resumes it and ends it on the next render with
            // returnToGame set, so finishLevel stops at the slot picker; without one it releases
            // the menu and reactivates the slot picker at card 0.
            case 4: {
                if (pausedLevel != null) {
                    returnToGame = true;

                    // A finished level cannot be resumed; it is ended through finishLevel on
                    // the next update.
                    if (((GameMode) pausedLevel).isDone()) {
                        markRestart();
                        break;
                    }
                    setPaused(false);
                    markRestart();
                    break;
                }

                cardIndex = 0;
                menuScreen.release();
                state = 10;
                gamePicker.activate();
                break;
            }

            case 5: { // exit
                // Over a paused level the level is ended the same way as cancel but with
                // returnToGame cleared, so finishLevel rebuilds the main menu; otherwise the quit
                // dialog opens.
                returnToGame = false;

                if (pausedLevel != null) {
                    if (((GameMode) pausedLevel).isDone()) {
                        markRestart();
                        break;
                    }
                    setPaused(false);
                    markRestart();
                    break;
                }

                // The menu has slid out of view and is replaced when the dialog is cancelled.
                menuScreen.release();
                showQuitDialog();
                break;
            }

            case 6: {
                soundEnabled = true;
                mainSprite.getFrames()[mainSprite.getFrameIndex()] = menuSlots[3];

                menuScreen.onSpriteAction(null, 6);
                state = 11;
                saveSettings();

                if (currentScreen instanceof GameMode) {
                    ((GameMode) currentScreen).resumeMusic();
                    break;
                }

                if (pausedLevel == null) {
                    playMusic();
                }

                break;
            }

            case 7: {
                // Show about dialog
                if (pausedLevel == null) {
                    disposeMenus();
                } else {
                    menuScreen.release();
                }

                changeState((byte) 8);
                break;
            }

            case 8: {
                // Toggles sound from the menu; turning it on raises a volume below 10 to 10, so
                // the label shows at least 1.
                if (soundEnabled) {
                    menuScreen.updateItemByTag(8, null, getText("M_SOUND_IS_OFF"));
                    soundEnabled = false;
                    engine.clearSounds();
                } else {
                    if (volume < 10) {
                        volume = 10;
                    }

                    menuScreen.updateItemByTag(8, null, getText("M_VOLUME") + ": " + (volume / 10));
                    soundEnabled = true;

                    if (pausedLevel == null) {
                        playMusic();
                    }
                }

                saveSettings();
                state = 11;
                break;
            }

            case 9: {
                disposeMenus();
                changeState((byte) 13);
                break;
            }

            case 10: {
                // Get more games
                openMoreGames();
                stopGame();
                state = 11;
                break;
            }

            case 11: {
                disposeMenus();
                changeState((byte) 17);
                break;
            }

            default: {
                // Ids without a case go to handleCustomChoice; a true result releases the menu.
                if (handleCustomChoice(menuId)) {
                    menuScreen.release();
                }
                break;
            }
        }
    }

    /**
     * Returns false here, so unknown ids leave the menu in place.
     */
    public boolean handleCustomChoice(int index) {
        return false;
    }

    public void showMainMenu() {
        buildMainMenu();
    }

    /**
     * Builds a fresh list menu whose items depend on context: new game, language and highscores
     * only without a paused level, continue when the slot has a save or a level is paused, and
     * always instructions, sound, cancel and exit. The id of each item is the number onMenuChoice
     * switches on.
     */
    public final void buildMainMenu() {
        buildMenuPanel();

        Drawable[] icons = getMenuIcons();

        ListMenu menu = menuScreen;

        if (gamePicker != null) {
            gamePicker.reset();
        }

        if (pausedLevel == null) {
            // With a save the first item reads as new game, otherwise as start game.
            menu.addItem(hasSave(currentSlot) ? getText("M_NEW_GAME") : getText("M_START_GAME"), icons[0], 0);
        }

        if (hasSave(currentSlot) || (pausedLevel != null)) {
            menu.addItem(getText("M_CONTINUE_GAME"), icons[1], 1);
        }

        menu.addItem(getText("M_INSTRUCTIONS"), icons[2], 2);

        if (soundEnabled) {
            menu.addItemWithOptions(getText("M_VOLUME") + ": " + (volume / 10), icons[3], 8, true, false);
        } else {
            menu.addItemWithOptions(getText("M_SOUND_IS_OFF"), icons[3], 8, true, false);
        }

        if (pausedLevel == null) {
            menu.addItem(getText("M_LANGUAGE"), icons[8], 11);
        }

        if (pausedLevel == null) {
            menu.addItem(getText("M_HIGHSCORES"), icons[7], 9);
        }

        if (aboutEnabled) {
            menu.addItem(getText("M_ABOUT_GAME"), icons[4], 7);
        }

        menu.addItem(getText("M_CANCEL_CHOICE"), icons[6], 4);
        menu.addItem(getText("M_EXIT_GAME"), icons[5], 5);

        if (moreGamesEnabled) {
            menu.addItemWithOptions(getText("M_GET_MORE_GAMES"), icons[5], 10, false, false);
        }

        onMenuBuilt(menu); // callback
        // Only a pendingAction above 0 moves the focus; 0 and negative values keep the menu
        // default.
        if (MenuGameCanvas.pendingAction > 0) {
            menu.setFocusIndex(MenuGameCanvas.pendingAction);
        }
        menu.pos[0] = viewWidth / 2;

        // A negative menuHeight slides the menu to the canvas height instead.
        menu.slideIn(2, MenuGameCanvas.menuHeight < 0 ? getHeight() : MenuGameCanvas.menuHeight);
        menu.setExitMode(2);

        state = 11;
        addEntity(menuScreen);
    }

    public void onMenuBuilt(ListMenu menu) {
    }

    public Drawable[] getMenuIcons() {
        // Creates menuCount empty drawables once and keeps the array for later calls.
        if (menuIcons == null) {
            menuIcons = new Drawable[menuCount];

            try {
                loadMenuImage("options.png");

                for (int i_b = 0; i_b < menuCount; i_b++) {
                    menuIcons[i_b] = new Drawable();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return menuIcons;
    }

    /**
     * Asks the platform to open the GetMoreGamesURL property; if the request throws, a connection
     * error label with a 36-tick delay is added to the scene.
     */
    private void openMoreGames() {
        String url = getMidlet().getAppProperty("GetMoreGamesURL");
        boolean errorOccured = false;
        System.out.println(url);

        try {
            getMidlet().platformRequest(url);
            engine.clearSounds();
        } catch (ConnectionNotFoundException cnfe) {
            if (cnfe.getMessage() != null) {
            }

            errorOccured = true;
        } catch (Throwable t) {
            t.printStackTrace();
            errorOccured = true;
        }

        if (errorOccured) {
            createLabel(getScene(), getText("M_CONNECTION_ERROR"), (short) 0, 36);
        }
    }

    /**
     * Opens the specified resource as a stream
     *
     * @param   name  filename of resource
     * @return        the InputStream to the resource
     */
    public static InputStream openResource(String name) {
        return GameView.instance.getClass().getResourceAsStream(name);
    }

    /**
     * Loads an image from resource
     *
     * @param   name  Name of resource
     * @return        the image
     */
    public static Image loadMenuImage(String name) throws Exception {
        return loadImage(name);
    }

    /**
     * Reads the named entry from an archive stream and closes the stream
     *
     * @param   is            the archive stream
     * @param   resourceName  Name of the resource to be loaded
     * @return                the loaded data
     */
    public static byte[] findArchiveEntry(InputStream is, String resourceName) throws IOException {
        // Scans index entries, each a short name length, the name bytes, an int offset and an int
        // length; on a name match it skips offset bytes further and reads length bytes. An entry
        // named a.mid with offset 100 and length 20 returns the 20 bytes lying 100 bytes past its
        // index entry. No match ends in an exception from readShort.
        final DataInputStream dis = new DataInputStream(is);

        try {
            while (true) {
                // Name bytes are read from the wrapped stream directly, which works because
                // DataInputStream adds no buffering; they are decoded with the platform default
                // charset.
                byte[] buf = new byte[dis.readShort()];
                readFully(is, buf, buf.length);

                String path = new String(buf);

                if (resourceName.equals(path)) {
                    int off = dis.readInt();
                    int len = dis.readInt();
                    is.skip(off);
                    byte[] data = new byte[len];
                    readFully(is, data, data.length);

                    return data;
                } else {
                    is.skip(8);
                }
            }
        } finally {
            // The stream is closed whether or not the entry is found.
            is.close();
        }
    }

    /**
     * Reads up to len bytes, stopping at the end of the stream or on error
     *
     * @return   the number of bytes read
     */
    public static int readFully(InputStream is, byte[] b, int len) {
        // Loops because one read may return fewer bytes than asked; it returns the count read so
        // far at end of stream and swallows read errors.
        int off = 0;

        try {
            while (off < len) {
                int count = is.read(b, off, len - off);

                if (count >= 0) {
                    off += count;
                } else if (count < 0) {
                    return off;
                }
            }
        } catch (Exception ex) {
        }

        return off;
    }

    public String getTextOrDefault(String key, String defValue) {
        String result = getText(key);

        if (result != null) {
            return result;
        }

        return defValue;
    }

    /**
     * Lookup the string with the given key in the current language
     *
     * @param   key  id of the string
     * @return       the string for the key
     */
    public String getText(String key) {
        // On first call loads /properties.txt into stringTable as pairs of readUTF strings ending
        // at an empty key, then looks up key plus langSuffix, so M_YES with _FR looks up M_YES_FR.
        key = key + langSuffix;

        final String filename = "/properties.txt";

        if (stringTable == null) {
            stringTable = new Hashtable();

            final DataInputStream dis = new DataInputStream(openResource(filename));

            try {
                while (true) {
                    final String propKey = dis.readUTF();

                    if (propKey.length() == 0) {
                        dis.close();
                        break;
                    }

                    final String propValue = dis.readUTF();
                    stringTable.put(propKey, propValue);
                }
            } catch (Exception ex) {
                // A read error returns null and keeps the partly filled table, which later calls
                // use without reading the file again.
                return null;
            }
        }

        return ((String) stringTable.get(key));
    }

    public Engine createEngine() {
        HudCanvas hud = new HudCanvas(this);
        hud.setDelay(1);
        return hud;
    }

    public int getPlatform() {
        return 30;
    }

    public static void playTone(int soundId, int mode) {
        engine.playTone(soundId, mode);
    }

    /**
     * Pointer hook of GameView; pointer events reach the sprites through dispatchPointerEvents
     */
    public void onPointer(int x, int y) {
    }

    public int getCurrentSlot() {
        return currentSlot;
    }

    public abstract GameMode createLevel(int slotIndex);

    public abstract String getSaveName(int slotIndex);

    public abstract boolean hasSave(int slotIndex);

    public boolean updateHighScore(int value) {
        // While a level is showing, the high-score check is delegated to GameData and nothing is
        // stored here.
        if (currentScreen instanceof GameMode) {
            return ((GameData) gameData).qualifies(currentSlot, ((GameMode) currentScreen).getScore());
        }

        // Otherwise a score above the slot's stored best replaces it and is saved; ties and lower
        // scores return false.
        if (bestScores[currentSlot] >= value) {
            return false;
        }

        bestScores[currentSlot] = value;
        saveSettings();
        return true;
    }

    /**
     * Reads the only record of save_game in the order saveSettings writes it; a missing store or
     * short record is ignored, keeping any fields already read before the failure, and the volume
     * reaches the engine as soon as it is read.
     */
    public void loadSettings() {
        RecordStore rs = null;
        bestScores = new int[3];

        try {
            rs = RecordStore.openRecordStore("save_game", false);
            // An enumeration without filter or order and its first id give the one record that
            // saveSettings keeps.
            final byte[] recData = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recData));

            // Field order must match saveSettings exactly: three best-score ints, the sound flag, the
            // volume int, then the language short.
            for (int i = 0; i < 3; i++) {
                bestScores[i] = dis.readInt();
            }

            soundEnabled = dis.readBoolean();
            volume = dis.readInt();
            engine.setVolume(volume);
            langId = dis.readShort();

            rs.closeRecordStore();
            dis.close();

            rs = null;
            dis = null;
            System.gc();
        } catch (Throwable t) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Writes three ints, a boolean, an int and a short, 19 bytes in all, as the only record of
     * save_game by deleting every existing record and adding the new one. Returns false on any
     * failure.
     */
    public boolean saveSettings() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("save_game", true);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < 3; i++) {
                dos.writeInt(bestScores[i]);
            }

            dos.writeBoolean(soundEnabled);
            dos.writeInt(volume);
            dos.writeShort(langId);

            dos.close();
            final byte[] recData = bos.toByteArray();
            final RecordEnumeration rloop = rs.enumerateRecords(null, null, false);

            // Wipe the records
            while (rloop.hasNextElement()) {
                rs.deleteRecord(rloop.nextRecordId());
            }

            rs.addRecord(recData, 0, recData.length);
            bos.close();

            rs.closeRecordStore();
            rs = null;
            return true;
        } catch (Throwable t) {
        }

        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t2) {
            }
        }
        return false;
    }

    /**
     * Plays the tone stored in sessionSlot with mode 1.
     */
    public void playMusic() {
        playTone(sessionSlot, 1);
    }

    /**
     * Loading progress hook; does nothing by default
     */
    public static void reportProgress(int progress) {
    }

    public static Sprite createLabel(ChildGroup parent, String text, short id, int duration) {
        return createPaddedLabel(parent, text, id, duration, null);
    }

    /**
     * Adds a framed text label centered on screen to the parent
     */
    public static Sprite createPaddedLabel(ChildGroup parent, String text, short id, int duration, int[] padding) {
        // Centres the label on the view, moved down if needed so its top stays at least 4 pixels
        // from the edge, with a focus-colour outline and a black border one pixel outside. A
        // positive duration sets a delay, and a parent that is a MenuListener becomes the
        // listener.
        ChildGroup label = new ChildGroup();
        LabelSprite textLabel = new LabelSprite(defaultFont, menuTextStyle, text, padding == null ? new int[] { 4, 4, 4, 4 } : padding);
        textLabel.setColor(highlightColor);
        label.addChild(new Sprite(new Drawable(textLabel)));
        label.pos[0] = viewWidth / 2;
        label.pos[1] = viewHeight / 2;

        if (label.getTop() < 4) {
            label.alignTop(4);
        }

        int[] bounds = textLabel.getBounds();
        ClipRegion frame = new ClipRegion(bounds[0], bounds[1], bounds[2], bounds[3]);
        frame.setFilled(false);
        frame.setColor(focusColor);
        label.addChild(new Sprite(new Drawable(frame)));

        ClipRegion border = new ClipRegion(bounds[0] - 1, bounds[1] - 1, bounds[2] + 2, bounds[3] + 2);
        border.setFilled(false);
        border.setColor(colorBlack);
        label.addChild(new Sprite(new Drawable(border)));

        if (duration > 0) {
            label.setDelay((short) duration);
        }

        label.setType(id);

        if (parent instanceof MenuListener) {
            label.listener = (MenuListener) parent;
        }

        parent.addChild(label);
        return label;
    }

    /**
     * A failure is printed and leaves defaultFont as it was.
     */
    public static void loadFont() {
        try {
            defaultFont = new Font2("/04b038px.gfnt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createTextStyle() {
        menuTextStyle = new TextStyle(-1, 3, 26, viewWidth / 3 * 2);
    }

    public static Font2 getMenuFont() {
        return getDefaultFont();
    }

    public static TextStyle getMenuTextStyle() {
        if (menuTextStyle == null) {
            createTextStyle();
        }

        return menuTextStyle;
    }

    public static void setDefaultFont(Font2 font) {
        MenuGameCanvas.defaultFont = font;
    }

    public int[] getAccentColors() {
        return defaultAccent;
    }

    public int[] getBackgroundColors() {
        return defaultBackground;
    }

    public int[] getFocusColors() {
        return focusColor;
    }

    public int[] getHighlightColors() {
        return highlightColor;
    }

    public int[] getTextColors() {
        return textColor;
    }

    /**
     * Overwrites the saved game of the current slot with a single zero byte
     */
    public void clearSaveData() {
        // Writes one zero byte over record 1 of the current slot's store; any failure, a missing
        // record included, is ignored.
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore(getSaveName(getCurrentSlot()), true);
            try {
                rs.setRecord(1, new byte[1], 0, 1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable t) {
        }
    }

    public void saveData(byte[] data) throws Exception {
        writeRecord(getSaveName(getCurrentSlot()), data);
    }

    /**
     * Stores the data as the first record of the named store
     */
    public static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = null;
        rs = RecordStore.openRecordStore(name, true);

        try {
            // Record id 1 is the first record ever added to a store; if it does not exist yet,
            // setRecord throws InvalidRecordIDException and the data is added instead. Any other
            // failure reaches the caller once the store is closed.
            rs.setRecord(1, data, 0, data.length);
        } catch (InvalidRecordIDException e) {
            rs.addRecord(data, 0, data.length);
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Throwable t) {
            }
        }
    }

    public DataInputStream openSaveData() throws Exception {
        return openRecord(getSaveName(getCurrentSlot()));
    }

    /**
     * Opens the first record of the named store for reading
     */
    public static DataInputStream openRecord(String name) throws Exception {
        // Reads record 1 into memory and closes the store before returning, so the stream does not
        // need the store open; a missing store or record throws to the caller.
        RecordStore rs = null;
        byte[] data = null;
        rs = RecordStore.openRecordStore(name, false);
        try {
            data = rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
