import javax.microedition.lcdui.Canvas;

/**
 * Carousel over a grid of cols by rows items that a SpriteHolder builds on demand: the item of the
 * current cell is shown at (x, y) of the view, which the holder gets as an entity. A key replaces
 * it with a neighbouring item sliding in from outside the holder's bounds, as if the strip of items
 * were pushed by the key: left brings the next column in from the right and right the previous one
 * from the left (up and down do the same with rows), wrapping at the ends. Only one item is kept,
 * because the holder's items may share their drawables. Fire or action 15 offers the item to the
 * holder's tryAddItem, and once it is taken the carousel ignores keys. Two arrows blink at the
 * left and right edges of the holder's bounds while the carousel takes keys.
 */
public class Indicator implements MenuListener {
    /**
     * Blink period of the arrows, in paints.
     */
    public static final int BLINK_PERIOD = 8;

    /**
     * Byte copy for startBlinking, which takes a byte.
     */
    public static final byte BLINK_PERIOD_BYTE = (byte) BLINK_PERIOD;

    private static final int INACTIVE = 0;
    private static final int MOVING = 1;
    private static final int IDLE = 2;
    private static final int SELECTED = 3;

    private final int kind;
    private final SpriteHolder holder;
    private final int cols;
    private final int rows;
    private int col;
    private int row;
    private final int x;
    private final int y;
    private final ChildGroup view = new ChildGroup();
    private Sprite current;
    private final Sprite leftArrow;
    private final Sprite rightArrow;
    /**
     * The arrows are centred in bands of arrowBand pixels at the left and right edges of the
     * holder's bounds, arrowInset pixels in from the edges, at height arrowY.
     */
    private int arrowInset = 0;
    private int arrowBand = 16;
    private int arrowY;
    private int state;

    /**
     * Builds the item of cell (col, row) at (x, y) and gives the view to the holder.
     */
    public Indicator(int kind, SpriteHolder holder, int cols, int rows, int col, int row, int x, int y) {
        this.kind = kind;
        this.holder = holder;
        this.cols = cols;
        this.rows = rows;
        this.col = col;
        this.row = row;
        this.x = x;
        this.y = y;
        // GameView.instance must be a MenuGameCanvas.
        Drawable[] icons = ((MenuGameCanvas) GameView.instance).arrowIcons;
        leftArrow = new Sprite(icons[1]);
        rightArrow = new Sprite(icons[3]);
        view.addChild(leftArrow);
        view.addChild(rightArrow);
        arrowY = y;
        placeArrows();
        holder.addEntity(view);
        current = holder.createItem(kind, col, row);
        current.pos[0] = x;
        current.pos[1] = y;
        // Items go before the arrows, so the arrows are painted over them.
        view.insertChild(current, 0);
        // The first item is handed to the holder only after keys are taken.
        activate();
        holder.placeItem(kind, current, col, row);
    }

    public ChildGroup getView() {
        return view;
    }

    public void setArrowInset(int inset) {
        arrowInset = inset;
        placeArrows();
    }

    public void setArrowY(int arrowsY) {
        arrowY = arrowsY;
        placeArrows();
    }

    public void setArrowBand(int band) {
        arrowBand = band;
        placeArrows();
    }

    private void placeArrows() {
        int[] b = holder.getBounds();
        leftArrow.pos[0] = b[0] + arrowInset + arrowBand / 2;
        rightArrow.pos[0] = b[0] + b[2] - arrowInset - arrowBand / 2;
        leftArrow.pos[1] = arrowY;
        rightArrow.pos[1] = arrowY;
    }

    /**
     * 2 when the item has settled and keys are taken; 1 while an item slides in, 3 once an item
     * was taken and 0 after reset.
     */
    public int getState() {
        return state;
    }

    public Sprite getCurrent() {
        return current;
    }

    /**
     * Takes keys again and shows the arrows.
     */
    public void activate() {
        state = IDLE;
        leftArrow.startBlinking(BLINK_PERIOD_BYTE);
        rightArrow.startBlinking(BLINK_PERIOD_BYTE);
    }

    /**
     * Stops taking keys and hides the arrows; the current item stays shown.
     */
    public void reset() {
        state = INACTIVE;
        leftArrow.hide();
        rightArrow.hide();
    }

    /**
     * Removes the view, with the item and the arrows, from the holder.
     */
    public void release() {
        view.detach();
    }

    public void onKeyPressed(int keyCode) {
        // Keys are ignored while an item slides, after one was taken, and after reset.
        if (state != IDLE) {
            return;
        }

        switch (GameView.instance.getGameAction(keyCode)) {
            // Left pushes the strip left, so the next column comes in.
            case Canvas.LEFT:
                move(1, 0);
                break;
            case Canvas.RIGHT:
                move(-1, 0);
                break;
            case Canvas.UP:
                move(0, 1);
                break;
            case Canvas.DOWN:
                move(0, -1);
                break;
            case Canvas.FIRE:
            case 15:
                if (holder.tryAddItem(kind, current, col, row)) {
                    state = SELECTED;
                    leftArrow.hide();
                    rightArrow.hide();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the item by the one dc columns or dr rows on, which slides in from the side the
     * strip is pushed from, an eighth of the holder's width or height per step.
     */
    private void move(int dc, int dr) {
        // Adding cols keeps the sum non-negative, since % keeps the sign. col 0, dc -1, cols 4
        // gives 3.
        int c = (col + dc + cols) % cols;
        int r = (row + dr + rows) % rows;

        // A grid one cell wide on that axis has nothing to move to.
        if (c == col && r == row) {
            return;
        }

        col = c;
        row = r;
        // The old item leaves before the new one is built, so only one exists at a time.
        current.detach();
        current = holder.createItem(kind, col, row);
        int[] b = holder.getBounds();
        int axis = dc != 0 ? 15 : 16;
        int dir = dc != 0 ? dc : dr;
        int span = dc != 0 ? b[2] : b[3];
        // With holder width 120 and the left key, the item starts at x + 120 and slides 15 per
        // step, reaching x in 8 steps. Only one of dc and dr is nonzero.
        current.pos[0] = x + dc * span;
        current.pos[1] = y + dr * span;
        view.insertChild(current, 0);
        // Lets onSpriteStopped hear that the slide ended.
        current.listener = this;
        AlignedLayout slide = new AlignedLayout(current, axis);
        // No repeats, so edge mode 9 stops the item at its place and reports it.
        slide.setConstraint(10220222, 0);
        slide.setConstraint(4, 9);
        // Integer division: with span 100 the speed is 12, and the last step is clamped at the
        // place.
        slide.setConstraint(3, 0 - dir * span / 8);
        // The start is already one bound; the place (x, y) becomes the other one.
        slide.setConstraint(dir > 0 ? 1 : 0, axis == 15 ? x : y);
        // Set before the layout runs, so the stop notice finds MOVING.
        state = MOVING;
        current.setLayout(slide);
    }

    /**
     * The sliding item reached its place: it settles there and the holder is told.
     */
    public boolean onSpriteStopped(Sprite s, int axis, int edgeMode) {
        // Notices from an item already replaced, or outside a slide, are ignored.
        if (s != current || state != MOVING) {
            return true;
        }

        s.listener = null;

        if (axis == 16) {
            // The layout is dropped, so the item stays where it settled.
            s.setConstraintY(null);
        } else {
            s.setConstraintX(null);
        }

        state = IDLE;
        holder.placeItem(kind, s, col, row);
        return true;
    }

    public void onSpriteRemoved(Sprite s) {
    }

    public void onSpriteChanged(Sprite s, Drawable model) {
    }

    public boolean isSpriteEnabled(Sprite s) {
        return true;
    }

    public boolean isSpriteVisible(Sprite s) {
        return true;
    }

    public void onSpriteAction(Sprite s, int eventType) {
    }

    public boolean onSpritePointer(Sprite s, int kind, int x, int y) {
        return false;
    }
}
