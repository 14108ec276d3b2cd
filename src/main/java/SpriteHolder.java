/**
 * Common interface for holders of plain lists of items.
 */
public interface SpriteHolder {
  /**
   * Gets drawing bounds.
   *
   * @return	bounds set as tuple (left, top, width, height).
   */
  int [ ] getBounds ( );

  /**
   * Releases all the resources used by this object.
   */
  void release ( );

  /**
   * Creates item with specified ID and world coordinates.
   *
   * @param	id	item ID.
   * @param	dx	world x coordinate.
   * @param	dy	world y coordinate.
   */
  Sprite createItem (int id, int dx, int dy);

  /**
   * Tries adding new item to the holder.
   * 
   * @param	id	item ID.
   * @param	item	source item.
   * @param	wx	world x coordinate.
   * @param	wy	world y coordinate.
   * 
   * @return	<code>true</code> if item added, <code>false</code> otherwise.
   */
  boolean tryAddItem (int id, Sprite item, int wx, int wy);

  /**
   * Places custom item to the holder.
   * 
   * @param	id	item ID.
   * @param	item	source item.
   * @param	wx	world x coordinate.
   * @param	wy	world y coordinate.
   */
  void placeItem (int id, Sprite item, int wx, int wy);

  /**
   * Add a new entity to the holder.
   * 
   * @param	e	entity object.
   */
  void addEntity (Sprite e);
};
