import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: hands itself to GameView, sets the soft key codes, then shows and starts the game.
 */
public class SnakeMIDlet extends MIDlet {
  private GameScreen game;

  protected void startApp ( ) {
    // After a pause the running game is only shown again.
    if (game == null) {
      // This block runs only on the first start, so the keys are set and the game is built just
      // once.
      GameView.setMidlet (this);
      // The left soft key and * give game action 15 (cancel, no), the right soft key and # give
      // 17 (done, yes, pause).
      GameView.platform_key_a = -6;
      GameView.platform_key_b = Canvas.KEY_STAR;
      GameView.platform_key_c = -7;
      GameView.platform_key_d = Canvas.KEY_POUND;
      game = new GameScreen ( );
      Display.getDisplay (this).setCurrent (game);
      game.start ( );
    } else {
      Display.getDisplay (this).setCurrent (game);
    }
  }

  /**
   * Nothing is done on pause; the next startApp shows the same game again.
   */
  protected void pauseApp ( ) {
  }

  protected void destroyApp (boolean unconditional) {
    game.stopGame ( );
  }
}
