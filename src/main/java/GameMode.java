/**
 * Abstract game screen: a ChildGroup that subclasses complete with their lifecycle, pause and
 * scoring hooks. The sized constructor always places the group at 0,0 and uses only w and h.
 */
public abstract class GameMode extends ChildGroup {
    public GameMode() {
        super();
    }

    public GameMode(int x, int y, int w, int h) {
        super(0, 0, w, h);
    }

    public abstract void start() throws Exception;

    public abstract void onUpdate() throws Exception;

    public abstract void endLevel();

    public abstract void setPaused(boolean paused);

    public abstract boolean isActive();

    public abstract int getScore();

    public abstract void startNew();

    public abstract void onPause();

    public abstract boolean isDone();

    public abstract boolean canLeave();

    public abstract void onLayout();

    public abstract void resumeMusic();
}
