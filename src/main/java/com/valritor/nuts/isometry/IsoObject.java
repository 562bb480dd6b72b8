package com.valritor.nuts.isometry;

import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;

public class IsoObject implements GridTile {

	private IsoSpace space;
	
	public Node node2d;
	
	// Actual placing of this object in 3D space
	protected float isoX = Float.NEGATIVE_INFINITY, isoY = Float.NEGATIVE_INFINITY;
	protected float width, height; 
	protected int widthTiles, heightTiles;
	protected int col = Integer.MIN_VALUE, row = Integer.MIN_VALUE;
	
	private boolean hasManagedDepth;
	protected int orderInIsoSpace = -1;
	
	protected boolean markedForRemoval;
	
	public boolean isSorted = false;
	
	// Attach point in node for positioning in 3D space
	protected float nodeAttachX = 0.5f, nodeAttachY = 0.5f;
	

	public final int getOrderInIsoSpace() {
		return orderInIsoSpace;
	}

	public final boolean hasManagedDepth() {
		return hasManagedDepth;
	}
	
	public boolean isMarkedForRemoval() {
		return markedForRemoval;
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param isoSpace - IsoSpace where this isometric object is placed 
	 */
	public IsoObject(IsoSpace isoSpace) {
		this(isoSpace, null, true);
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param isoSpace - IsoSpace where this isometric object is placed
	 * @param node2d - Node holding image data for this isometric object
	 */
	public IsoObject(IsoSpace isoSpace, Node node2d) {
		this(isoSpace, node2d, true);
	}

	/**
	 * Constructor
	 * 
	 * @param isoSpace - IsoSpace where this isometric object is placed
	 * @param node2d - Node holding image data for this isometric object
	 * @param hasManagedDepth - if false you have to set Z order manually 
	 */
	public IsoObject(IsoSpace isoSpace, Node node2d, boolean hasManagedDepth) {
		
		this.space = isoSpace;
		this.node2d = node2d;
	
		setManagedDepth(hasManagedDepth);
	}

	
	public IsoObject(IsoSpace isoSpace, boolean hasManagedDepth) {
		this(isoSpace, null, hasManagedDepth);
	}
	
	
	/**
	 *  Add this object into IsoSpace ... removes automatically if flag parameter 
	 *  is false
	 */
	public void setManagedDepth(boolean hasManagedDepth) {
		
		// The flag is stored before placeObject runs, because adjustProjection and sorting read
		// it.
		this.hasManagedDepth = hasManagedDepth;
		
		if (hasManagedDepth) {
			space.placeObject(this);
			// The order is the object's index at placement time and goes stale after later
			// re-sorts.
			orderInIsoSpace = space.getObjectOrder(this);
		} else {
			space.removeObject(this);
			orderInIsoSpace = -1;
		}
	}
	
	
	/**
	 * Set position for this object in IsoSpace grid
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 */
	public void setGridPosition(int col, int row) {
		
		if (this.col == col && this.row == row) {
			return;
		}

		this.col = col;
		this.row = row;
		
		// Grid position is snapped to tile corners: isoX = col × gridStep.
		isoX = space.getGridStep() * col;
		isoY = space.getGridStep() * row;

		adjustProjection();
	}
	
	
	/**
	 * Set position for this object in IsoSpace scene space
	 * 
	 * @param isoX - IsoSpace scene X position
	 * @param isoY - IsoSpace scene Y position
	 */
	public void setPosition(float isoX, float isoY) {
		
		if (this.isoX == isoX && this.isoY == isoY) {
			return;
		}
		this.isoX = isoX;
		this.isoY = isoY;

		// Column and row come from floor division, so a negative iso position maps to a negative
		// tile.
		col = space.getTileColFromIso(isoX);
		row = space.getTileRowFromIso(isoY);
		
		adjustProjection();
	}
	

	/**
	 * Set node in scene at correct 3d position and depth
	 */
	private void adjustProjection() {

		setNode2DPosition();

		if (hasManagedDepth) {
			space.placeObject(this);
		}
	}
	
	
	/**
	 * @return - IsoSpace scene X position
	 */
	public float getIsoX() {
		return isoX;
	}
	
	
	/**
	 * @return - IsoSpace scene Y position
	 */
	public float getIsoY() {
		return isoY;
	}
	
	
	/**
	 * @return - Column index of object in IsoSpace grid
	 */
	public int getFirstCol() {
		return col;
	}

	
	/**
	 *@return - Row index of object in IsoSpace grid
	 */
	public int getFirstRow() {
		return row;
	}

	/**
	 * @return - Highest column index (if object is larger than one tile on iso grid)
	 */
	public int getLastCol() {
		return col + widthTiles - 1;
	}
	
	
	/**
	 * @return - Highest row index (if object is higher than one tile on iso grid)
	 */
	public int getLastRow() {
		return row + heightTiles - 1;
	}

	/**
	 * Set attach point for placing on 3d position
	 * 
	 * @param x - Horizontal attach point
	 * @param y - Vertical attach point
	 */
	public void setNodeAttachPoint(float x, float y) {
			
		nodeAttachX = x;
		nodeAttachY = y;
		
		setNode2DPosition();
	}

	

	/**
	 * Sets the position of current node in scene space.
	 */
	private void setNode2DPosition() {

		if (node2d == null) {
			return;
		}
		
		// The node's anchor is at its attach fraction inside the object's iso footprint. With the
		// default 0.5, that is the footprint centre.
		float offsetX = getLeft() + width * nodeAttachX;
		float offsetY = getTop() + height * nodeAttachY;
		
		node2d.setPosition(space.getSceneX(offsetX, offsetY), 
			space.getSceneY(offsetX, offsetY));
	}


	public void setSize(float width, float height) {
		
		this.width = width;
		this.height = height;

		setNode2DPosition();
		
		// Tile counts are rounded, so 1.4 steps wide counts as 1 tile and 1.5 steps counts as 2.
		widthTiles = Math.round(width / space.getGridStep());
		heightTiles = Math.round(height / space.getGridStep());
		
		if (hasManagedDepth) {
			space.placeObject(this);
		}
	}
	
	
	/**
	 * @param tilesX - Width of object in grid tiles
	 * @param tilesY - Height of object in grid tiles
	 */
	public void setSizeTiles(int tilesX, int tilesY) {
		
		// setSize already places the object with its rounded counts. The exact counts are assigned
		// afterwards, and the space is not re-sorted with them.
		setSize(tilesX * space.getGridStep(), tilesY * space.getGridStep());
		widthTiles = tilesX;
		heightTiles = tilesY;
	}
	
	
	public float getWidth() {
		return width;
	}
	
	
	public float getHeight() {
		return height;
	}
	
	
	public int getWidthTiles() {
		return widthTiles;
	}
	
	public int getHeightTiles() {
		return heightTiles;
	}
	
	
	public float getLeft() {
		return isoX;
	}
	
	
	public float getRight() {
		return isoX + width;
	}
	
	
	public float getTop() {
		return isoY;
	}
	
	
	public float getBottom() {
		return isoY + height;
	}

	
	/**
	 * Set Z order for this isometric object. Can be called if isometric object does 
	 * not have managed depth.
	 * 
	 * @param zOrder - Z order
	 */
	public void setZOrder(int zOrder) {
		
		if (node2d != null) {
			node2d.setZOrder(zOrder);
		}
	}

	
	/**
	 * Test whether point is inside this node
	 * 
	 * @param sceneX X position
	 * @param sceneY Y position
	 * @return true if node contains given point from each layer
	 */
	public boolean containsPoint(final float sceneX, final float sceneY) {
		return containsPoint(sceneX, sceneY, 0);
	}
	
	
	/**
	 * Test whether point inside some range is inside this node
	 * 
	 * @param sceneX X position
	 * @param sceneY Y position
	 * @param pointRange - Radius of 'point area'
	 * @return true if node contains given point from each layer
	 */
	public boolean containsPoint(final float sceneX, final float sceneY, 
			final float pointRange) {

		if (node2d == null) {
			return false;
		}

		return node2d.containsPoint(sceneX, sceneY, pointRange);
	}


	/**
	 * Calculates the distance from given scene position to the drawn center of 
	 * given node.
	 * 
	 * @param sceneX Scene X position
	 * @param sceneY Scene Y position
	 * @return The distance from center of the node to the given point
	 */
	public float distanceToCenter(final float sceneX, final float sceneY) {
		
		if (node2d == null) {
			return Float.MAX_VALUE;
		}
		
		return Utilities.distanceBetween(node2d.getSceneCenterX(), 
				node2d.getSceneCenterY(), sceneX, sceneY);
	}

	
	/**
	 * Tells if point is under the boundaries of this rect
	 * 
	 * @param x X position
	 * @param y Y position
	 * @return true if point is in this rect
	 */
	public boolean containsIsoPoint(final float x, final float y) {
		return containsIsoPoint(x, y, 0);
	}
	
	
	/**
	 * @param x X position
	 * @param y Y position
	 * @param margin Margin added to surroundings of this rect
	 * @return true if point is in this rect
	 */
	public boolean containsIsoPoint(final float x, final float y, final float margin) {

		float left = getLeft() - margin, right = left + width;
		float top = getTop() - margin, bottom = top + height;
		
		// The box runs from left-margin to right+margin (and likewise vertically), because right
		// and bottom were already shifted by the margin once.
		return (x >= left && x <= right + (margin * 2) 
			 && y >= top && y <= bottom + (margin * 2));
	}

	
	/**
	 * Tell whether given tile position coincides with this tile based object 
	 * (i.e. if true, this tile based object lies on top of given tile position).
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @return true, if this tile based object is at given tile position
	 */
	public boolean containsTilePosition(final int col, final int row) {

		// Span covers widthTiles × heightTiles tiles starting at (col, row). With zero tiles in
		// either direction, it never matches.
		if (col >= this.col && col <= this.col + widthTiles - 1) {
			if (row >= this.row && row <= this.row + heightTiles - 1) {
				return true;
			}
		}
		
		return false;
	}

	public void setRemovalFlag(boolean flag) {
		
		markedForRemoval = flag;
		
		if (node2d == null) {
			return;
		}
		
		if (markedForRemoval) {
			// Objects marked for removal are drawn faded: opacity 64 of 255.
			node2d.setOpacity(64);
		} else {
			node2d.setOpacity(255);
		}
	}


	@Override
	public TilePosition getCenterTile() {
		return null;
	}


	/**
	 * Default object: every tile it is asked about blocks, none is walkable or part of a path, and
	 * it has no centre tile.
	 */
	@Override
	public boolean isBlocking(int col, int row) {
		return true;
	}


	@Override
	public boolean isCenterTile(int col, int row) {
		return false;
	}


	@Override
	public boolean isPathNode(int col, int row) {
		return false;
	}


	@Override
	public boolean isWalkable(int col, int row) {
		return false;
	}
}
