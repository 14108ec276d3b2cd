/**
 * Receives the events of the sprites it listens to.
 */
public interface MenuListener {
  /**
   * The sprite was removed and is now dead.
   */
  void onSpriteRemoved (Sprite s);

  /**
   * The sprite's model was replaced.
   */
  void onSpriteChanged (Sprite s, Drawable model);

  /**
   * Asked on every step; false detaches the sprite.
   */
  boolean isSpriteEnabled (Sprite s);

  /**
   * Asked after every step; false detaches the sprite.
   */
  boolean isSpriteVisible (Sprite s);

  /**
   * A layout constraint of the sprite stopped it on the given axis, with the constraint's edge mode.
   */
  boolean onSpriteStopped (Sprite s, int axis, int edgeMode);

  /**
   * The sprite's timer ran out with the given event type.
   */
  void onSpriteAction (Sprite s, int eventType);

  /**
   * A pointer event of the given kind hit the sprite.
   */
  boolean onSpritePointer (Sprite s, int kind, int x, int y);
}
