package com.valritor.nuts.grid;

import java.util.Arrays;
import java.util.Vector;

/**
 * Grid whose cells are addressed by signed column/row; ZERO_X/ZERO_Y shift them to array indexes,
 * e.g. ZERO_X 5 maps column -5 to index 0.
 */
public class GridMap {

	private int MAP_WIDTH;
	private int MAP_HEIGHT;
	private int ZERO_X;
	private int ZERO_Y;
	protected Vector<GridPath> pathCache = new Vector<GridPath>();
	protected Object pathFinderLock = new Object();

	public GridTile map[][];
	protected boolean settled[][];
	public TilePosition tilePositions[][];

	public GridMap(int width, int height, int zero_x, int zero_y) {
		map = new GridTile[width][height];
		settled = new boolean[width][height];
		tilePositions = new TilePosition[width][height];

		MAP_WIDTH = width;
		MAP_HEIGHT = height;
		ZERO_X = zero_x;
		ZERO_Y = zero_y;
	}

	public final int colToIndex(int col) {
		return col + ZERO_X;
	}

	public final int rowToIndex(int row) {
		return row + ZERO_Y;
	}

	public final int indexToCol(int index) {
		return index - ZERO_X;
	}

	public final int indexToRow(int index) {
		return index - ZERO_Y;
	}

	public boolean put(int x, int y, GridTile t) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return false;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return false;

		map[x][y] = t;
		// TilePosition objects are created once per cell and reused, so paths can share them and
		// compare by reference.
		if (tilePositions[x][y] == null) {
			tilePositions[x][y] = new TilePosition(x - ZERO_X, y - ZERO_Y);
		}
		return true;
	}

	public TilePosition getTilePosition(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return null;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return null;

		if (tilePositions[x][y] == null) {
			tilePositions[x][y] = new TilePosition(x - ZERO_X, y - ZERO_Y);
		}

		return tilePositions[x][y];
	}

	public GridTile get(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return null;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return null;

		return map[x][y];
	}

	public void clear(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return;

		map[x][y] = null;
	}

	public boolean isInsideGrid(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return false;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return false;

		return true;
	}

	/**
	 * Cells outside the grid count as settled, so the search never steps off the map.
	 */
	private boolean isSettled(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return true;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return true;

		return settled[x][y];
	}

	protected void markSettled(int x, int y) {
		x += ZERO_X;
		if (x < 0 || x >= MAP_WIDTH)
			return;

		y += ZERO_Y;
		if (y < 0 || y >= MAP_HEIGHT)
			return;

		settled[x][y] = true;
	}

	public void clearPathCache() {
		synchronized (pathFinderLock) {
			pathCache.removeAllElements();
		}
	}

	public GridPath findShortestPath(int x1, int y1, int x2, int y2,
			boolean uses_cache, boolean caches_path) {
		// The settled array and cache are shared, so only one search may run at a time.
		synchronized (pathFinderLock) {

			// Reading from the cache implies writing to it.
			caches_path = uses_cache || caches_path;

			GridTile t = get(x2, y2);
			if (t == null) {
				return null;
			}

			// Only the target is checked for walkability; the start cell is not.
			if (!t.isWalkable(x2, y2)) {
				return null;
			}

			// first check if we have the path in the cache
			if (uses_cache) {
				GridPath gp = getPathFromCache(x1, y1, x2, y2);
				if (gp != null) {
					return gp;
				}
			}

			// Settled flags from the previous search must be cleared before this one starts.
			for (boolean[] array : settled) {
				Arrays.fill(array, false);
			}

			// init current array of paths
			Vector<GridPath> last = new Vector<GridPath>();
			Vector<GridPath> current = new Vector<GridPath>();
			GridPath gp = new GridPath();
			gp.addPoint(getTilePosition(x1, y1));
			markSettled(x1, y1);
			last.addElement(gp);
			// Start and target are the same cell: the path is that cell alone.
			if (x1 == x2 && y1 == y2) {
				return gp;
			}

			// breadth first search, one step further per round
			while (true) {

				for (int i = 0; i < last.size(); i++) {
					gp = last.elementAt(i);
					TilePosition lastPos = gp.points.lastElement();

					int x = lastPos.col;
					int y = lastPos.row - 1;
					boolean deepSearchFinished = x == x2 && y == y2;
					addNextPointToPath(x, y, gp, current, deepSearchFinished,
							uses_cache, caches_path);
					if (deepSearchFinished) {
						// If the target was reachable the new path is last in current; otherwise
						// the path ending next to it is returned.
						return current.size() > 0 ? current.lastElement() : gp;
					}

					x = lastPos.col + 1;
					y = lastPos.row;

					deepSearchFinished = x == x2 && y == y2;
					addNextPointToPath(x, y, gp, current, deepSearchFinished,
							uses_cache, caches_path);
					if (deepSearchFinished) {
						return current.size() > 0 ? current.lastElement() : gp;
					}

					x = lastPos.col;
					y = lastPos.row + 1;

					deepSearchFinished = x == x2 && y == y2;
					addNextPointToPath(x, y, gp, current, deepSearchFinished,
							uses_cache, caches_path);
					if (deepSearchFinished) {
						return current.size() > 0 ? current.lastElement() : gp;
					}

					x = lastPos.col - 1;
					y = lastPos.row;
					deepSearchFinished = x == x2 && y == y2;
					addNextPointToPath(x, y, gp, current, deepSearchFinished,
							uses_cache, caches_path);
					if (deepSearchFinished) {
						return current.size() > 0 ? current.lastElement() : gp;
					}
				}

				// no way could be found
				if (current.size() == 0)
					return null;

				last = current;
				current = new Vector<GridPath>();
			}
		}
	}

	protected boolean addNextPointToPath(int x, int y, GridPath path_so_far,
			Vector<GridPath> next_paths, boolean deep_search, boolean uses_cache,
			boolean caches_path) {

		int evaluation = evaluateNextPoint(x, y);
		// 1 means walkable, 2 walkable path node; a node that is a path node but not walkable also
		// gets 1 and is treated as walkable.
		if (evaluation > 0) {
			GridPath new_path = path_so_far.clone();
			new_path.addPoint(getTilePosition(x, y));
			next_paths.addElement(new_path);
			// Marked at once so no other path of the same round claims this cell.
			markSettled(x, y);
			if (uses_cache) {
				// in case we are using the cache, the path is stored if either
				// the target is reached or the point is a path node
				if (deep_search || evaluation > 1) {
					updatePathCacheWith(new_path);
				}
			} else {
				if (deep_search && caches_path) {
					new_path.compress();
					updatePathCacheWith(new_path);
				}
			}
			return true;
		}

		return false;
	}

	public void addToPathCache(GridPath gp) {
		// Each cached path is stored with its reverse, so lookups in either direction hit.
		gp.compress();
		pathCache.addElement(gp);
		pathCache.addElement(gp.makeReversedPath());
	}

	protected void updatePathCacheWith(GridPath new_path) {
		TilePosition start = new_path.points.firstElement();
		TilePosition end = new_path.points.lastElement();

		int index_cache_first = getPathIndexFromCache(start.col, start.row,
				end.col, end.row);
		int index_cache_second = -1;
		boolean new_path_is_shorter = true;

		if (index_cache_first >= 0) {
			GridPath path_from_cache = pathCache.elementAt(index_cache_first);
			// Only a strictly shorter path replaces a cached one; equal lengths keep the old
			// entry.
			if (new_path.length < path_from_cache.length) {
				index_cache_second = getPathIndexFromCache(end.col, end.row,
						start.col, start.row);
			} else {
				new_path_is_shorter = false;
			}
		}

		if (new_path_is_shorter) {
			new_path.compress();
			if (index_cache_first < 0) {
				// it was not found in the cache, so add it
				pathCache.addElement(new_path);
			} else {
				// it was found, so replace the line
				pathCache.setElementAt(new_path, index_cache_first);
			}

			if (index_cache_second < 0) {
				// if the reversed path was not found, add it
				pathCache.addElement(new_path.makeReversedPath());
			} else {
				// it was found, so replace the line
				pathCache.setElementAt(new_path.makeReversedPath(),
						index_cache_second);
			}
		}
	}

	private int evaluateNextPoint(int next_x, int next_y) {
		int evaluation = 0;
		// only tiles not touched so far by a path are considered
		if (!isSettled(next_x, next_y)) {
			GridTile t = get(next_x, next_y);
			if (t != null) {
				// 1. step, check if the next point is walkable at all ...
				if (t.isWalkable(next_x, next_y)) {
					evaluation = 1;
				}

				// 2. step: check if the next point is a path node that needs
				// special treatment while using the path cache
				if (t.isPathNode(next_x, next_y)) {
					evaluation++;
				}
			}
		}

		return evaluation;
	}

	private int getPathIndexFromCache(int start_x, int start_y, int end_x,
			int end_y) {
		// find if the path comparison is an exact match ...
		for (int i = 0; i < pathCache.size(); i++) {
			GridPath p = pathCache.elementAt(i);
			int compareResult = p.comparePath(start_x, start_y, end_x, end_y);
			// Only a compare result of 1 counts as an exact start/end match.
			if (compareResult == GridPath.PATH_STRAIGHT) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the cached path that matches start and end exactly, or null
	 */
	public GridPath getPathFromCache(int start_x, int start_y, int end_x,
			int end_y) {
		int index = getPathIndexFromCache(start_x, start_y, end_x, end_y);
		return index >= 0 ? pathCache.elementAt(index) : null;
	}

	public void removeCachedPaths(GridTile t) {
		// delete all cached paths that run through the tile's center,
		// since they are no longer valid

		TilePosition pos = t.getCenterTile();
		if (pos == null) {
			return;
		}

		synchronized (pathFinderLock) {
			for (int i = 0; i < pathCache.size(); i++) {
				GridPath p = pathCache.elementAt(i);
				if (p.contains(pos)) {
					// Step back after removal so the element shifted into slot i is not skipped.
					pathCache.removeElementAt(i);
					i--;
				}
			}
		}
	}

	public void printGrid(int x1, int x2, int y1, int y2) {

		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				GridTile t = get(x, y);
				// Legend: 0 empty cell, W walkable, N path node, space blocked.
				String text = "0";
				if (t != null) {
					text = (t.isWalkable(x, y) ? "W" : " ");
					text = t.isPathNode(x, y) ? "N" : text;
				}
				System.out.print(text);
			}
			System.out.println();
		}
	}
}
