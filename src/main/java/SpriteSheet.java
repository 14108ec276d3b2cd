import javax.microedition.lcdui.Image;

/**
 * Image that frames are cut from, loaded through GameView.loadImage.
 */
public class SpriteSheet {
  public Image image;
  private final String name;

  /**
   * Exceptions from GameView.loadImage pass straight out. The name is kept so release can evict
   * the same cache entry.
   */
  public SpriteSheet (String name) throws Exception {
    this.name = name;
    image = GameView.loadImage (name);
  }

  /**
   * Drops the image, also from the image cache.
   */
  public void release ( ) {
    image = null;
    GameView.evict (name);
  }
}
