package com.valritor.nuts.grid;

/**
 * Holds data of single tile (grid node) in a grid map
 *
 */
public class TilePosition {
	
	/**
	 * Mutable. Equality is by reference unless equals is overridden, which matters for
	 * GridPath.indexOf.
	 */
	public int col;
	public int row;
	
	public TilePosition(int col, int row) {
		this.col = col;
		this.row = row;
	}
}
