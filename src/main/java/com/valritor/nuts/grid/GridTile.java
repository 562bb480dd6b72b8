package com.valritor.nuts.grid;

/**
 * Callback interface for tile operations
 *
 */
public interface GridTile {
	
	/**
	 * Tells whether given tile is walkable.
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @return true, if tile is marked walkable
	 */
	public boolean isWalkable(final int col, final int row);

	/**
	 * Tells whether tile is marked for bloking
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @return true, if tile is blocking
	 */
	public boolean isBlocking(final int col, final int row);

	
	/**
	 * Tells whether the given tile is this object's centre tile.
	 */
	public boolean isCenterTile(final int col, final int row);

	/**
	 * @return - Tile position that is marked as the center tile of this 
	 * tile based object
	 */
	public TilePosition getCenterTile();
	
	/**
	 * Tells whether given tile is marked to be part of the path
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @return true, if this tile is part of current path
	 */
	public boolean isPathNode(final int col, final int row);

	
}
