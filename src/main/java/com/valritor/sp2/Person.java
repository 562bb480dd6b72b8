package com.valritor.sp2;

import android.graphics.Bitmap;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.AnimatedSprite;
import com.valritor.nuts.Node;
import com.valritor.nuts.SpriteSheet;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.IsoMoveToAction;
import com.valritor.nuts.actions.MessageAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridPath;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;

public class Person extends IsoObject implements ActionCallback 
{	
	protected IsoLayer layer;
	
	// A* related
	protected static final int MSG_REGULAR_PATH_FOUND = 0;
	protected static final int MSG_CHASE_PATH_FOUND = 1;
	private PathFinderTask pathFinderTask;
	protected int currentTargetIndex;
	protected MessageAction pathNotFoundMessage;
	protected TimerAction pathFoundMessage;
	
	// Sprite animation related
	private AnimatedSprite[] animatedSprites = new AnimatedSprite[4];
	private AnimatedSprite animatedSprite;	
	private float tileOffset;
	private boolean isMovingFront, isMovingVertical;
	
	// object attributes
	protected boolean isBeingRedirected = false;
	protected boolean hasMorePathPoints;
	protected GridPath path;
	protected IsoMoveToAction moveAction;
	private boolean isRunMode = false;
	private float speed;
	protected float runSpeed, walkSpeed;
	protected Building buildingIn;
	private PeopleDictionary.PeopleData data;
	protected boolean useOpportunisticPaths = false;
	
	
	public static class PathFindingRequest
	{
		int startCol, startRow;
		int destCol, destRow;
		boolean usePathCache, compressPath;
		boolean nextStoreSearch;
		TilePosition defaultDest;
	}
	
	
	/**
	 * Handles on-demand path finding for a person; it is run on the game's work queue. 
	 */
	private class PathFinderTask implements Runnable
	{
		private int startCol, startRow;
		private int destCol, destRow;
		private boolean usePathCache, compressPath;
		private boolean nextStoreSearch;
		private TilePosition defaultDest;
		private ActionCallback callback;
		
		
		
		public PathFinderTask(int startCol, int startRow,
				int destCol, int destRow, TilePosition defaultDest,
				boolean usePathCache, boolean compressPath, ActionCallback callback) 
		{
			init(startCol, startRow, destCol, destRow, defaultDest, usePathCache, compressPath, callback);
		}
		
		
		public void init(int startCol, int startRow,
				int destCol, int destRow, TilePosition defaultDest,
				boolean usePathCache, boolean compressPath, ActionCallback callback) 
		{
			this.startCol = startCol; 
			this.startRow = startRow;
			this.destCol = destCol; 
			this.destRow = destRow; 
			this.usePathCache = usePathCache;
			this.compressPath = compressPath;
			this.callback = callback;
			
			this.nextStoreSearch = false;
			this.defaultDest = defaultDest;
		}
		
		
		public PathFinderTask(int startCol, int startRow,
				TilePosition defaultDest, ActionCallback callback) 
		{
			init(startCol, startRow, defaultDest, callback);
		}
		
		
		public void init(int startCol, int startRow,
				TilePosition defaultDest, ActionCallback callback) 
		{
			this.startCol = startCol; 
			this.startRow = startRow;
			this.defaultDest = defaultDest; 
			this.callback = callback;
			
			this.nextStoreSearch = true;
		}
		
		
		@Override
		public void run() 
		{
			GridPath found;
			if(nextStoreSearch)
			{
				// The cast requires callback to be a Person. Only goToNextStore sets this mode,
				// and it always passes this.
				found = layer.grid.findPathToNextStore(startCol, startRow, defaultDest.col, defaultDest.row, (Person)callback);
			}
			else
			{
				found = layer.grid.findShortestPath(startCol, startRow, destCol, destRow, usePathCache, compressPath);
				// Fall back to the default destination only when the real target cannot be
				// reached.
				if(found == null && defaultDest != null)
				{
					found = layer.grid.findShortestPath(startCol, startRow, defaultDest.col, defaultDest.row, usePathCache, compressPath);
				}
			}
			
			// The game thread walks the path in onActionComplete, so it is handed over under the
			// same lock. Reset to -1 so that the first moveToNextPathPoint advances to element 0.
			synchronized(Person.this)
			{
				// A newer request has replaced this one; only the newest result is used.
				if(pathFinderTask != this)
					return;
				path = found;
				currentTargetIndex = -1;
				hasMorePathPoints = hasNextPathPoint();
			}
			
			if(found != null)
			{
				// A shopper whose path ends at the railway station either leaves play
				// (when just spawned) or gets one attempt at checking into a hotel.
				if(callback instanceof Shopper)
				{
					Shopper shopper = (Shopper) callback;
					TilePosition lastPoint = found.points.lastElement();
					if(layer.grid.isRailwayStation(lastPoint.col, lastPoint.row))
					{
						if(shopper.justSpawned)
						{
							// The shopper is headed for the railway station, remove him from play.
							layer.removePerson((Person) callback);
							// Return before any message is queued, so this person gets no further
							// callbacks.
							return;
						}
						else if(shopper.alreadyTriedHotel == false)
						{
							shopper.alreadyTriedHotel = true;
							Hotel hotel = shopper.layer.getAvailableHotel();
							if(hotel != null)
							{
								shopper.goToBuilding(hotel, layer.grid.getTrainStationCrossTile());
								// goToBuilding queues a new search, which replaces this result.
								// The justSpawned flag is not cleared on this branch.
								return;
							}
						}
					}
					
					// Reached on every other outcome, including a station path where the hotel was
					// already tried or none is free.
					shopper.justSpawned = false;
					
					// Notify the store that it will soon have a visitor. 
					IsoObject obj = layer.grid.getGridData(lastPoint.col, lastPoint.row);
					// Only the store's center tile counts as a visit. A path ending on another
					// tile of the store sends no notice.
					if(obj instanceof Store && ((Store) obj).isCenterTile(lastPoint.col, lastPoint.row))
						((Store) obj).notifyIncoming(false);
				}
				else if(callback instanceof Repairman)
				{
					// The repair man is headed to a store
					TilePosition lastPoint = found.points.lastElement();
					IsoObject obj = layer.grid.getGridData(lastPoint.col, lastPoint.row);
					if(obj instanceof Store && ((Store) obj).isCenterTile(lastPoint.col, lastPoint.row))
						((Store) obj).notifyIncoming(true);
				}
				
				if(pathFoundMessage == null)
				{
					// Movement starts 100 time units later from onActionComplete, not directly on
					// the work-queue thread.
					pathFoundMessage = new TimerAction(100, MSG_REGULAR_PATH_FOUND, callback);
				}
				else
				{
					// The action is reused, so remove it before re-initialising. Otherwise a
					// pending instance could fire twice.
					node2d.removeAction(pathFoundMessage);
					pathFoundMessage.init(100, MSG_REGULAR_PATH_FOUND, callback);
				}
				node2d.addAction(pathFoundMessage);
			}
			else
			{
				// The callback receives the full request so it can retry the same search.
				PathFindingRequest pathFindingRequest = new PathFindingRequest();
				pathFindingRequest.startCol = startCol;
				pathFindingRequest.startRow = startRow;
				pathFindingRequest.destCol = destCol;
				pathFindingRequest.destRow = destRow;
				pathFindingRequest.usePathCache = usePathCache;
				pathFindingRequest.compressPath = compressPath;
				pathFindingRequest.nextStoreSearch = nextStoreSearch;
				pathFindingRequest.defaultDest = defaultDest;
				
				if(pathNotFoundMessage == null)
				{
					// This path reports failure through callback; the MessageAction is never
					// checked in this class's onActionComplete.
					pathNotFoundMessage = new MessageAction(100, pathFindingRequest, callback);
				}
				else
				{
					node2d.removeAction(pathNotFoundMessage);
					pathNotFoundMessage.init(100, pathFindingRequest, callback);
				}
				node2d.addAction(pathNotFoundMessage);
			}
		}	
	}
	
	
	/**
	 * Before the first move the index is -1, so it is clamped to 0.
	 */
	public final int getCurrentPathPointIndex() { return Utilities.clamp(currentTargetIndex, 0, Integer.MAX_VALUE); }
	
	
	public Person(IsoLayer layer, int col, int row, int id)
	{
		super(layer.isoSpace, false);
		init(layer, col, row, id);		
	}
	
	
	
	
	public void init(IsoLayer layer, int col, int row, int id)
	{
		this.layer = layer;
		data = PeopleDictionary.dictionary.get(id);
		// With an unknown id the person is left without sprites, size or position. Any later call
		// that reads data will then fail.
		if(data == null)
		{
			return;
		}
		
		// Allocate and setup all the animated sprites
		if(node2d == null)
			node2d = new Node();
		for(int i=0; i<4; i++)
		{
			initAnimatedSprite(i);
		}			
		
		node2d.setAnchorPoint(data.spriteAnchorX, data.spriteAnchorY);
		
		// Sprite attach point is center, bottom
		for(int i=0; i<4; i++)
			if(animatedSprites[i] != null)
			{
				// Sprites are anchored bottom-center, so this puts their feet at the bottom middle
				// of the node, which was sized to fit every sprite.
				animatedSprites[i].setPosition(node2d.getWidth() / 2.0f, node2d.getHeight());
			}

		// Footprint is slightly smaller than a grid tile
		tileOffset = layer.isoSpace.getGridStep() * 0.1f;
		float size = layer.isoSpace.getGridStep() - 2 * tileOffset;
		setSize(size, size); 		
			
		// attach point if 2D and 3D sprite have different relative positions
		setNodeAttachPoint(data.nodeAttachX, data.nodeAttachY);
		// The offset keeps the smaller footprint inside the tile instead of at its corner.
		setPosition(col * layer.isoSpace.getGridStep() + tileOffset, row * layer.isoSpace.getGridStep() + tileOffset);
		
		node2d.visible = false;
		
		// Variance of pedestrian speed
		float frac = 1.0f - data.speedVariance + ((float) Math.random() * 2 * data.speedVariance);
		walkSpeed = frac * data.walkSpeed;
		runSpeed = frac * data.runSpeed;
		
		// A person with no walk cycle starts in run mode. setRunMode ignores a mode whose cycle is
		// missing, so speed stays 0 if neither cycle exists.
		setRunMode(!data.hasWalkCycle);
	}
		
	
	
	private void initAnimatedSprite(int i) 
	{
		// Slots 0 and 1 hold the walk cycle, slots 2 and 3 the run cycle
		boolean hasCycle = ((i == 0 || i == 1) && data.hasWalkCycle) || ((i == 2 || i == 3) && data.hasRunCycle);
		if(hasCycle)
		{
			// Scale so that the scaled sheet width is a whole multiple of the frame count
			float scale = (float) (Math.round(GameData.terrainScale * data.bitmapWidth[i] / data.frameCount) * data.frameCount) / data.bitmapWidth[i];
			Bitmap bitmap = layer.bitmapPool.createBitmap(data.bitmapId[i], scale);
			SpriteSheet spriteSheet = new SpriteSheet(bitmap, 1, data.frameCount);
			
			// setup sprite animation					 
			animatedSprites[i] = new AnimatedSprite(spriteSheet, data.fps, 1, true, false);
	
			// sprite anchor is in the horizontal center of the sprite, at the bottom
			animatedSprites[i].setAnchorPoint(0.5f, 1.0f);
			
			animatedSprites[i].startAnimation();

			// grow the node so that it fits every sprite
			float width = Math.max(node2d.getWidth(), animatedSprites[i].getWidth());
			float height = Math.max(node2d.getHeight(), animatedSprites[i].getHeight());
			node2d.setSize(width, height);
		}
		else
		{
			animatedSprites[i] = null;
		}
	}
	
	
	
	public synchronized void setRunMode(boolean isRunMode)
	{
		// Switching to a mode with no sprite cycle is ignored, so switchAnimatedSprite never sees
		// a null slot for the current mode.
		if((isRunMode && !data.hasRunCycle) ||
				(!isRunMode && !data.hasWalkCycle))
		{
			return;
		}
		
		this.isRunMode = isRunMode;
		
		// Speed related		
		this.speed = isRunMode ? this.runSpeed : this.walkSpeed;
		
		// Check to see if the person is currently moving
		if(this.moveAction != null && node2d.hasAction(this.moveAction))
		{
			float destX = this.moveAction.getDestX();
			float destY = this.moveAction.getDestY();
			
			// Restart the running move from the current position so the new speed takes effect at
			// once.
			this.moveAction.init(this,
					this.isoX, this.isoY, destX, destY, this.speed, 
					this);
		}
		
		switchAnimatedSprite();
	}
	
	
	
	public final boolean getRunMode()
	{
		return isRunMode;
	}
	
	
	
	public void cleanup()
	{
		node2d.visible = false;
		node2d.removeAllActions();
		node2d.removeAllChildren();
		if(buildingIn != null)
		{
			buildingIn.changePeopleCountBy(-1);
			buildingIn = null;
		}
	}
		
	
	
	
	@Override
	public void setPosition(float x, float y) 
	{
		super.setPosition(x, y);
		
		int zOrder = node2d.getZ();
		if(row == 0 && col == 0)
			if(GameActivity.DEBUG_MODE)
				System.out.println("zero tile");
		
		GridTile obj = layer.grid.get(col, row);
		// A Building tile hides the person. The z-order is -1 here and comes from the terrain
		// outside.
		if(obj instanceof Building)
		{
			// hidden while inside a building
			node2d.visible = false;
			
			// set zorder when it's not already set at z = -1
			if(zOrder != -1)
				node2d.setZOrder(-1);
			
			// Each person is counted in at most one building at a time. Every +1 is matched by a
			// -1 here, in the branch below, or in cleanup.
			if(buildingIn == null)
			{
				// Buildings maintain a count of people inside
				buildingIn = (Building)obj;
				buildingIn.changePeopleCountBy(1);
			}
			else if(!buildingIn.equals(obj))
			{
				// The pedestrian has moved from an adjoining
				// building so we need to update both buildings
				buildingIn.changePeopleCountBy(-1);
				buildingIn = (Building)obj;
				buildingIn.changePeopleCountBy(1);
			}
		
		}
		else
		{
			if(buildingIn != null)
			{
				// Just exited from building
				buildingIn.changePeopleCountBy(-1);
				buildingIn = null;
			}
			
			node2d.setZOrder(layer.grid.getZFromTerrain(col, row));
			node2d.visible = true;
		}
	}
	
	
	
	
	public final int getCategory()
	{
		return PeopleDictionary.getCategory(data.id);
	}
	
	
	
	public GridPath getPath()
	{
		return path;
	}
	
	
	
	
	public void goToNewTarget(int col, int row)
	{
		goToNewTarget(col, row, null, true, true);
	}
	
	
	
	
	public void goToNewTarget(int col, int row, TilePosition fallbackDest, boolean usePathCache, boolean compressPath)
	{
		node2d.removeAction(moveAction);
		
		// Start from the tile under the person's center
		int startCol = layer.isoSpace.getTileColFromIso(getIsoX() + width / 2);
		int startRow = layer.isoSpace.getTileRowFromIso(getIsoY() + height / 2);

		// A fresh task for each request, so a search still queued or running keeps its own values.
		pathFinderTask = new PathFinderTask(startCol, startRow, col, row, fallbackDest, usePathCache, compressPath, this);
		((GameActivity)GameActivity.sharedInstance).workQueue.execute(pathFinderTask);
	}
	
	
	
	public void goToNextStore(TilePosition fallbackDest) 
	{
		node2d.removeAction(moveAction);
		
		// Start from the tile under the person's center
		int startCol = layer.isoSpace.getTileColFromIso(getIsoX() + width / 2);
		int startRow = layer.isoSpace.getTileRowFromIso(getIsoY() + height / 2);
		
		// A fresh task for each request, as in goToNewTarget.
		pathFinderTask = new PathFinderTask(startCol, startRow, fallbackDest, this);
		((GameActivity)GameActivity.sharedInstance).workQueue.execute(pathFinderTask);
	}
	
	
	
	public void goToBuilding(Building building, TilePosition fallbackDest)
	{
		goToNewTarget(building.getCrossCol(), building.getCrossRow(), fallbackDest, true, true);
	}
	
	
	
	public boolean redirectIfGoingTo(GridTile obj)
	{
		if(path == null)
		{
			return false;
		}
		
		TilePosition centerTile = obj.getCenterTile();
		if(centerTile == null)
		{
			return false;
		}
		
		if(path.points.size() == 0)
		{
			return false;
		}
		else if(centerTile.equals(path.points.lastElement()))
		{
			// The person is hidden and stopped until the next path found clears the flag in
			// onActionComplete.
			node2d.visible = false;
			isBeingRedirected = true;
			node2d.removeAction(moveAction);
			return true;
		}
		
		return false;
	}


	public void moveToNextPathPoint()
	{		
		if(!hasNextPathPoint())		
			return;
		
		// Advance the index first; hasNextPathPoint has already checked that it is in range.
		TilePosition target = path.points.elementAt(++currentTargetIndex);	
		
		// Center the person within the target tile.
		float gridStep = layer.isoSpace.getGridStep();
		float destX = target.col * gridStep;
		// Center the footprint in the tile. Example: step 64 and width 51.2 add 6.4.
		destX += (gridStep - width) / 2;
		float destY = target.row * gridStep;
		destY += (gridStep - height) / 2;
		
		if(moveAction == null)
		{
			moveAction = new IsoMoveToAction(this,
					isoX, isoY, destX, destY, speed, 
					this);
		}
		else
		{
			moveAction.init(this,
					isoX, isoY, destX, destY, speed, 
					this);
		}
		node2d.addAction(moveAction);
		
		// Sprite related
		float deltaX = destX - getIsoX();
		float deltaY = destY - getIsoY();
		// The dominant axis picks the sprite set. On ties, movement counts as horizontal.
		isMovingVertical = (Math.abs(deltaX) < Math.abs(deltaY));
		if(isMovingVertical)
		{
			isMovingFront = (deltaY > 0);
		}
		else
		{
			isMovingFront = (deltaX > 0);
		}
		
		switchAnimatedSprite();
	}

	
	

	private void switchAnimatedSprite() 
	{
		AnimatedSprite anmSprite = null;
		AnimatedSprite anmSpriteReverseX = null;
		if(isRunMode)
		{
			anmSprite = animatedSprites[2];
			anmSpriteReverseX = animatedSprites[3];
		}
		else
		{
			anmSprite = animatedSprites[0];
			anmSpriteReverseX = animatedSprites[1];
		}
		
		if(!isMovingFront)
		{
			// use the back-facing animated sprite
			anmSprite = anmSpriteReverseX;
		}
		
		// check to see if sprite has to be replaced
		if(!anmSprite.equals(animatedSprite))
		{
			node2d.removeChild(animatedSprite);
			animatedSprite = anmSprite;
			node2d.addChild(animatedSprite);
		}
		
		// check to see whether animation playback needs to be reversed
		if(isMovingVertical)
		{
			if(isMovingFront)
			{
				// On vertical moves the sprite is mirrored and played in reverse. On horizontal
				// moves it is flipped the other way.
				anmSprite.mirrorX = true;
				anmSprite.isReverse = true;
			}
			else
			{
				anmSpriteReverseX.mirrorX = false;
				anmSpriteReverseX.isReverse = false;
			}
		}
		else
		{
			if(isMovingFront)
			{
				anmSprite.mirrorX = false;
				anmSprite.isReverse = false;
			}
			else
			{
				anmSpriteReverseX.mirrorX = true;
				anmSpriteReverseX.isReverse = true;
			}			
		}
	}
	
	
	
	@Override
	public synchronized void onActionComplete(Action action, Node newOwner) 
	{
		// After a path is found, start walking the first leg.
		if(action.equals(pathFoundMessage))
		{
			// Counterpart of redirectIfGoingTo
			if(isBeingRedirected)
			{
				node2d.visible = true;
				isBeingRedirected = false;
			}
			moveToNextPathPoint();
		}
		else if(action.equals(moveAction))
		{
			hasMorePathPoints = hasNextPathPoint();
			if(hasMorePathPoints)
			{
				moveToNextPathPoint();
			}
			else
			{
				// Clearing path at the end makes attachedTo treat the person as standing still.
				path = null;
			}
		}
	}
	
	
	
	protected boolean hasNextPathPoint()
	{
		if(path == null)
		{
			return false;
		}

		// True while a point remains after currentTargetIndex.
		return (currentTargetIndex + 1) < path.points.size(); 
	}
	
	
	
	
	public boolean attachedTo(Structure structure)
	{
		// Find the tile this pedestrian is on
		GridTile startTile = layer.grid.get(this.col, this.row);
		if(startTile == null)
		{
			return false;
		}
		
		// A walking person counts as attached only if standing on the structure and headed back to
		// it.
		if(startTile.equals(structure))
		{
			if(path == null)
			{
				return true;
			}
			
			// Still attached only if the path also ends on the structure
			TilePosition lastWaypoint = path.points.lastElement();
			
			GridTile endTile = layer.grid.get(lastWaypoint.col, lastWaypoint.row);
			if(endTile == null)
			{
				return false;
			}
			
			return endTile.equals(structure);
		}
		
		return false;
	}
	
	
	
	
	/**
	 * By default a person keeps no visit history, so this always returns false.
	 * Subclasses may override it.
	 */
	public boolean hasVisited(Building obj)
	{
		return false;
	}
	
	
	
	
	public void removeFromVisitedList(Building obj)
	{
		
	}
}
