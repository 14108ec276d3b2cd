import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Sound and screen engine. Its audio output is a device, and here a plain stand-in: sounds are
 * loaded and played by recording which one plays and whether it loops, with no audio made.
 */
public class Engine {
  private final Vector sounds = new Vector ( );
  public int volume;
  public int playing = -1;
  public boolean looping;

  public void init ( ) {
    sounds.removeAllElements ( );
    playing = -1;
  }

  public void setFullScreen (Canvas canvas, boolean on) {
    canvas.setFullScreenMode (on);
  }

  public void setVolume (int volume) {
    this.volume = volume;
  }

  /**
   * Keeps the sound data and returns its id.
   */
  public int loadSound (byte [ ] data, int format) {
    sounds.addElement (data);
    return sounds.size ( ) - 1;
  }

  /**
   * Plays a loaded sound, looping with mode 0 and once with mode 1.
   */
  public void playTone (int id, int mode) {
    if (id < 0 || id >= sounds.size ( )) return;
    playing = id;
    looping = mode == 0;
  }

  /**
   * Stops the sound that plays.
   */
  public void clearSounds ( ) {
    playing = -1;
  }
}
