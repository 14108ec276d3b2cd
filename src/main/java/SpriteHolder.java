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
   * Creates the item of the given kind for grid cell (column, row).
   *
   * @param	kind	item kind.
   * @param	column	grid column.
   * @param	row	grid row.
   */
  Sprite createItem (int kind, int column, int row);

  /**
   * Tries adding new item to the holder.
   * 
   * @param	kind	item kind.
   * @param	item	source item.
   * @param	column	grid column.
   * @param	row	grid row.
   * 
   * @return	<code>true</code> if item added, <code>false</code> otherwise.
   */
  boolean tryAddItem (int kind, Sprite item, int column, int row);

  /**
   * Places custom item to the holder.
   * 
   * @param	kind	item kind.
   * @param	item	source item.
   * @param	column	grid column.
   * @param	row	grid row.
   */
  void placeItem (int kind, Sprite item, int column, int row);

  /**
   * Add a new entity to the holder.
   * 
   * @param	e	entity object.
   */
  void addEntity (Sprite e);
};
