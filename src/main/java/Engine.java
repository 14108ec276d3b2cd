import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Sound and screen engine. Its audio output is a device, and here a plain stand-in: sounds are
 * loaded and kept, and playing, stopping or setting the volume makes no sound.
 */
public class Engine {
  private final Vector sounds = new Vector ( );

  public void init ( ) {
    // Ids restart from 0, and ids given out before no longer refer to the same data.
    sounds.removeAllElements ( );
  }

  public void setFullScreen (Canvas canvas, boolean on) {
    canvas.setFullScreenMode (on);
  }

  public void setVolume (int volume) {
  }

  /**
   * Keeps the sound data and returns its id.
   */
  public int loadSound (byte [ ] data, int format) {
    sounds.addElement (data);
    // The id is the sound's index in load order.
    return sounds.size ( ) - 1;
  }

  /**
   * Plays a loaded sound, looping with mode 0 and once with mode 1 (no sound here).
   */
  public void playTone (int id, int mode) {
  }

  /**
   * Stops the sound that plays.
   */
  public void clearSounds ( ) {
  }
}
