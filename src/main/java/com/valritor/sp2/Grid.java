package com.valritor.sp2;

import com.valritor.nuts.grid.GridMap;
import com.valritor.nuts.grid.GridPath;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;

import java.util.Arrays;
import java.util.Vector;

/**
 * The tile map for the iso layer. It adds visibility limits, blocked areas, fixed platform and
 * station tiles, and a breadth-first search for the nearest reachable store.
 */
public class Grid extends GridMap
{
	public static final int firstPlatformRow = -2;
	public static final int lastPlatformRow = 9;
	public static final int platformCol = 13;
	
	public static final int stationCrossRow = 11;
	public static final int stationCrossCol = 13;
	
	/**
	 * The stairs meet the platform 5 rows below its first row, at row 3.
	 */
	public static final int stairsRow = firstPlatformRow+5;
	
	private final TilePosition stationTile = getTilePosition( stationCrossCol, stationCrossRow );
	
	// the bottommost, and rightmost visible lines we will allow content on
	private int bottomLine;
	private int rightLine;
	
	private IsoLayer isoLayer;
	
	public final TilePosition getTrainStationCrossTile()
	{
		return this.stationTile;
	}
	
	public Grid(int width, int height, int zeroCol, int zeroRow, IsoLayer isoLayer)
	{
		super( width, height, zeroCol, zeroRow );
		
		this.isoLayer = isoLayer;

		// we just need to integer-ize the bottom-most, and right-most lines relative to overall screen space
		
		float scaledTileHeight = GameData.terrainScale * 20.f;
		// Converts the layer size into a count of half-tile iso lines, e.g. a height of 410 with
		// 20 px tiles gives a ratio of 20.5, so bottomLine is 19*2+1 = 39 (Math.round rounds 0.5
		// up).
		float ratio = this.isoLayer.getHeight()/scaledTileHeight;
		int offset = (int) ratio;
		ratio -= offset;
		
		this.bottomLine = (offset-1)*2 + Math.round(ratio);
		
		float scaledTileWidth = GameData.terrainScale * 40.f;
		ratio = this.isoLayer.getWidth()/scaledTileWidth;
		offset = (int) ratio;
		ratio -= offset;

		// The right limit gets one extra line compared with the bottom limit.
		this.rightLine = (offset-1)*2 + Math.round(ratio) + 1;
	}
	
	public void setGridData(IsoObject obj)
	{
		int fromRow = obj.getFirstRow();
		int fromCol = obj.getFirstCol();
		int toRow = fromRow + obj.getHeightTiles() - 1;
		int toCol = fromCol + obj.getWidthTiles() - 1;
		
		for( int k = fromCol; k <= toCol; k++ )
			for( int l = fromRow; l <= toRow; l++ )
				this.put(k, l, obj);
	}
	
	public IsoObject getGridData(int col, int row)
	{
		return (IsoObject) this.get(col, row);
	}
	
	public void removeGridData(IsoObject objToRemove)
	{
		int fromRow = objToRemove.getFirstRow();
		int fromCol = objToRemove.getFirstCol();
		int toRow = fromRow + objToRemove.getHeightTiles() - 1;
		int toCol = fromCol + objToRemove.getWidthTiles() - 1;
		
		for( int k = fromCol; k <= toCol; k++ )
			for( int l = fromRow; l <= toRow; l++ )
			{
				GridTile gt = this.get(k, l);
				
				// Only tiles still owned by this object are cleared, so an overlapping newer
				// object keeps its cells.
				if( gt != null && gt.equals(objToRemove) )
					this.clear(k, l);
			}
	}
	
	public void ghostGridData(IsoObject objToGhost)
	{
		int fromRow = objToGhost.getFirstRow();
		int fromCol = objToGhost.getFirstCol();
		int toRow = fromRow + objToGhost.getHeightTiles() - 1;
		int toCol = fromCol + objToGhost.getWidthTiles() - 1;
		
		// The batch groups all the ghost tiles into one commit to the iso space.
		this.isoLayer.isoSpace.startBatch();
		
		for( int k = fromCol; k <= toCol; k++ )
			for( int l = fromRow; l <= toRow; l++ )
			{
				GridTile gt = this.get(k, l);
				
				if( gt != null && gt.equals(objToGhost) )
					new GhostTile( this.isoLayer, k, l, System.currentTimeMillis() );
			}
		
		this.isoLayer.isoSpace.commitBatch();
	}
	
	public int getZFromTerrain(int col, int row)
	{
		IsoObject cell = this.getGridData(col, row);
		
		if( cell == null )
			return 0;
		
		if( cell.node2d != null )
			return cell.node2d.getZ();
		
		return cell.getOrderInIsoSpace();
	}
	
	public boolean isVisibleInIso(int fromCol, int fromRow, int widthTiles, int heightTiles)
	{
		// check if the given object would fit on the screen at all in "isometric coordinates"
		
		int toRow = fromRow + heightTiles - 1;
		int toCol = fromCol + widthTiles - 1;
		
		boolean visible = true;
		
		// Tests the object's corners against the four diagonal screen edges in iso line space,
		// col+row and col-row.
		if( fromCol+fromRow < 1 ) // leftmost
			visible = false;
		else if( fromCol-toRow < 1 ) // the uppermost
			visible = false;
		else if( toCol-fromRow > this.rightLine ) // the rightmost
			visible = false;
		else if( toCol+toRow > this.bottomLine ) // the bottommost
			visible = false;
		
		return visible;
	}
	
	public boolean isBlocked(int col, int row)
	{
		// Columns below 16, and the strip above row -4 left of column 19, are always blocked,
		// whatever is on the grid there.
		if( col < 16 )
			return true;
		
		// there is just this extra bit of terrain outside the train coming from the upper right that we need to disable
		if( row < -4 && col < 19 )
			return true;
		
		GridTile gt = this.get( col, row );
		
		if( gt != null )
			return gt.isBlocking( col, row );
		
		return false;
	}
	
	public void createWalkableTiles()
	{
		for( int i = Grid.firstPlatformRow; i <= Grid.lastPlatformRow; i++ )
			new WalkableTile( this.isoLayer, Grid.platformCol, i );
		
		// Two tiles right of the platform at stairsRow form the stairs walkway.
		for( int i = 1; i <= 2; i++ )
			new WalkableTile( this.isoLayer, Grid.platformCol+i, Grid.stairsRow );
	}
	
	public int getLastFreeCol(int row, int fromCol, int toCol, int direction)
	{
		int lastFreeCol = fromCol;
		
		// Walks from fromCol toward toCol in steps of direction, which must be +1 or -1 and point
		// toward toCol, or the loop never ends. It returns the last usable column, or fromCol even
		// if fromCol itself fails.
		for( int k = fromCol; k != toCol + direction; k += direction )
		{
			// Road tiles count as free here even though isBlocked reports them blocked.
			if( ( this.isBlocked(k, row) && !( this.get(k, row) instanceof RoadTile ) ) || !this.isVisibleInIso(k, row, 1, 1) )
				break;
			
			lastFreeCol = k;
		}
				
		return lastFreeCol;
	}

	public int getLastFreeRow(int col, int fromRow, int toRow, int direction)
	{
		int lastFreeRow = fromRow;
		
		for( int k = fromRow; k != toRow + direction; k += direction )
		{
			// don't block by TileRoads; since we will generate car paths dynamically
			if( ( this.isBlocked(col, k) && !( this.get(col, k) instanceof RoadTile ) ) || !this.isVisibleInIso(col, k, 1, 1) )
				break;

			lastFreeRow = k;
		}
				
		return lastFreeRow;
	}
	
	/**
	 * A cached path to an unvisited store with capacity wins. Otherwise this runs a breadth-first
	 * search one tile per round and returns the first path reaching such a store, so it is
	 * shortest in steps. If no store is found, it falls back to the path to the primary
	 * destination, or the cache's path there if that is shorter, or null.
	 */
	public GridPath findPathToNextStore(int fromCol, int fromRow, int primaryDestCol, int primaryDestRow, Person personToServe)
	{
		// The lock guards the shared settled matrix and the path cache.
		synchronized( this.pathFinderLock )
		{
			// first we go through the path cache to see if there is something there for a possibly precalculated solution 
			GridPath shortestPath = this.getPathToNextStoreFromCache( fromCol, fromRow, personToServe );
			
			if( shortestPath == null )
			{
				// nullify "settled" matrix
				for( int k = 0; k < this.settled.length; k++ )
				{
					boolean[] row = this.settled[ k ];
					Arrays.fill( row, false );
				}
				
				// we need this one as a backup: the path to the primary destination, used when no available store can be reached
				GridPath fallbackPath = null;
				
				// candidates are the paths of the current step; nextCandidates collects their extensions by one tile
				Vector< GridPath > candidates     = new Vector< GridPath >();
				
				GridPath pathAtCell = new GridPath();
				pathAtCell.addPoint( this.getTilePosition(fromCol, fromRow) );
				
				this.markSettled( fromCol, fromRow );
	
				candidates.addElement( pathAtCell );
				
				Vector< GridPath > nextCandidates = new Vector< GridPath >();
				
				while( true )
				{
					for( int i = 0; i < candidates.size(); i++ )
					{
						pathAtCell = candidates.elementAt( i );
						
						TilePosition lastStep = pathAtCell.points.lastElement();
								
						int cx = lastStep.col;
						int y = lastStep.row-1;
				
						
						boolean isFreeBar = this.isAvailableStore( cx, y, personToServe );
						
						// we only maintain a fallback path if we haven't found a new target yet
						boolean isPrimaryDestination = fallbackPath == null && cx == primaryDestCol && y == primaryDestRow;
						
						// Neighbours are tried in the order up, right, down, left; for equal
						// lengths, this order decides which store wins.
						if( this.addNextPointToPath(cx, y, pathAtCell, nextCandidates, isFreeBar || isPrimaryDestination, true, true) )
						{
							if( isFreeBar )
								return nextCandidates.lastElement();
							
							// update the fallback path 
							if( isPrimaryDestination )
								fallbackPath = nextCandidates.lastElement().clone();
						}
						
						cx = lastStep.col + 1;
						y = lastStep.row;

						isFreeBar = this.isAvailableStore( cx, y, personToServe );

						// we only maintain a fallback path if we haven't found a new target yet
						isPrimaryDestination = fallbackPath == null && cx == primaryDestCol && y == primaryDestRow;
						
						if( this.addNextPointToPath(cx, y, pathAtCell, nextCandidates, isFreeBar || isPrimaryDestination, true, true) )
						{
							if( isFreeBar )
								return nextCandidates.lastElement();

							// update the fallback path 
							if( isPrimaryDestination )
								fallbackPath = nextCandidates.lastElement().clone();
						}			
	
						cx = lastStep.col;
						y = lastStep.row + 1;

						isFreeBar = this.isAvailableStore( cx, y, personToServe );

						// we only maintain a fallback path if we haven't found a new target yet
						isPrimaryDestination = fallbackPath == null && cx == primaryDestCol && y == primaryDestRow;
						
						if( this.addNextPointToPath(cx, y, pathAtCell, nextCandidates, isFreeBar || isPrimaryDestination, true, true) )
						{	
							if( isFreeBar )
								return nextCandidates.lastElement();

							// update the fallback path 
							if( isPrimaryDestination )
								fallbackPath = nextCandidates.lastElement().clone();
						}
	
						cx = lastStep.col - 1;
						y = lastStep.row;

						isFreeBar = this.isAvailableStore( cx, y, personToServe );

						// we only maintain a fallback path if we haven't found a new target yet
						isPrimaryDestination = fallbackPath == null && cx == primaryDestCol && y == primaryDestRow;
						
						if( this.addNextPointToPath(cx, y, pathAtCell, nextCandidates, isFreeBar || isPrimaryDestination, true, true) )
						{
							if( isFreeBar )
								return nextCandidates.lastElement();
							
							// update the fallback path 
							if( isPrimaryDestination )
								 fallbackPath = nextCandidates.lastElement().clone();
						}
					}
		
					// No new cells were reached, so the reachable area is exhausted.
					if( nextCandidates.size() == 0 )
					{
						// we go through the cache again to see if there are any better options there
						shortestPath = this.getDefaultPathFromCache( fromCol, fromRow, primaryDestCol, primaryDestRow, fallbackPath );
						break;
					}
					
					candidates = nextCandidates;
					nextCandidates = new Vector< GridPath >();
				}	
			}
				
			return shortestPath;
		}
	}
	
	private GridPath getPathToNextStoreFromCache(int fromCol, int fromRow, Person personToServe)
	{
		int shortestLength = Integer.MAX_VALUE;
		int shortestIdx = -1;
	
		TilePosition storePos;
		
		int cacheSize = this.pathCache.size();
		GridPath currentPath;
		
		for( int k = 0; k < cacheSize; k++ )
		{
			currentPath = this.pathCache.elementAt( k );

			// it must match fromX, fromY, and end in one empty bar
			
			if( GridPath.PATH_STRAIGHT != currentPath.comparePathByOrigin(fromCol,fromRow) )
				continue;
			
			// Keeps the first shortest cached path from this origin that ends on a store that can
			// still serve this person.
			if( currentPath.length < shortestLength )
			{
				storePos = currentPath.points.lastElement();
				// we only actually accept those that might end up in the same bar, and not those that might just pass through
				if( !this.isAvailableStore(storePos.col, storePos.row, personToServe) )
					continue;
				
				// we have a new candidate
				shortestLength = currentPath.length;
				shortestIdx = k;
			}
		}
		
		GridPath shortestPath = null;
		
		if( shortestIdx >= 0 )
			shortestPath = this.pathCache.elementAt( shortestIdx );
		
		return shortestPath;
	}
	
	private GridPath getDefaultPathFromCache(int fromCol, int fromRow, int defCol, int defRow, GridPath defPath)
	{
		GridPath shortestPath = this.getPathFromCache( fromCol, fromRow, defCol, defRow );
		
		if( defPath != null )
		{
			if( shortestPath != null )
			{
				// The freshly found path replaces the cached one only when it is strictly shorter,
				// and it is written back to the cache.
				if( defPath.length < shortestPath.length )
				{
					shortestPath = defPath;
					this.updatePathCacheWith( defPath );
				}
			}
			else
			{
				shortestPath = defPath;
				this.updatePathCacheWith( defPath );
			}
		}
		
		return shortestPath;
	}
	
	public boolean isAvailableStore(int col, int row, Person personToServe)
	{
		IsoObject cell = this.getGridData( col, row );
		
		if( cell != null && cell.isPathNode(col, row) && cell instanceof Store )
		{
			Store storeCandidate = (Store) cell;

			// Only regular stores the person has not visited and with estimated capacity above
			// zero count; the cell must also be a path node of the store.
			if( !storeCandidate.isRegularStore() )
				return false;
			
			if( personToServe.hasVisited(storeCandidate) )
				return false;

			return storeCandidate.estimateAvailableCapacity() > 0;
		}
		
		return false;
	}
	
	public boolean isRailwayStation(int col, int row)
	{
		if( col == Grid.stationCrossCol && row == Grid.stationCrossRow )
			return true;
		
		return false;
	}
}
