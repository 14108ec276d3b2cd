import java.util.TimerTask;

/**
 * Frame timer tick: wakes the game loop waiting for its next frame.
 */
public class FrameTask extends TimerTask {
  private final GameView view;

  public FrameTask (GameView view) {
    this.view = view;
  }

  public void run ( ) {
    // notifyAll needs the view's monitor, or it throws.
    synchronized (view) {
      view.notifyAll ( );
    }
  }
}
