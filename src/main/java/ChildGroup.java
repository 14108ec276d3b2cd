/*
 * A sprite that owns an ordered, doubly linked list of child sprites and passes activation,
 * animation steps, painting and hit tests through that list. insertChild keeps the list sorted by
 * zOrder, and sortChildren restores that order after zOrder values change. Every change to the
 * list clears cachedLast, the memoised tail that getLastChild rebuilds on demand. paintAt narrows
 * the shared GameView.clipRect to the group's clip and fills the background. It then paints the
 * children, drops each one whose animateAndPaint returns false, and restores the parent clip.
 * Bounds come either from the fixed rectangle given to the sized constructor or from the union of
 * the children's bounds in updateBounds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sprite holding children in a doubly linked list. `linked` leads toward the tail and `previous` leads
 * back toward the head. Children paint head to tail, so later ones draw on top, and hits are
 * tested tail to head.
 */
public class ChildGroup extends Sprite implements GameCallback {
    public boolean dirty = false;
    /**
     * Memoised tail of the list; null means it must be rebuilt by getLastChild, so every method
     * that relinks children resets it.
     */
    private Sprite cachedLast;
    /**
     * Head of the list, or null when the group is empty.
     */
    private Sprite firstChild;
    public boolean suspended = false;
    public boolean root;
    // 804001 means the count never runs down
    public int paintsLeft = 804001;
    private int[] fillColor = null;
    /**
     * Set only by the sized constructor; when present it fixes the layout, so insertChild skips
     * updateBounds and updateContentPosition offsets from it.
     */
    private int[] baseBounds;
    /**
     * Union of the children's bounds, allocated on the first updateBounds call.
     */
    private int[] contentBounds;
    /**
     * Offsets relative to the paint origin passed to paintAt; null disables clipping and the
     * clipped background fill.
     */
    private int[] clip = null;
    private int[] pad = new int[4];
    private int[] savedClip;
    /**
     * Scratch array returned by computeClip, so its contents are overwritten on each clipped
     * paint.
     */
    private int[] tempBounds = new int[4];
    /**
     * Rectangle reported by getBounds, with x and y refreshed from pos on every call.
     */
    private int[] bounds = null;
    /**
     * Shared fallback returned when a group or region has no bounds yet.
     */
    public static final int[] ZERO_BOUNDS = new int[]{0, 0, 0, 0};
    private boolean layoutDirty = false;
    /**
     * Origin of the parent, taken as the paint offset minus pos; used to place the unclipped
     * background fill.
     */
    private int parentX;
    private int parentY;
    private int lastDeltaMs;
    private byte frameCount;

    public ChildGroup() {
    }

    /**
     * Builds a fixed-size group whose clip starts equal to its bounds, so children are clipped to
     * that rectangle. For x=0, y=0, w=240, h=320, the rectangle is {0,0,240,320}.
     */
    public ChildGroup(int x, int y, int w, int h) {
        super(new Drawable());
        baseBounds = new int[]{x, y, w, h};
        bounds = new int[]{x, y, w, h};
        clip = new int[]{x, y, w, h};
        setBounds(new int[]{x, y, w, h});
    }

    public void setBounds(int[] rect) {
        // The EMPTY model is replaced first, so the writes below land on this group's own Drawable
        // rather than on the shared EMPTY instance.
        if(getModel() == Drawable.EMPTY) {
            setModel(new Drawable());
        }

        getModel().setClip(rect);
        getModel().setBounds(rect);
    }

    public int[] getBounds() {
        // Only x and y are refreshed here; width and height keep the values set by the constructor
        // or updateBounds.
        updateContentPosition(pos[0], pos[1]);
        return bounds != null ? bounds : ZERO_BOUNDS;
    }

    // children are kept sorted by ascending order value
    public final void insertChild(Sprite c, int order) {
        cachedLast = null;
        c.zOrder = order;
        Sprite p;
        if(firstChild != null) {
            p = firstChild;

            while(true) {
                if(p == null) {
                    p = null;
                    break;
                }

                if(p.zOrder > order) {
                    c.linked = p;
                    c.previous = p.previous;
                    if(c.previous != null) {
                        c.previous.linked = c;
                    }

                    p.previous = c;
                    if(firstChild == p) {
                        firstChild = c;
                    }

                    p = null;
                    break;
                }

                if(p.linked == null) {
                    p.linked = c;
                    c.previous = p;
                    c.linked = null;
                    p = null;
                    break;
                }

                p = p.linked;
            }
        } else {
            firstChild = c;
            c.linked = null;
            c.previous = null;
        }

        // A group without fixed bounds regrows to the union of its children after each insert.
        if(baseBounds == null) {
            updateBounds();
        }

        // marks the sprite as a member of a group
        c.flags |= 2048;
    }

    /**
     * Uses the zOrder the sprite already carries.
     */
    public final void addChild(Sprite c) {
        insertChild(c, c.zOrder);
    }

    public void removeFrom(MenuListener owner) {
        super.removeFrom(owner);

        Sprite nextChild;
        // The next pointer is read first because removeChild clears tmp.linked. Each child is
        // detached from its own listener before it is unlinked.
        for(Sprite tmp = firstChild; tmp != null; tmp = nextChild) {
            nextChild = tmp.linked;
            tmp.removeFrom(tmp.listener);
            removeChild(tmp);
        }

    }

    /**
     * Splices c out by joining its neighbours. Membership in this group is not checked, so c must
     * belong to it or firstChild stays unchanged while other links are rewritten.
     */
    public final void removeChild(Sprite c) {
        if(c.previous != null) {
            c.previous.linked = c.linked;
        }

        if(c.linked != null) {
            c.linked.previous = c.previous;
        }

        if(firstChild == c) {
            firstChild = c.linked;
        }

        cachedLast = null;
        c.linked = null;
        c.previous = null;
        // Clears the membership bit that insertChild set (-2049 is every bit except 2048).
        c.flags &= -2049;
    }

    public void setFillColor(int[] col) {
        fillColor = col;
    }

    public int[] getFillColor() {
        return fillColor;
    }

    /**
     * A suspended group returns true without touching itself or its children. Otherwise only
     * children with both flag 256 and flag 1024 are activated, their results are ignored, and the
     * group's own result is returned.
     */
    public final boolean tryActivate(byte deltaMs) {
        if(suspended) {
            return true;
        } else {
            for(Sprite tmp = firstChild; tmp != null; tmp = tmp.linked) {
                if((tmp.flags & 256) > 0 && (tmp.flags & 1024) > 0) {
                    tmp.tryActivate(deltaMs);
                }
            }

            return super.tryActivate(deltaMs);
        }
    }

    /**
     * Records the step and advances only children with flag 1024 set, ahead of the group's own
     * step; a suspended group does nothing and reports true.
     */
    public final boolean advanceStep(byte deltaMs) {
        if(suspended) {
            return true;
        } else {
            lastDeltaMs = deltaMs;

            for(Sprite tmp = firstChild; tmp != null; tmp = tmp.linked) {
                if((tmp.flags & 1024) > 0) {
                    tmp.advanceStep(deltaMs);
                }
            }

            return super.advanceStep(deltaMs);
        }
    }

    /**
     * Only the links are cleared here: children keep flag 2048 and are not detached from their
     * listeners, unlike removeChild and removeFrom.
     */
    public void removeAllChildren() {
        Sprite tmp = firstChild;
        while(tmp != null) {
            Sprite child = tmp;
            tmp = tmp.linked;
            child.previous = null;
            child.linked = null;
        }

        firstChild = null;
        cachedLast = null;
    }

    // intersects rectangle a with b, storing the result in a
    private static void intersect(int[] a, int[] b) {
        byte clipX;
        if(a[0] > b[0]) {
            clipX = 0;
        } else {
            clipX = 1;
        }

        int ix = (clipX == 0 ? a : b)[0];
        byte clipY;
        if(a[1] > b[1]) {
            clipY = 0;
        } else {
            clipY = 1;
        }

        int iy = (clipY == 0 ? a : b)[1];
        int iw = a[0] + a[2] < b[0] + b[2] ? a[0] + a[2] - ix : b[0] + b[2] - ix;
        int ih = a[1] + a[3] < b[1] + b[3] ? a[1] + a[3] - iy : b[1] + b[3] - iy;
        // Negative origins are also clamped to 0, which pulls the result inside the screen's
        // top-left corner.
        a[0] = ix > 0 ? ix : 0;
        a[1] = iy > 0 ? iy : 0;
        a[2] = iw > 0 ? iw : 0;
        a[3] = ih > 0 ? ih : 0;
    }

    /**
     * When paintsLeft reaches 0 nothing is painted, but true is still returned. The clip is
     * narrowed to the enclosing GameView.clipRect and restored after the children, so nested
     * groups never paint outside their parent.
     */
    public boolean paintAt(int dx, int dy, Graphics g) {
        if(paintsLeft == 0) {
            return true;
        } else {
            if(paintsLeft != 804001) {
                --paintsLeft;
            }

            // dx already includes pos when called from paint, so this recovers the parent's
            // origin.
            parentX = dx - pos[0];
            parentY = dy - pos[1];
            int[] parentClip = GameView.clipRect;
            int[] newClip;
            if(clip != null) {
                if(savedClip == null) {
                    newClip = computeClip(dx, dy);
                } else {
                    newClip = new int[4];
                    System.arraycopy(savedClip, 0, newClip, 0, 4);
                    newClip[0] += dx;
                    newClip[1] += dy;
                }

                // The intersection is written into newClip, which may be tempBounds; children then
                // see the narrowed rectangle through GameView.clipRect.
                intersect(newClip, GameView.clipRect);
                GameView.clipRect = newClip;
                g.setClip(newClip[0], newClip[1], newClip[2], newClip[3]);
                savedClip = null;
                // In the clipped case the fill covers exactly the visible clip area.
                if(fillColor != null) {
                    g.setColor(fillColor[0], fillColor[1], fillColor[2]);
                    g.fillRect(newClip[0], newClip[1], newClip[2], newClip[3]);
                }
            }

            // Unclipped groups fill their own bounds instead; getBounds is relative to the parent,
            // hence the parentX/parentY shift.
            if(fillColor != null && bounds != null && clip == null) {
                int[] b = getBounds();
                g.setColor(fillColor[0], fillColor[1], fillColor[2]);
                g.fillRect(b[0] + parentX, b[1] + parentY, b[2], b[3]);
            }

            // The group's own model is drawn before the children, so children appear over it.
            if(model != Drawable.EMPTY) {
                super.paintAt(dx, dy, g);
            }

            Sprite tmp;
            Sprite nextChild;
            for(tmp = firstChild; tmp != null; tmp = nextChild) {
                // Saved before painting because removing a finished child clears its link.
                nextChild = tmp.linked;
                boolean alive = tmp.animateAndPaint(dx, dy, g);
                if(!alive) {
                    removeChild(tmp);
                }
            }

            // The clip saved before the children is restored, so siblings painted after this group
            // are not limited by its clip.
            if(clip != null) {
                GameView.clipRect = parentClip;
                g.setClip(parentClip[0], parentClip[1], parentClip[2], parentClip[3]);
            }

            return true;
        }
    }

    /**
     * Both arrays are allocated together on the first call. An empty list returns early and leaves
     * the previous values, or zeros on the first call.
     */
    public void updateBounds() {
        if(contentBounds == null) {
            contentBounds = new int[4];
            bounds = new int[4];
        }

        Sprite tmp = firstChild;
        if(tmp == null) {
            return;
        }

        System.arraycopy(tmp.getBounds(), 0, contentBounds, 0, 4);

        for(tmp = tmp.linked; tmp != null; tmp = tmp.linked) {
            // Grows the union one child at a time.
            contentBounds = GameView.unionRect(contentBounds, tmp.getBounds());
        }

        System.arraycopy(contentBounds, 0, bounds, 0, 4);
        // The model receives a fresh copy so that later changes to contentBounds do not alias it.
        setBounds(GameView.makeRect(contentBounds[0], contentBounds[1], contentBounds[2], contentBounds[3]));
        updateContentPosition(pos[0], pos[1]);
        if(userData != null) {
        }

    }

    /**
     * Coordinates are offsets from the paint origin, not screen positions.
     */
    public void setClip(int x, int y, int w, int h) {
        clip = new int[4];
        clip[0] = x;
        clip[1] = y;
        clip[2] = w;
        clip[3] = h;
    }

    public void setClip(int[] r) {
        // Keeps the caller's array itself, so later edits to it change the clip.
        clip = r;
    }

    public int[] getClip() {
        return clip;
    }

    /**
     * Turns bounds into a clip relative to pos; bounds must already exist. For bounds
     * {30,40,100,50} and pos {10,20}, the clip is {20,20,100,50}.
     */
    public void refreshClip() {
        clip = GameView.makeRect(bounds[0] - pos[0], bounds[1] - pos[1], bounds[2], bounds[3]);
    }

    private int[] computeClip(int dx, int dy) {
        if(clip == null) {
            return null;
        } else {
            tempBounds[0] = clip[0] + dx;
            tempBounds[1] = clip[1] + dy;
            tempBounds[2] = clip[2];
            tempBounds[3] = clip[3];
            return tempBounds;
        }
    }

    /**
     * Only the origin moves; the size stays as last computed.
     */
    private void updateContentPosition(int px, int py) {
        if(baseBounds != null) {
            bounds[0] = baseBounds[0] + px;
            bounds[1] = baseBounds[1] + py;
        } else if(contentBounds != null) {
            bounds[0] = contentBounds[0] + px;
            bounds[1] = contentBounds[1] + py;
        }

    }

    public Sprite getFirstChild() {
        return firstChild;
    }

    // insertion sort of the child list by order value
    public void sortChildren() {
        if(firstChild == null) {
            return;
        }

        cachedLast = null;
        Sprite tmp = firstChild.linked;

        while(tmp != null) {
            if(tmp.previous.zOrder > tmp.zOrder) {
                // Taken before relinking, because tmp.linked is reassigned below.
                Sprite nextChild = tmp.linked;

                Sprite p;
                for(p = tmp.previous; p != null && p.zOrder > tmp.zOrder; p = p.previous) {
                }

                tmp.previous.linked = tmp.linked;
                if(tmp.linked != null) {
                    tmp.linked.previous = tmp.previous;
                }

                if(p == null) {
                    tmp.previous = null;
                    tmp.linked = firstChild;
                    firstChild.previous = tmp;
                    firstChild = tmp;
                } else {
                    tmp.linked = p.linked;
                    tmp.previous = p;
                    p.linked = tmp;
                    // p lies strictly before tmp's old position, so p.linked is never null here.
                    tmp.linked.previous = tmp;
                }

                tmp = nextChild;
            } else {
                tmp = tmp.linked;
            }
        }

    }

    /**
     * An empty group leaves the cache null, so each call walks again.
     */
    public Sprite getLastChild() {
        if(cachedLast == null) {
            Sprite l = firstChild;

            while(l != null && l.linked != null) {
                l = l.linked;
            }

            cachedLast = l;
        }

        return cachedLast;
    }

    /**
     * Children get coordinates local to the group and are tried from the topmost down. The first
     * one that returns true ends the search; otherwise the group itself is tested with the
     * original coordinates.
     */
    public boolean notifyCollision(int kind, int px, int py) {
        int sx = px - pos[0];
        int sy = py - pos[1];
        Sprite tmp = getLastChild();

        while(tmp != null) {
            boolean result = tmp.notifyCollision(kind, sx, sy);
            if(result) {
                return true;
            }

            tmp = tmp.previous;
        }

        return super.notifyCollision(kind, px, py);
    }

    /**
     * Depth-first: nested groups re-initialise their children before their own model is
     * initialised.
     */
    public void refreshChildBounds() {
        for(Sprite l = firstChild; l != null; l = l.linked) {
            if(l instanceof ChildGroup) {
                ((ChildGroup)l).refreshChildBounds();
            }

            l.getModel().init();
        }

    }

    /**
     * GameCallback entry: it advances one step using the view's current tick, then paints offset
     * by the group's position. frameCount is a byte and wraps.
     */
    public boolean paint(Graphics g, int dx, int dy) {
        ++frameCount;
        advanceStep(GameView.instance.tick);
        return paintAt(dx + pos[0], dy + pos[1], g);
    }

    /**
     * Key hooks for groups that take keys, such as menus and game screens, which override them. A
     * plain group has no use for keys and lets them pass.
     */
    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }
}
