import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the three game screens. It bridges what MenuGameCanvas calls on a level to the screen's
 * own methods, keeps the HUD (a header band at the top and a strip of named counters at the
 * bottom of the view) and the repaint area, and shows timed messages and events that come back
 * to the screen through onSpriteRemoved with the given type.
 */
public abstract class BaseScreen extends GameMode implements MenuListener {
    public MenuGameCanvas canvas;
    public int state;
    /**
     * Width the screens centre their sprites in (x = screenWidth / 2).
     */
    public static int screenWidth = GameView.viewWidth;
    /**
     * Colours set by each screen: its background fill and stripes (read by the screens' painters),
     * the header band and the line under it.
     */
    public static int[] backgroundColor = GameView.colorBlack;
    public static int[] stripeColor = GameView.colorBlack;
    public static int[] panelColor = GameView.colorBlack;
    public static int[] highlightColor = GameView.colorBlack;
    /**
     * The header band is 12 pixels high, less bandInset.
     */
    public int bandInset;
    /**
     * Gap in pixels between two HUD counters.
     */
    public int counterGap;
    /**
     * Set by repaintHud and cleared by the strip's next paint, so each counter change costs the
     * strip one repaint.
     */
    private boolean hudChanged;
    // After a counter changed, the next frame paints the strip as well as the repaint area, and
    // nothing between the two, where the screen's background is not painted again.
    private ChildGroup hud = new ChildGroup() {
        public boolean paintAt(int dx, int dy, Graphics g) {
            if (!hudChanged) {
                return super.paintAt(dx, dy, g);
            }
            hudChanged = false;
            int[] area = GameView.clipRect;
            // The strip paints through its own rectangle, because it may lie outside the focus
            // area.
            GameView.clipRect = hudRect;
            super.paintAt(dx, dy, g);
            // Both the shared rectangle and the Graphics clip go back to the focus area, so later
            // painters stay inside it.
            GameView.clipRect = area;
            g.setClip(area[0], area[1], area[2], area[3]);
            return true;
        }
    };
    private ClipRegion band = new ClipRegion();
    private ClipRegion bandLine = new ClipRegion();
    private ChildGroup header = new ChildGroup();
    private Sprite bandSprite = new Sprite(new Drawable(band));
    private Sprite bandLineSprite = new Sprite(new Drawable(bandLine));
    private int[] hudRect = new int[4];
    private Hashtable labels = new Hashtable();
    private Vector labelOrder = new Vector();
    private boolean active;

    public BaseScreen(MenuGameCanvas canvas) {
        super(0, 0, GameView.viewWidth, GameView.viewHeight);
        this.canvas = canvas;
        // The static value was taken when the class loaded. It is set again so it matches the view
        // when a screen is made.
        screenWidth = GameView.viewWidth;
        header.addChild(bandSprite);
        header.addChild(bandLineSprite);
        // above the screen's background painter (order 0), under its board (order 10)
        insertChild(header, 1);
        // Order 20 puts the counters over the board (order 10).
        insertChild(hud, 20);
        loadSounds();
    }

    // ---- what each screen defines ----

    /** Loads the saved game and shows it; throws when there is none. */
    public abstract void loadGame() throws Exception;

    /** Starts a new game unless a saved one is already running. */
    public abstract void onStart();

    /** Releases everything the screen made. */
    public abstract void onDestroy();

    /** Runs once per frame; false ends the level. */
    public abstract boolean updateGame();

    /** A key was pressed. */
    public abstract void onKey(int keyCode);

    /** Starts the screen's music if it is not playing. */
    public abstract void playMusic();

    /** Loads the screen's sounds through canvas.loadSound. */
    public abstract void loadSounds();

    /** Back was pressed; true lets the level be left for the menu. */
    public abstract boolean onBackPressed();

    // ---- GameMode, as MenuGameCanvas calls it ----

    public void start() throws Exception {
        // Set after MenuGameCanvas gave the level a paint count, so the level keeps painting.
        paintsLeft = 804001;
        // loadGame throws when there is no save, which leaves active false.
        loadGame();
        active = true;
    }

    public void startNew() {
        paintsLeft = 804001;
        onStart();
    }

    public void onUpdate() throws Exception {
        // The result is not used here; canMove passes it on.
        updateGame();
    }

    /**
     * Called on every step of the level sprite, which makes it the per-frame update.
     */
    public boolean canMove() {
        return updateGame();
    }

    public void onKeyPressed(int keyCode) {
        onKey(keyCode);
    }

    public void endLevel() {
        onDestroy();
    }

    public boolean isActive() {
        return active;
    }

    public void onPause() {
        if (onBackPressed()) {
            showPauseMenu();
        }
    }

    /**
     * A level that was removed cannot be resumed.
     */
    public boolean isDone() {
        return (flags & 64) == 0;
    }

    public boolean canLeave() {
        return true;
    }

    public void onLayout() {
        refreshLabels();
    }

    public void resumeMusic() {
        playMusic();
    }

    public boolean onSpritePointer(Sprite s, int kind, int x, int y) {
        return false;
    }

    // ---- HUD ----

    public void addLabel(String name, int digits) {
        addLabel(name, new CounterLabel(name, digits));
    }

    public void addLabel(String name, Drawable icon, int digits) {
        addLabel(name, new CounterLabel(icon, digits));
    }

    public void addLabel(String name, CounterLabel counter) {
        // A repeated name maps to the newest counter, while the older one stays in the strip.
        labels.put(name, counter);
        labelOrder.addElement(counter);
        hud.addChild(counter);
    }

    public void updateLabel(String name, int value) {
        // An unknown name gets null from the table and throws NullPointerException.
        CounterLabel counter = (CounterLabel) labels.get(name);
        counter.setValue(value);
        repaintHud();
    }

    public void setCounterIcon(String name, Drawable icon) {
        CounterLabel counter = (CounterLabel) labels.get(name);
        counter.setIcon(icon);
        repaintHud();
    }

    /**
     * Lays the header band and the counters out again and repaints the whole view once.
     */
    public void refreshLabels() {
        // With bandInset 2 the band is 10 pixels high: a 9-row fill and the line on row 9.
        int bandHeight = 12 - bandInset;
        band.setBounds(0, 0, GameView.viewWidth, bandHeight - 1);
        band.setColor(panelColor);
        bandLine.setBounds(0, bandHeight - 1, GameView.viewWidth, 1);
        bandLine.setColor(highlightColor);
        bandSprite.getModel().init();
        bandLineSprite.getModel().init();
        header.updateBounds();
        int width = 0;
        int height = 0;
        for (int i = 0; i < labelOrder.size(); i++) {
            int[] b = ((Sprite) labelOrder.elementAt(i)).getBounds();
            // Widths add up with a gap between neighbours. Three 20-pixel counters with a gap of 4
            // give 68.
            width += b[2] + (i > 0 ? counterGap : 0);
            height = Math.max(height, b[3]);
        }
        // The counters stand in a strip along the bottom of the view, filled in the band colour so
        // a changed value repaints cleanly.
        hudRect = new int[] { 0, GameView.viewHeight - height - 2, GameView.viewWidth, height + 2 };
        hud.setClip(hudRect);
        hud.setFillColor(panelColor);
        // The row is centred. A row wider than the view starts at a negative x.
        int x = (GameView.viewWidth - width) / 2;
        for (int i = 0; i < labelOrder.size(); i++) {
            Sprite counter = (Sprite) labelOrder.elementAt(i);
            counter.alignLeft(x);
            // Every counter sits on the last pixel row of the view.
            counter.alignBottom(GameView.viewHeight - 1);
            x += counter.getBounds()[2] + counterGap;
        }
        invalidate();
    }

    /**
     * Colour the screen's painter fills the view with (backgroundColor). The header band and the
     * counter strip keep panelColor, which the screen's fonts are drawn to be read on.
     */
    public void setScreenColors(int[] color) {
        backgroundColor = color;
    }

    /**
     * Repaints the header band with the next frame.
     */
    public void restoreHeader() {
        queueRepaint(new int[] { 0, 0, GameView.viewWidth, 12 - bandInset });
    }

    /**
     * An overlay left the screen: the next frame repaints the whole view once.
     */
    public void clearOverlay() {
        invalidate();
    }

    public void releaseHud() {
        // Counters are dropped from the strip and both lookups before the groups leave the screen.
        hud.removeAllChildren();
        labels.clear();
        labelOrder.removeAllElements();
        header.detach();
        hud.detach();
    }

    // ---- repaint area ----

    /**
     * Frames repaint only this area of the view from now on.
     */
    public void setFocusArea(int x, int y, int w, int h) {
        GameView.clipRect = new int[] { x, y, w, h };
        GameView.instance.clipReset = false;
    }

    public void setFocusArea(int[] rect) {
        setFocusArea(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * The next frame repaints the whole view once.
     */
    public void invalidate() {
        GameView.instance.drawArea = new int[] { 0, 0, GameView.viewWidth, GameView.viewHeight };
    }

    /**
     * The next frame repaints the area of the overlay's items once, in place of the focus area, so
     * items standing outside the focus area show and nothing beyond them is painted over.
     */
    public void invalidate(ChildGroup overlay) {
        int[] rect = null;
        // With no items rect stays null, so nothing new is added to the pending area.
        for (Sprite s = overlay.getFirstChild(); s != null; s = s.linked) {
            int[] b = s.getBounds();
            rect = rect == null ? GameView.makeRect(b[0], b[1], b[2], b[3]) : GameView.unionRect(rect, b);
        }
        int[] area = GameView.instance.drawArea;
        // an area pending for another reason keeps its part; the counters' one is the focus area
        GameView.instance.drawArea = area == null || area == GameView.clipRect ? rect : GameView.unionRect(area, rect);
    }

    private void repaintHud() {
        hudChanged = true;
        // a pending area has the device refresh the whole view, so the strip shows too
        if (GameView.instance.drawArea == null) {
            // Stores the focus-area array itself, which invalidate(ChildGroup) recognises by
            // identity.
            GameView.instance.drawArea = GameView.clipRect;
        }
    }

    // the next frame also repaints rect, beside the focus area
    private void queueRepaint(int[] rect) {
        // The focus area is added too, so it still repaints with rect.
        int[] area = GameView.instance.drawArea != null ? GameView.instance.drawArea : GameView.clipRect;
        GameView.instance.drawArea = GameView.unionRect(area, rect);
    }

    // ---- messages and events ----

    /**
     * Shows text in the middle of the view for ticks frames; then onSpriteRemoved gets a sprite of
     * the given type.
     */
    public void showMessage(String text, short type, int ticks) {
        LabelSprite label = new LabelSprite(MenuGameCanvas.getDefaultFont(), new TextStyle(-1, 3, 26, GameView.viewWidth), text, new int[] { 0, 0, 0, 0 });
        label.setColor(panelColor);
        Sprite message = new Sprite(GameView.viewWidth / 2, GameView.viewHeight / 2, new Drawable(label)) {
            // the area the message covered is repainted once it is gone
            public void removeFrom(MenuListener l) {
                // The bounds are read before the sprite leaves the screen.
                queueRepaint(GameView.makeRect(getBounds()[0], getBounds()[1], getBounds()[2], getBounds()[3]));
                super.removeFrom(l);
            }
        };
        message.setType(type);
        // ticks is cast to short, so values above 32767 do not keep their value.
        message.setDelay((short) ticks);
        message.listener = this;
        insertChild(message, 30);
        queueRepaint(message.getBounds());
    }

    /**
     * Takes a message of the given type away before its time, without its event.
     */
    public void removeMessage(int type) {
        for (Sprite s = getFirstChild(); s != null; s = s.linked) {
            if (s.getType() == type) {
                // The listener is cleared before detaching, so the removal sends no event.
                s.listener = null;
                s.detach();
            }
        }
    }

    /**
     * After ticks frames onSpriteRemoved gets a sprite of the given type.
     */
    public void scheduleEvent(int type, int ticks) {
        // The timer has no model and lives only for its delay.
        Sprite timer = new Sprite();
        timer.setType((short) type);
        timer.setDelay((short) ticks);
        timer.listener = this;
        addChild(timer);
    }

    // ---- leaving ----

    /**
     * Pauses the level and opens the game menu.
     */
    public void showPauseMenu() {
        canvas.setPaused(true);
    }

    /**
     * Gives the view back its full repaint area.
     */
    public void destroyResources() {
        // A fresh full rectangle is used, and the pending area is dropped with it.
        GameView.clipRect = new int[] { 0, 0, GameView.viewWidth, GameView.viewHeight };
        GameView.instance.clipReset = false;
        GameView.instance.drawArea = null;
    }
}
