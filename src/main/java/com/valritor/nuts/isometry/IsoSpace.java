package com.valritor.nuts.isometry;

import com.valritor.nuts.Node;
import com.valritor.nuts.grid.GridMap;
import com.valritor.nuts.grid.GridTile;

import java.util.Vector;

/**
 * Abstraction of isometric projection
 *
 */
public class IsoSpace {
	
	// --- Public Properties ---
	public float xOrigin, yOrigin;
	
	
	// --- Private Properties ---
	private GridMap map;
	
	/**
	 * The default angle is about atan(0.5), the common 2:1 isometric slope. Its cosine and sine
	 * are precomputed to match.
	 */
	private float isoAngle		= 0.46365f;
	private float cosIso		= (float) Math.cos(isoAngle);
	private float sinIso		= (float) Math.sin(isoAngle);

	/**
	 * The default step is about sqrt(500), the length of a 20×10 scene vector along the default
	 * angle.
	 */
	private float gridStep 		= 22.36f;
	
	private Vector<IsoObject> objects = new Vector<IsoObject>();
	
	private int batchCount = 0;
	private boolean deferDepthSort = false;

	private Vector<Node> isoNodeParents = new Vector<Node>();
	
	private int minCol = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE;
	private int minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE;
	
	private Vector<IsoObject> sortedObjects = new Vector<IsoObject>();

	
	/**
	 * @param gridStep - Scene distance between grid tiles 
	 */
	public void setGridStep(float gridStep) {
		this.gridStep = gridStep;
	}
	
	
	/**
	 * @return - Scene distance between grid tiles 
	 */
	public float getGridStep() {
		return gridStep;
	}
	
	
	/**
	 * Set the projection angle towards the 'right'.
	 * 
	 * @param angle - Isometric projection angle
	 */
	public void setIsoAngle(float angle) {

		isoAngle = angle;
		
		cosIso = (float) Math.cos(isoAngle);
		sinIso = (float) Math.sin(isoAngle);
	}

	
	/**
	 * @param isoX - X coordinate in isometric space
	 * @param isoY - Y coordinate in isometric space
	 * @param isoZ - Z coordinate in isometric space (not implemented yet)
	 * 
	 * @return - X scene coordinate from given 3D position
	 */
	public float getSceneX(float isoX, float isoY, float isoZ) {
		return xOrigin + (isoX - isoY) * cosIso;
	}

	
	/**
	 * @param isoX - X coordinate in isometric space
	 * @param isoY - Y coordinate in isometric space
	 * 
	 * @return - X scene coordinate from given 3D position
	 */
	public float getSceneX(float isoX, float isoY) {
		return getSceneX(isoX, isoY, 0);
	}
	

	/**
	 * @param isoX - X coordinate in isometric space
	 * @param isoY - Y coordinate in isometric space
	 * @param isoZ - Z coordinate in isometric space
	 * 
	 * @return - Y scene coordinate from given 3D position
	 */
	public float getSceneY(float isoX, float isoY, float isoZ) {
		return yOrigin - isoZ + (isoX + isoY) * sinIso;
	}

	
	/**
	 * @param isoX - X coordinate in isometric space
	 * @param isoY - Y coordinate in isometric space
	 * 
	 * @return - Y scene coordinate from given 3D position
	 */
	public float getSceneY(float isoX, float isoY) {
		return getSceneY(isoX, isoY, 0);
	}
	
	
	/**
	 * @param sceneX - X scene coordinate
	 * @param sceneY - Y scene coordinate
	 * 
	 * @return - IsoX position from given 2D scene coordinates.
	 */
	public float getIsoX(float sceneX, float sceneY) {
		float x = sceneX - xOrigin;
		float y = sceneY - yOrigin;
		// Inverse of getSceneX/getSceneY with origin offsets. It divides by sin·cos, so an angle
		// of 0 or π/2 gives infinity or NaN.
		return (x * sinIso + y * cosIso) / (2 * sinIso * cosIso);
	}

	
	/**
	 * @param sceneX - X scene coordinate
	 * @param sceneY - Y scene coordinate
	 * 
	 * @return - IsoY position from given 2D scene coordinates.
	 */
	public float getIsoY(float sceneX, float sceneY) {
		float x = xOrigin - sceneX;
		float y = yOrigin - sceneY;
		return (x * sinIso - y * cosIso) / (2 * sinIso * cosIso);
	}

	
	/**
	 * @param sceneX - X scene coordinate
	 * @param sceneY - Y scene coordinate
	 * 
	 * @return - Column index of iso grid from given 2D scene coordinates.
	 */
	public int getTileCol(float sceneX, float sceneY) {
		return getTileColFromIso(getIsoX(sceneX, sceneY));
	}

	
	/**
	 * @param isoX - X coordinate in isometric space
	 * 
	 * @return - Column index of iso grid from given x coordinate in isometric space
	 */
	public int getTileColFromIso(float isoX) {
		float col = isoX / gridStep;
		// Rounds down, so negatives go to the lower tile: -0.5 becomes -1, and an exact -1.0 stays
		// -1.
		return (int) Math.floor(col);
	}
	
	
	/**
	 * @param sceneX - X scene coordinate
	 * @param sceneY - Y scene coordinate
	 * 
	 * @return - Row index of iso grid from given 2D scene coordinates.
	 */
	public int getTileRow(float sceneX, float sceneY) {
		return getTileRowFromIso(getIsoY(sceneX, sceneY));
	}
	
	
	/**
	 * @param isoY - Y coordinate in isometric space
	 * 
	 * @return - Row index of iso grid from given y coordinate in isometric space
	 */
	public int getTileRowFromIso(float isoY) {
		float row = isoY / gridStep;
		return (int) Math.floor(row);
	}
	
	
	/**
	 * Place a object in isometric space.
	 * 
	 * @param object - The object to place in isometric space
	 */
	public synchronized void placeObject(IsoObject object) {

		// New objects can only widen the bounds, so an incremental update is enough. A known
		// object may have moved, so the bounds are rebuilt in full.
		if (!objects.contains(object)) {
			objects.add(object);

			if (!deferDepthSort) {
				adjustBoundariesBy(object);
			}
			
		} else {
			if (!deferDepthSort) {
				setBoundaries();
			}
		}

		if (!deferDepthSort) {
			sortGridObjects();
			updateZOrder();
		}
	}
	

	private synchronized void setBoundaries() {
		
		minCol = Integer.MAX_VALUE;  
		maxCol = Integer.MIN_VALUE;
		minRow = Integer.MAX_VALUE;
		maxRow = Integer.MIN_VALUE;

		for (IsoObject obj : objects) {
			adjustBoundariesBy(obj);
		}
	}
	
	
	/**
	 * Check whether given target increases the edge boundaries of isomeric space,
	 * and change the edge coordinates if needed.
	 * 
	 * @param object - The object to check against boundary values
	 */
	private void adjustBoundariesBy(IsoObject object) {
		
		// An object not yet placed on the grid still has the minimum column as its sentinel; its
		// bounds would overflow the diagonal range of the sort.
		if (object.getFirstCol() == Integer.MIN_VALUE) {
			return;
		}
		
		int startCol = object.getFirstCol();
		int endCol = object.getLastCol();

		int startRow = object.getFirstRow();
		int endRow = object.getLastRow();
		
		if (startCol < minCol) {
			minCol = startCol;
		}
		
		if (endCol > maxCol) {
			maxCol = endCol;
		}
		
		if (startRow < minRow) {
			minRow = startRow;
		}
		
		if (endRow > maxRow) {
			maxRow = endRow;
		}
	}


	/**
	 * Remove given object from isometric space
	 * 
	 * @param object - The object to be removed from isometric space
	 */
	public synchronized void removeObject(IsoObject object) {

		objects.removeElement(object);
		
		// Bounds are rebuilt only when the removed object touched an edge; inner objects cannot
		// shrink them. This runs even during a batch, and no re-sort follows.
		if (object.getFirstCol() <= minCol || object.getLastCol() >= maxCol
		|| object.getFirstRow() <= minRow || object.getLastRow() >= maxRow) {
			
			setBoundaries();
		}
	}


	/**
	 * Calling 'Start Batch' prevents this isometric space from re-sorting depth 
	 * of objects. 
	 *  
	 * Commit batch must be called before actual sorting takes place.
	 * 
	 * Batch can be started multiple times.
	 */
	public synchronized void startBatch() {
		
		deferDepthSort = true;
		batchCount++;
	}
	
	
	/**
	 * When all calls to start batch have been committed, re-sorts depth of 
	 * all objects.
	 */
	public synchronized void commitBatch() {
		
		// Nested batches only sort once the outermost commit is reached. Extra commits clamp the
		// count at zero rather than going negative.
		if (--batchCount <= 0) {
			
			batchCount = 0;
			deferDepthSort = false;
			
			setBoundaries();
			sortGridObjects();
			updateZOrder();
		}
	}
	

	/**
	 * @param object - Isometric space object to get z order value of
	 * 
	 * @return the z order of given object
	 */
	public synchronized int getObjectOrder(IsoObject object) {
		return objects.indexOf(object);
	}

	
	/**
	 * Update Z order of all objects in isometric space.
	 */
	private synchronized void updateZOrder() {

		// Parents are batched so each one applies all child Z order changes at once.
		isoNodeParents.removeAllElements();
		
		for (int i = 0; i < objects.size(); i++) {

			IsoObject object = objects.elementAt(i);
			Node node = object.node2d;
			
			if (node == null) {
				continue;
			}

			Node parent = node.getParent();
			
			if (parent != null && !isoNodeParents.contains(parent)) {
				
				isoNodeParents.addElement(parent);
				parent.startZOrderBatch();
			}
			
			// Z order equals the index in objects, which sortGridObjects leaves back to front.
			object.setZOrder(i);
		}

		for (int p = 0; p < isoNodeParents.size(); p++) {
			isoNodeParents.elementAt(p).commitZOrderBatch();
		}

		isoNodeParents.removeAllElements();
	}

	
	/**
	 * Bind given map object into this isometric space.
	 * 
	 * @param map - The map object to bind on isometric space
	 */
	public void setGridMap(GridMap map) {
		this.map = map;
	}
	
	
	/**
	 * Calculates depth order of all grid objects depending on their grid position.
	 */
	private synchronized void sortGridObjects() {

		if (objects.size() == 0) {
			return;
		}
		
		for (int i = 0; i < objects.size(); i++) {
			IsoObject object = objects.elementAt(i);
			object.isSorted = false;
		}
		
		// Iterate over the bounds of the map
		int startCol = minCol - maxRow; 
		int endCol = maxCol - minRow;
		
		sortedObjects.removeAllElements();
		
		// Previous best
		IsoObject prevBest = null;

		boolean bContinue = true;
		while (bContinue) {
			
			bContinue = false;
			int prevBestOverlaps = Integer.MIN_VALUE;
			
			// Iterate over all possible diagonals across the map
			for (int iDiagonal = startCol; iDiagonal <= endCol; iDiagonal++) {
				
				// Iterate over single diagonal from bottom towards top right cell
				boolean bHasTiles = false;
				for (int yRow = maxRow; yRow >= minRow; yRow--) {

					int xCol = yRow + iDiagonal;
					
					if (xCol < minCol || xCol > maxCol) {
						continue;
					}

					// Tile on current diagonal on current row (Grid object)
					GridTile anyObject = map.get(xCol, yRow);
					
					if (!(anyObject instanceof IsoObject)) {
						continue;
					}

					IsoObject isometricObject = (IsoObject) anyObject;
					
					if (isometricObject.isSorted) {
						continue;
					}
					
					if (!isometricObject.hasManagedDepth()) {
						continue;
					}
					
					if (!bHasTiles) {
						bHasTiles = true;
					}

					// Sum of column and row is the tile's depth along the diagonal; a smaller sum
					// on a later diagonal means that tile sits in front of the current candidate.
					int iOverlaps = (yRow + xCol);
					
					if (prevBest == null) {
					
						prevBestOverlaps = iOverlaps;
						bContinue = true;
						
						if (isometricObject.getFirstCol() == xCol 
							&& isometricObject.getLastRow() == yRow) {

							prevBest = isometricObject;
						} else {
							prevBest = null;
						}
						
					} else if (isometricObject.equals(prevBest)) {
						
						prevBestOverlaps = iOverlaps;
						bContinue = true;
						
					} else if (iOverlaps < prevBestOverlaps) {
						
						sortedObjects.add(prevBest);
						prevBest.isSorted = true;
						prevBest = null;
						prevBestOverlaps = Integer.MIN_VALUE;
						
						bContinue = true;
						
						// Restarts the diagonal scan from the first diagonal after each object is
						// emitted, so the cost grows with objects times diagonals times rows.
						iDiagonal = startCol - 1;
						
						break;
						
					} else {
						
						if (isometricObject.getFirstCol() != xCol 
							|| isometricObject.getLastRow() != yRow) {
							prevBest = null;
						} else {
							prevBest = isometricObject;
						}
						
						prevBestOverlaps = iOverlaps;
						bContinue = true;
					}
						
					// Only the first unsorted managed object met on each diagonal, scanning from
					// maxRow upwards, is considered.
					break;
				}
				// A diagonal with no candidate tiles closes the current run, so the pending
				// candidate is emitted.
				if (!bHasTiles && prevBest != null) {
					sortedObjects.add(prevBest);
					prevBest.isSorted = true;
					prevBest = null;
				}
			}
			
			if (prevBest != null) {
				sortedObjects.add(prevBest);
				prevBest.isSorted = true;
				prevBest = null;				
			}
		}
		
		// Objects not reachable through the map (unmanaged, not on a map tile, or never a
		// candidate) are dropped from objects here.
		objects.removeAllElements();
		for (int i = sortedObjects.size() - 1; i >= 0; i--) {
			objects.add(sortedObjects.elementAt(i));
		}
	}
}
