/*
 * Shows a vertical list of rows, moves a focus through them with UP and DOWN, and reports the type
 * of the row picked with FIRE to a MenuListener. Each row is painted by renderItem into an
 * offscreen image taken from a static cache that all instances share. Only the focused row shows
 * its icon as a live, animated sprite. With scroll mode bit 0 set, a key press slides the newly
 * focused row by one row pitch, the other rows are laid out around it on every step with
 * wrap-around, and paintAt draws the wrapped row a second time. The menu listens to its own row
 * sprites and layouts, and the state field decides how each callback is handled: 0 focus, 1
 * grabbed, 2 row scrolling, 3 sliding in, 4 sliding away.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu extends ChildGroup implements MenuListener {
    /**
     * Values for state; value 4, used while the menu slides away, has no named constant.
     */
    private static final int ITEM_FOCUS = 0;
    private static final int ITEM_GRABBED = 1;
    private static final int ITEM_SLIDING = 2;
    private static final int ITEM_TRANSITION = 3;

    /**
     * Cast once when the class is initialised, so GameView.instance must already be a
     * MenuGameCanvas by then.
     */
    private static MenuGameCanvas canvas = ((MenuGameCanvas)GameView.instance);
    /**
     * Type of the row picked while wantsAction is set; onSpriteStopped reports it once the
     * slide-away stops.
     */
    private int pendingId;
    /**
     * Holds the saved clip rectangle as x, y, width, height while paintAt draws the wrapped row.
     */
    private int clipBuffer[] = new int[4];
    /**
     * Speed of a scrolling row: it starts at 1, grows by one per step while the row is far from
     * scrollTarget, and never drops below 1.
     */
    private int slideSpeed;

    /**
     * Y position where the scrolling row settles, one row pitch from where it started.
     */
    private int scrollTarget;
    /**
     * Kept between 4 and maxAccel; the sign of the speed comes from the layout's constraint 3, not
     * from this field.
     */
    private int accel; //gradually accelerate animation
    
    private static final int maxAccel = 8 * 2;
    /**
     * Colour data handed to ClipRegion.setColor; null means no background sprite.
     */
    private int background [];
    /**
     * Edge that slideAway leaves through: 0 up, 1 left, 2 down, 3 right.
     */
    private int exitMode;
    private int targetPos;
    /**
     * Menu coordinate when slideIn starts, on the axis of the move; used to find the halfway
     * point.
     */
    private int slideStart;
    private int direction;
    private int targetCoord;
    /**
     * Gets onSpriteAction(this, id), where id is the picked row's type.
     */
    private MenuListener listener;
    /**
     * Its bounds give the width and height of every row; frame 1, when present, marks the focused
     * row.
     */
    private Drawable rowBackground;
    public Font2 font;    
    public TextStyle textStyle;
    /**
     * Label x in renderItem: 0 left, 1 right, 2 centre, and anything else centres too; also ORed
     * into the text style flags.
     */
    private int alignment;
    private int selectedIndex;
    /**
     * The label is painted at itemHeight - labelOffset, so the default of -1 puts it one pixel
     * below the row height.
     */
    private int labelOffset;
    private int padding;
    private int margin;
    private int spacing;
    /**
     * itemNames, itemIcons, itemLabels and itemViews are parallel: index i in each one belongs to
     * the same row.
     */
    private Vector itemNames;
    private Vector itemIcons;
    /**
     * Static, so one image per row index is reused by every menu that is created while the cache
     * is alive.
     */
    private static Vector imageCache;
    private Vector itemLabels;
    private Vector itemViews;
    private Sprite backgroundItem;
    private ClipRegion backgroundClip;
    private ChildGroup sideArrows;
    private ChildGroup scrollArrows;
    private Sprite leftArrow;
    private Sprite rightArrow;
    private Sprite upArrow;
    private Sprite downArrow;
    /**
     * Holds the row frames and their icons; its clip is the window of visible rows.
     */
    private ChildGroup scene;
    private int itemCount;
    /**
     * Sum of itemHeight + spacing over all rows; for example, 3 rows of 20 with spacing 4 give 72.
     */
    private int totalHeight;
    private int width;
    private int itemHeight;
    private int focusIndex;
    private int state;
    /**
     * When bit 0 is set, UP and DOWN animate a scroll and the rows are laid out around the focus;
     * when it is clear, only the focus moves.
     */
    private int scrollMode = 1;
    private int dirty = 0;
    /**
     * Set by setExitMode; a clickable row then makes the menu slide away before it is reported.
     */
    private int wantsAction = 0;
    
    private static boolean initialized = false;
    
    public static boolean isInitialized() { return initialized; }

    /**
     * Also sets wantsAction, so every later pick of a clickable row runs slideAway.
     */
    public final void setExitMode(int code) { exitMode = code; wantsAction = 1; }

    /**
     * Slides the menu off the view once a clickable row has been picked while wantsAction is set.
     * exitMode 0 to 3 picks the edge; the menu speeds up from 4 toward maxAccel until
     * onSpriteStopped reports pendingId in state 4. An unknown exitMode leaves side and speed at 0.
     */
    private final void slideAway() {
        scrollArrows.hide();
        sideArrows.hide();

        int side = 0;
        int accelDirection = 0;
        switch (exitMode) {
            // targetPos is beyond the chosen edge by 8 pixels plus the menu's extent, so the menu
            // is fully out of view when it stops.
            case 0: targetPos = 0 - totalHeight - 8; side = 16; accelDirection = -4; itemOffsetX = pos[1]; break;
            case 1: targetPos = 0 - width / 2 - 8; side = 15; accelDirection = -4; itemOffsetX = pos[0]; break;
            case 2: targetPos = canvas.viewHeight; side = 16; accelDirection = 4; itemOffsetX = pos[1]; break;
            case 3: targetPos = canvas.viewWidth + width / 2 + 8; side = 15; accelDirection = 4; itemOffsetX = pos[0]; break;
        }

        accel = 4;
        // Side 16 goes with vertical moves and side 15 with horizontal ones, matching the axis of
        // pos used in each case.
        LayoutConstraint l = new AlignedLayout(this, side);
        l.setConstraint(10220222, 0);
        l.setConstraint(4, 9);
        // Constraint 3 holds the signed speed that applyAcceleration later changes.
        l.setConstraint(3, accelDirection);
        // A positive speed puts the bound in constraint 0 and a negative one in constraint 1, the
        // same rule startScroll and onSpriteStopped use.
        if (accelDirection > 0) l.setConstraint(0, targetPos);
        else l.setConstraint(1, targetPos);
    
        setLayout(l);
        // Makes the per-step and stop callbacks of the menu's own layout arrive in isSpriteEnabled
        // and onSpriteStopped.
        super.listener = this;
        
        // In state 4, isSpriteEnabled only accelerates, so the menu leaves ever faster up to
        // maxAccel.
        state = 4;
    }
    
    /**
     * Slides the whole menu in from one edge toward target. direction 0 and 1 start on the top or
     * left edge and 2 and 3 start past the view, so the speed sign is flipped to match. Direction
     * 2 also takes the down arrow's height and spacing off the target so the arrow stays inside
     * the view.
     */
    public final void slideIn(int code, int target) {
        direction = code;
        targetCoord = target;
        dirty = 1;
        scrollArrows.hide();
        sideArrows.hide();

        int side = 0;
        int accelDirection = 0;
        switch (direction) {
            case 0: alignTop(0); side = 16; accelDirection = 4; slideStart = pos[1]; break;
            case 1: alignRight(0); side = 15; accelDirection = 4; slideStart = pos[0]; break;
            case 2: alignTop(canvas.viewHeight); side = 16; accelDirection = -4; targetCoord -= (downArrow.getBottom() + spacing); slideStart = pos[1]; break;
            case 3: alignLeft(canvas.viewWidth); side = 15; accelDirection = -4; slideStart = pos[0]; break;
        }

        // As in slideAway, the move starts at speed 4; state 3 makes isSpriteEnabled speed up for
        // the first half of the distance and slow down for the second.
        accel = 4;
        LayoutConstraint l = new AlignedLayout(this, side);
        l.setConstraint(10220222, 0);
        l.setConstraint(4, 9);
        l.setConstraint(3, accelDirection);
        if (accelDirection > 0) l.setConstraint(0, targetCoord);
        else l.setConstraint(1, targetCoord);    
    
        setLayout(l);
        super.listener = this;
        
        state = 3;
    }


    /**
     * Only the upper end is clamped. Every row is repainted, because the focus changes how
     * renderItem draws the old and new rows.
     */
    public final void setFocusIndex(int i) {
        if (i >= itemCount) i = itemCount - 1;
        focusIndex = i;
        for (int it = 0; it < itemCount; it++) renderItem(it);
        
        if ((scrollMode & 1) > 0) {
            // Puts the focused row's top in the middle of the list height, with the other rows
            // following it and wrapping around.
            layoutItems(totalHeight / 2);
        }
    }
    
    /**
     * Places rows from the focused one onward, each one row pitch below the last. For example,
     * with pitch 24 and totalHeight 72, a row put at 60 whose bottom passes 72 moves up to -12,
     * and the next row follows at 12.
     */
    private final void layoutItems(int top) {
        int i = focusIndex;
        for (int it = 0; it < itemCount; it++) {
            Sprite s = (Sprite)itemViews.elementAt(i);
            s.pos[1] = top;
            // items that run past the list end wrap around to the top
            if (s.getBottom() > totalHeight) {
                s.pos[1] -= totalHeight;
                top -= totalHeight;
            }
            top += itemHeight + spacing;
            i++;
            if (i >= itemCount) i = 0;
        }
        // itemIcons sprites must keep the same y as their frames, so they are updated after every
        // layout.
        syncIcons();
    }
    
    /**
     * Copies each frame's y to its icon, since icons are positioned separately from frames.
     */
    private final void syncIcons() {
        for (int it = 0; it < itemCount; it++) {
            Sprite n = (Sprite)itemViews.elementAt(it);
            ((Sprite)itemIcons.elementAt(it)).pos[1] = n.pos[1];
        }    
    }
    
    public final void setScrollMode(int mode) { scrollMode = mode; }

    /**
     * Each setter builds a new TextStyle, and labels keep the style they were created with, so
     * call these before addItem.
     */
    public final void setAlignment(int a) { alignment = a; updateTextStyle(); }
    public final void setLabelOffset(int offset) { labelOffset = offset; updateTextStyle(); }
    public final void setPadding(int inset) { padding = inset; updateTextStyle(); }
    public final void setSpacing(int gap) { spacing = gap; updateTextStyle(); }
    /**
     * Replaces any earlier background sprite; passing null only removes it.
     */
    public final void setBackground(int sides[]) {
        background = sides;
        if (backgroundItem != null) backgroundItem.detach();
        if (background != null) {
            // The starting rectangle covers every row plus padding; updateBackgroundClip then fits
            // it to the scene clip.
            backgroundClip = new ClipRegion(0 - width / 2 - padding, 0 - padding, width + padding * 2, totalHeight + padding * 2);
            backgroundClip.setColor(background);
            backgroundItem = new Sprite(new Drawable(backgroundClip));
            backgroundItem.zOrder = 0;            
            addChild(backgroundItem);
            updateBackgroundClip();
        }
    }
    
    private final void updateTextStyle() {
        // The row width is passed as the text width; alignment is combined with fixed flags 4 and
        // 0x20.
        textStyle = new TextStyle(selectedIndex, 0, alignment | 4 | 0x20, width);
    }

    private final void updateBackgroundClip() {
        // The background extends 2 pixels beyond the scene clip on every side.
        final int extra = 2;
        if (backgroundClip != null) {
            // getClip can return null before any clip has been set, so the bounds are changed only
            // when it returns a rectangle.
            int xywh[] = scene.getClip();
            if (xywh != null) backgroundClip.setBounds(xywh[0] - extra, xywh[1] - extra, xywh[2] + extra * 2, xywh[3] + extra * 2);
        }
    }
    
    /**
     * Puts the side arrows next to the focused row and the scroll arrows just outside the scene area,
     * margin pixels away.
     */
    private void updateCursor() {
        // Needs a scene clip, which addItem and setVisibleRows set before they call this.
        Sprite s = (Sprite)itemViews.elementAt(focusIndex);
        leftArrow.alignRight(s.getLeft() - margin);
        rightArrow.alignLeft(s.getRight() + margin);
        int y = s.pos[1];
        // The whole arrow group moves to the row's y; each arrow's x was set on the two lines
        // above.
        sideArrows.pos[1] = y;
        
        upArrow.alignBottom(scene.getClip()[1] - margin);
        downArrow.alignTop(scene.getClip()[1] + scene.getClip()[3] + margin);
    }
    
    /**
     * Adds a clickable row that is not scrollable, so no side arrows appear when it is focused.
     */
    public void addItem(String txt, Drawable img, int userData) {
        addItemWithOptions(txt, img, userData, false, true);
    }

    public void addItemWithOptions(String txt, Drawable img, int userData, boolean scrollable, boolean clickable) {

        // An empty Drawable stands in when no icon is given, so renderItem can always stop, play
        // and paint one.
        if (img == null) img = new Drawable();
        // The icon stays stopped until its row is focused in ITEM_FOCUS.
        img.stop();
        
        // An image is created only for a row index the shared cache does not reach yet; otherwise
        // the cached one is reused.
        if (itemCount >= imageCache.size()) {
            imageCache.addElement(GameView.createAlignedImage(width, itemHeight, 0));
        }
        
        itemLabels.addElement(new LabelSprite(font, textStyle, txt, null));
        
        Sprite itemFrame = new Sprite(new Drawable((Image)imageCache.elementAt(itemCount)));
        // Flag 512 makes finishFocus show the side arrows; flag 32768 makes onSpriteAction treat
        // the row as clickable.
        itemFrame.setFlag(512, scrollable);        
        itemFrame.setFlag(32768, clickable);
        // Rows are stacked one pitch apart; the third row, with height 20 and spacing 4, starts at
        // 48.
        itemFrame.alignTop(itemCount * (itemHeight + spacing));
        // userData is kept as a short type, which getSelectedId and updateItemByTag read back.
        itemFrame.setType((short)userData);
        scene.addChild(itemFrame);


        Sprite icon = new Sprite(img);
        icon.alignLeft(itemFrame.getLeft() + padding);
        icon.pos[1] = itemFrame.getBounds()[3] / 2;
        // renderItem shows the icon only for the focused row in ITEM_FOCUS; other rows get it
        // painted into their image.
        icon.hide();

        scene.addChild(icon);

        itemNames.addElement(txt);
        itemIcons.addElement(icon);
        itemViews.addElement(itemFrame);
        // Runs before itemCount grows, once all four vectors hold the new row, because renderItem
        // reads each of them at this index.
        renderItem(itemCount);
        itemCount++;
        totalHeight += itemHeight + spacing;
        // Each added row resets the focus to the first row and repaints every row.
        setFocusIndex(0);
        // The clip again covers all rows, so setVisibleRows must be called after the last addItem.
        scene.setClip(0 - width / 2, 0, width, totalHeight);
        updateCursor();
        updateBackgroundClip();
    }
    
    /**
     * Creates cache images up front, sized to this menu's rows, until the cache holds n of them.
     */
    public final void ensureImageCapacity(int n) {
        while (imageCache.size() < n) {
            imageCache.addElement(GameView.createAlignedImage(width, itemHeight, 0));
        }
    }
    
    /**
     * Centres a window of the given number of rows on the list. For example, 3 rows of 20 with
     * spacing 4 give 68; with totalHeight 120 the window starts at 60 - 34 = 26.
     */
    public void setVisibleRows(int rows) {
        int bounds = rows * itemHeight + (rows - 1) * spacing;
        int a = ((totalHeight / 2) - (bounds / 2));
        scene.setClip(0 - width / 2, a, width, bounds);
        updateCursor();
        updateBackgroundClip();
    }

    private void renderItem(int index) {
        // Paints into the row's cached image, in order: background frame, then a still icon, then
        // the label.
        Graphics g = ((Image)imageCache.elementAt(index)).getGraphics();
        LabelSprite itemText = (LabelSprite)itemLabels.elementAt(index);
        Sprite imgSprite = (Sprite)itemIcons.elementAt(index);
        Drawable img = imgSprite.getModel();
        if (index == focusIndex && rowBackground.getFrames().length > 1) rowBackground.setFrame(1);
        else rowBackground.setFrame(0);
        rowBackground.paint(g, width / 2, itemHeight / 2);
        
        // Only the focused row in ITEM_FOCUS uses the live icon sprite and plays its animation.
        if (index == focusIndex && state == ITEM_FOCUS) {
            imgSprite.showStatic();
            img.play();
        }
        else {
            imgSprite.hide();
            img.stop();
            img.setFrame(0);
            // The icon's x is relative to the row centre, so half the width is added to get image
            // coordinates.
            img.paint(g, imgSprite.pos[0] + width / 2, rowBackground.getBounds()[3] / 2);
        }
        int labelX = width / 2;
        switch (alignment) {
            case 0: labelX = padding; break;
            case 1: labelX = width - padding; break;
            case 2: labelX = width / 2; break;
        }
        itemText.paint(g, labelX, itemHeight - labelOffset);
    }

    public void onKeyPressed(int keyCode) {
        // Keys are ignored while a row is grabbed, scrolling, or the menu is sliding.
        if (state != ITEM_FOCUS) return;
        int keyType = GameView.instance.getGameAction(keyCode);
        int dir = 0;
        switch (keyType) {
            case Canvas.UP:
                dir = -1;
                // falls through
            case Canvas.DOWN:
                if (dir == 0) dir = 1;
                // Scroll mode bit 0 chooses between an animated scroll and an instant focus move.
                if ((scrollMode & 1) == 0) moveFocus(dir);
                else startScroll(dir);
                break;
            case Canvas.FIRE:
            // Action code 15 is handled the same way as FIRE.
            case 15:
                scrollArrows.hide();
                sideArrows.hide();
                ((Sprite)itemIcons.elementAt(focusIndex)).hide();

                ((Sprite)itemViews.elementAt(focusIndex)).startBlinking(1);
                ((Sprite)itemViews.elementAt(focusIndex)).setTimer(24, (byte)0);
                ((Sprite)itemViews.elementAt(focusIndex)).listener = this;        
                // Once state is no longer ITEM_FOCUS, renderItem hides the live icon and paints a
                // still copy into the row image.
                state = ITEM_GRABBED;
                renderItem(focusIndex);
                break;
        }
    }

    /**
     * Wraps at both ends; for example, with 4 rows, UP from row 0 moves the focus to row 3.
     */
    private void moveFocus(int dir) {
        sideArrows.hide();
        int lastFocus = focusIndex;
        focusIndex += dir;
        if (focusIndex < 0) focusIndex = itemNames.size() - 1;
        else if (focusIndex >= itemNames.size()) focusIndex = 0;
        renderItem(lastFocus);
        finishFocus();
    }

    private void startScroll(int dir) {
        sideArrows.hide();
        scrollArrows.hide();
        canvas.flush();

        int lastFocus = focusIndex;
        // With focusIndex at -1 no row counts as focused, so the old row is painted plain, and the
        // new one is not painted as focused until finishFocus.
        focusIndex = -1;
        renderItem(lastFocus);
        focusIndex = lastFocus + dir;
        if (focusIndex < 0) focusIndex = itemNames.size() - 1;
        else if (focusIndex >= itemNames.size()) focusIndex = 0;
        
        Sprite s = (Sprite)itemViews.elementAt(focusIndex);

        // Only the newly focused row gets a constraint; isSpriteEnabled lays out the others around
        // it on each step.
        LayoutConstraint l = new AlignedLayout(s, 16);
        
        slideSpeed = 1;
        // The row moves against the key: after DOWN it rises into the old focus position.
        l.setConstraint(3, (0 - dir) * slideSpeed);
        
        l.setConstraint(10220222, 0);
        l.setConstraint(4, 9);
        if (dir < 0) {
            // UP moves the row down one pitch with the bound in constraint 0, and DOWN moves it
            // up; for example, a row at 60 with pitch 24 and DOWN aims for 36.
            scrollTarget = s.pos[1] + spacing + itemHeight;
            l.setConstraint(0, scrollTarget);
        }
        else {
            scrollTarget = s.pos[1] - spacing - itemHeight;
            l.setConstraint(1, scrollTarget);
        }
        s.setConstraintY(l);
        s.listener = this;
        
        state = ITEM_SLIDING;
    }
    
    /**
     * Updates only the first row whose type equals the tag; if no row matches, nothing changes.
     */
    public final void updateItemByTag(int userTag, Drawable img, String txt) {
        Enumeration mi = itemViews.elements();
        int idx = 0;
        while (mi.hasMoreElements()) {
            Sprite it = (Sprite)mi.nextElement();
            if (it.getType() == userTag) {
                updateItem(idx, img, txt);
                return;
            }
            idx++;
        }    
    }
    
    public final void updateItem(int index, Drawable imgData, String textData) {
        LabelSprite itemText = (LabelSprite)itemLabels.elementAt(index);
        itemText.setText(textData);    
        // A null image keeps the current icon, but the text is always replaced.
        if (imgData != null) {
            Sprite s = (Sprite)itemIcons.elementAt(index);
            s.setModel(imgData);
        }
        renderItem(index);
    }
    
    /**
     * Resets the rows and totals so the next addItem stacks from 0 again; the background, the
     * scene clip and the shared image cache are kept.
     */
    private void clearItems() {
        Enumeration mi = itemViews.elements();
        while (mi.hasMoreElements()) ((Sprite)mi.nextElement()).detach();
        itemNames.removeAllElements();
        itemIcons.removeAllElements();
        itemLabels.removeAllElements();
        itemViews.removeAllElements();

        sideArrows.hide();
        scrollArrows.hide();

        itemCount = 0;
        totalHeight = 0;    
    }
    
    public void reset() {
        clearItems();
        detach();
    } 
    
    public void release() {
        // Removed from the screen like every other released group, so menus do not pile up there.
        detach();
        clearItems();
        // Clears the static cache for every instance; the next constructor creates a new Vector.
        imageCache = null;
    }
    
    private int itemOffsetX;

    public boolean paintAt(int offsetX, int offsetY, Graphics gc) {
        // The menu is painted first, as its background would otherwise cover the extra row.
        boolean painted = super.paintAt(offsetX, offsetY, gc);
        switch (state) {            
            default:
                // the first item with a negative top is drawn again one list height lower, clipped to the list
                Enumeration mi = itemViews.elements();
                while (mi.hasMoreElements()) {
                    Sprite s = (Sprite)mi.nextElement();
                    if (s.getTop() >= 0) continue;
                    System.arraycopy(GameView.clipRect, 0, clipBuffer, 0, 4);
                    int xywh[] = scene.getClip();
                    // Converts the scene clip to screen coordinates by adding the paint offsets
                    // and the scene's position.
                    gc.setClip(xywh[0] + offsetX + scene.pos[0],
                               xywh[1] + offsetY + scene.pos[1],
                               xywh[2], xywh[3]);
                
                    s.animateAndPaint(offsetX, offsetY + totalHeight, gc);

                    gc.setClip(clipBuffer[0],
                               clipBuffer[1],
                               clipBuffer[2],
                               clipBuffer[3]);
        
                    break;
                }
        }
        return painted;
    }
    
    /**
     * Returns the focused row's userData as stored in its short type.
     */
    public final int getSelectedId() {
        return ((Sprite)itemViews.elementAt(focusIndex)).getType();    
    }

    /**
     * Callers pass a row type, not a position in the list.
     */
    private final void notifyListener(int index) {
        listener.onSpriteAction(this, index);    
    }
    
    /**
     * Sets state to ITEM_FOCUS before renderItem, so the focused row gets its live, playing icon
     * back.
     */
    public final void finishFocus() {
        Sprite s = ((Sprite)itemViews.elementAt(focusIndex));
        s.startBlinking(0);
        scrollArrows.showStatic();
        scrollArrows.startBlinking(Indicator.BLINK_PERIOD);
        
        if (s.hasFlag(512)) {
            updateCursor();

            sideArrows.showStatic();
            sideArrows.startBlinking(Indicator.BLINK_PERIOD);
        }
        state = ITEM_FOCUS;
        renderItem(focusIndex);        
    }
        
    /**
     * Starting from 4, twelve steps reach maxAccel of 16, where the speed stays.
     */
    private final void accelerate() {
        accel++;
        if (accel > maxAccel) accel = maxAccel;
        applyAcceleration();
    }

    private final void decelerate() {
        accel--;
        if (accel < 4) accel = 4;
        applyAcceleration();
    }
    
    /**
     * Keeps the direction of the current speed; a speed of zero or less is treated as negative.
     */
    private final void applyAcceleration() {
        if (getLayout().getConstraint(3) > 0) getLayout().setConstraint(3, accel);
        else getLayout().setConstraint(3, 0 - accel);
    }
    
    /**
     * No upper limit is applied; slowing down never goes below 1.
     */
    private final void speedUpScroll(Sprite s) {
        slideSpeed++;
        applyScrollSpeed(s);
    }
    
    private final void slowDownScroll(Sprite s) {
        slideSpeed--;
        if (slideSpeed < 1) slideSpeed = 1;
        applyScrollSpeed(s);
    }
    
    private final void applyScrollSpeed(Sprite s) {
        // The sign of the speed is kept, so a row that lands exactly on scrollTarget goes on to
        // the bound and stops there instead of turning back toward where it came from.
        if (s.getConstraintY().getConstraint(3) > 0) s.getConstraintY().setConstraint(3, slideSpeed);
        else s.getConstraintY().setConstraint(3, 0 - slideSpeed);
    }

    public void onSpriteRemoved(Sprite s) {
    }
    public void onSpriteChanged(Sprite s, Drawable img) {
    }
    
    /**
     * Acts as the per-step hook and always returns true.
     */
    public boolean isSpriteEnabled(Sprite s) {
        switch (state) {
            case ITEM_SLIDING:
                // Moves every other row to follow the scrolling row, so the list stays continuous.
                layoutItems(s.pos[1]);
                // With pitch 24, the row speeds up while it is more than 12 pixels from its target
                // and slows down after that.
                if (Math.abs(s.pos[1] - scrollTarget) > (itemHeight + spacing) / 2) speedUpScroll(s);
                else slowDownScroll(s);
                break;
            case ITEM_TRANSITION:
                int position;
                switch (direction) {
                    case 1: case 3: position = pos[0]; break;
                    default: position = pos[1]; break;
                }
                // For example, with slideStart 200 and target 40, the menu speeds up while it is
                // more than 80 pixels from 40, then slows down.
                if (Math.abs(position - targetCoord) > Math.abs(slideStart - targetCoord) / 2) accelerate();
                else decelerate();            
                break;
            case 4: accelerate(); break;
        }
        return true;
    }
    
    public boolean isSpriteVisible(Sprite s) {
        return true;
    }
    
    /**
     * Returns false only after a slide-away has finished and been reported; every other case
     * returns true.
     */
    public boolean onSpriteStopped(Sprite s, int axis, int edgeMode) {
        switch (state) {
            case ITEM_SLIDING:
                LayoutConstraint l = s.getConstraintY();
                // The speed is already 0 here, so the bound is told by scrollTarget: startScroll put
                // it in constraint 0 for a row moving down and in constraint 1 for one moving up.
                if (l.getConstraint(0) == scrollTarget) s.pos[1] = l.getConstraint(0);
                else s.pos[1] = l.getConstraint(1);
                layoutItems(s.pos[1]);
                // Stops listening to the row so later callbacks from it no longer reach this menu.
                s.listener = null;
                finishFocus();
                break;
            case ITEM_TRANSITION:
                finishFocus();
                super.listener = null;
                break;
            case 4:
                ((AlignedLayout)s.getLayout()).stop();
                canvas.flush();
                notifyListener(pendingId);
                super.listener = null;
                return false;
        }
        return true;
    }

    /**
     * Event 0 on a row without flag 32768 reports it right away. A clickable row either runs
     * slideAway first, when wantsAction is set, or reports to the listener directly.
     */
    public void onSpriteAction(Sprite s, int eventType) {
        switch (eventType) {
            case 0:
                if (!s.hasFlag(32768)) {
                    // The row stops reporting to this menu before the pick is passed on, and focus
                    // comes back at once.
                    s.listener = null;
                    notifyListener(s.getType());
                    finishFocus();
                    break;
                }
                switch (wantsAction) {
                    // pendingId is kept until onSpriteStopped in state 4 reports it after the menu
                    // has left.
                    case 1: s.startBlinking(0); pendingId = s.getType(); slideAway(); break;
                    // State stays ITEM_GRABBED here, so key presses are ignored until finishFocus
                    // runs.
                    case 0: notifyListener(s.getType()); break;
                }
                s.listener = null;
                break;            
            case 6: finishFocus(); break;
        }
    }
    
    public boolean onSpritePointer(Sprite s, int kind, int x, int y) {
        return true;
    }

    /**
     * Takes the row width and height from the row background's bounds. Spacing starts at 0 and the
     * label is right-aligned by default.
     */
    public ListMenu(MenuListener listener, Drawable rowBg, Font2 textFonts) {
        initialized = true;
        this.listener = listener;
        rowBackground = rowBg;
        font = textFonts;
        width = rowBackground.getBounds()[2];
        itemHeight = rowBackground.getBounds()[3];
        margin = 2;

        scene = new ChildGroup();
        addChild(scene);
        
        itemNames = new Vector();
        itemIcons = new Vector();
        itemLabels = new Vector();
        itemViews = new Vector();
        if (imageCache == null) imageCache = new Vector();

        alignment = 1;
        selectedIndex = -1;
        labelOffset = -1;
        padding = 0;
        state = ITEM_FOCUS;
    
        // arrowIcons is read in the order 0 up, 1 left, 2 down, 3 right.
        leftArrow = new Sprite(canvas.arrowIcons[1]);
        rightArrow = new Sprite(canvas.arrowIcons[3]);
        upArrow = new Sprite(canvas.arrowIcons[0]);
        downArrow = new Sprite(canvas.arrowIcons[2]);
        
        scrollArrows = new ChildGroup();
        scrollArrows.addChild(upArrow);
        scrollArrows.addChild(downArrow);
        addChild(scrollArrows);

        scrollArrows.startBlinking(Indicator.BLINK_PERIOD);

        sideArrows = new ChildGroup();
        sideArrows.addChild(leftArrow);
        sideArrows.addChild(rightArrow);
        addChild(sideArrows);
        sideArrows.hide();
       
        // Comes last because the text style needs the width and alignment set above.
        updateTextStyle();
    }

}
