package com.valritor.nuts.grid;

import com.valritor.nuts.MainActivity;

import java.util.Vector;

/**
 * Container for a path between two points on a grid.
 *
 */
public class GridPath {

	/**
	 * Results of the compare methods: 0 means no match.
	 */
	public static final int PATH_STRAIGHT = 1; 
	public static final int PATH_REVERSED = 2;
	
	public Vector<TilePosition> points; 
	public int length;
	
	// --- Private ---
	private boolean isCompressed;
	
	
	/**
	 * Constructor
	 */
	public GridPath() {
		points = new Vector<TilePosition>();
		isCompressed = false;
	}
	
	
	/**
	 * Check whether this path starts and ends on certain two points, in either 
	 * direction.
	 * 
	 * @param col1 - Column index of point 1
	 * @param row1 - Row index of point 1
	 * @param col2 - Column index of point 2
	 * @param row2 - Row index of point 2
	 * 
	 * @returns 0 if does not match, PATH_STRAIGHT if point 1 is the start and 
	 * point 2 the end of this path, PATH_REVERSED if point 1 is the end and 
	 * point 2 the start.
	 */
	public synchronized int comparePath(final int col1, final int row1, 
			final int col2, final int row2) {

		if (points.size() == 0) {
			return 0;
		}
		
		TilePosition start = points.elementAt(0);
		TilePosition end = points.elementAt(points.size() - 1);
	
		if (col1 == start.col && row1 == start.row 
			&& col2 == end.col && row2 == end.row) {
			return GridPath.PATH_STRAIGHT;
		}

		if (col2 == start.col && row2 == start.row 
			&& col1 == end.col && row1 == end.row) {
			return GridPath.PATH_REVERSED;
		}
		
		return 0;
	}

	
	/**
	 * Check whether the start point of this path matches given point.
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @returns 0 if does not match, PATH_STRAIGHT if matches the start point, 
	 * PATH_REVERSED if matches the end point.
	 */
	public synchronized int comparePathByOrigin(final int col, final int row) {
		
		if (points.size() == 0) {
			return 0;
		}
		
		TilePosition start = points.elementAt(0);
		TilePosition end = points.elementAt(points.size() - 1);
		
		if (col == start.col && row == start.row) {
			return GridPath.PATH_STRAIGHT;
		}

		if (col == end.col && row == end.row) {
			return GridPath.PATH_REVERSED;
		}

		return 0;
	}

	

	/**
	 * Check whether the end point of this path matches given point.
	 * 
	 * @param col - Column index
	 * @param row - Row index
	 * 
	 * @returns 0 if does not match, PATH_STRAIGHT if matches the end point, 
	 * PATH_REVERSED if matches start point.
	 */
	public synchronized int comparePathByDestination(final int col, final int row) {
	
		if (points.size() == 0) {
			return 0;
		}
		
		TilePosition start = points.elementAt(0);
		TilePosition end = points.elementAt(points.size() - 1);

		if (col == end.col && row == end.row) {
			return GridPath.PATH_STRAIGHT;
		}

		if (col == start.col && row == start.row) {
			return GridPath.PATH_REVERSED;
		}
		
		return 0;
	}

	
	/**
	 * Add a point to path.
	 * 
	 * @param point - Tile position to append
	 */
	public synchronized void addPoint(final TilePosition point) {
		points.addElement(point);
		// length counts added points and is not reduced by compress.
		length++;
		isCompressed = false;
	}

	
	/**
	 * Makes a new GridPath with points placed in reversed order.
	 * 
	 * @return - New GridPath of reversed path
	 */
	public synchronized GridPath makeReversedPath() {
		
		GridPath reversedPath = new GridPath();
		
		// Points are shared with the source, not copied, so moving a TilePosition affects both
		// paths.
		reversedPath.length = length;
		reversedPath.isCompressed = isCompressed;
		
		for (int i = points.size() - 1; i >= 0; i--) {
			reversedPath.points.addElement(points.elementAt(i));
		}
		
		return reversedPath;
	}

	
	/**
	 * @return New copy of this path
	 */
	@Override
	public synchronized GridPath clone() {
		
		GridPath copyPath = new GridPath();
		
		// Shallow copy: a new Vector holding the same TilePosition objects.
		copyPath.points = new Vector<TilePosition>(points);
		copyPath.length = length;
		copyPath.isCompressed = isCompressed;
		
		return copyPath;
	}
	
	
	/**
	 * Compress this path by removing straight point and leaving break point only
	 */
	public synchronized void compress() {
		
		if (isCompressed) {
			return;
		}
		
		if (points.size() < 3) {
			return;
		}

		// Shared by row and column runs
		int iSameCount   = 0;
		int iCurrentRow  = 0;
		boolean bIsOnRow = false; 
		
		int iCurrentCol  = 0; 
		boolean bIsOnCol = false; 

		for (int i = 1; i < points.size(); i++) {
			
			TilePosition currentPoint = points.elementAt(i);
			
			if (bIsOnCol) {
				if (currentPoint.col == iCurrentCol) {
					
					iSameCount++;
					
					// The second consecutive point on the same line makes the previous one
					// redundant. Decrementing i re-reads the shifted element.
					if (iSameCount > 1) {
						points.removeElementAt(i - 1);
						i--;
					}
					
				} else {
					bIsOnCol = false;
				}
			}
			
			if (bIsOnRow) {
				if (currentPoint.row == iCurrentRow) {
					
					iSameCount++;
					
					if (iSameCount > 1) {
						points.removeElementAt(i - 1);
						i--;
					}
					
				} else {
					bIsOnRow = false;
				}
			}
			
			// A new run starts from the previous and current points. A repeated point matches both
			// row and column.
			if (!bIsOnRow && !bIsOnCol) {
				
				TilePosition previousPoint = points.elementAt(i - 1);
				
				bIsOnRow = (currentPoint.row == previousPoint.row);
				if (bIsOnRow) {
					iCurrentRow = currentPoint.row;
				}
				
				bIsOnCol = (currentPoint.col == previousPoint.col);
				if (bIsOnCol) {
					iCurrentCol = currentPoint.col;
				}
				
				iSameCount = 1;
			}
		}
		
		isCompressed = true;
	}
	
	
	/**
	 * Check whether this path contains certain tile position.
	 * 
	 *  @param tile - The point to test
	 *  
	 *  @return true, if the point is part of this path.
	 */
	public synchronized boolean contains(final TilePosition tile) {
		
		// A tile matches when it lies on a straight segment, between (or on) the segment's ends.
		if (tile == null) {
			return false;
		}
		
		int pointsSize = points.size();
		if (pointsSize == 0) {
			return false;
		}
		
		if (pointsSize == 1) {
			return tile.equals(points.elementAt(0));
		}

		TilePosition p1, p2;
		for (int i = 0; i < pointsSize - 1; i++) {
			
			p1 = points.elementAt(i);
			p2 = points.elementAt(i + 1);

			if (p1.col == tile.col && p2.col == tile.col
				&& tile.row >= Math.min(p1.row, p2.row) && tile.row <= Math.max(p1.row, p2.row)) {
				return true;
			}

			if (p1.row == tile.row && p2.row == tile.row
				&& tile.col >= Math.min(p1.col, p2.col) && tile.col <= Math.max(p1.col, p2.col)) {
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Get tiles to given destination
	 * 
	 *  @param start - Starting point on the path
	 *  @param end - End point
	 *  
	 *  @return number of tiles between start and end, or -1 if not available.
	 */
	public synchronized int getTilesTo(TilePosition start, TilePosition end) {

		// Indices only count tiles while every step is kept, so compressed paths return -1.
		// indexOf uses equals, so lookup matches by identity unless TilePosition overrides equals.
		if (isCompressed) {
			return -1;
		}
		
		int startIndex = points.indexOf(start);
		if (startIndex < 0) {
			return -1;
		}
		
		int endIndex = points.indexOf(end);
		if (endIndex < 0) {
			return -1;
		}
		
		if (endIndex < startIndex) {
			return -1;
		}
		
		return endIndex - startIndex;
	}

	
	/**
	 * Prints all points of this path into system output
	 */
	public synchronized void printPath() {

		if (!MainActivity.DEBUG_MODE) {
			return;
		}
		
		for (int i = 0; i < points.size(); i++) {
			
			TilePosition point = points.elementAt(i);
			System.out.print(point.col + ":" + point.row + " ");
		}
		
		System.out.println();
	}
}
