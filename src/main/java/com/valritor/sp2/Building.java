package com.valritor.sp2;

import android.graphics.Bitmap;

import com.valritor.nuts.Action;
import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.TilePosition;

import org.json.JSONException;
import org.json.JSONObject;

public class Building extends Structure implements JSONSerializable{
	// A generic building, capable of housing people
	
	private static final String GRAYSCALE_SUFFIX = "GS";

	private boolean rowEntrance;
	private boolean colEntrance;

	// The special tile in this building that links the grid and iso coordinates
	protected int crossCol;
	protected int crossRow;

	// People in this building
	private int peopleInside;
	
	public int getCrossCol() {
		return crossCol;
	}
	
	public int getCrossRow() {
		return crossRow;
	}
	
	public int getPeopleCount() {
		return peopleInside;
	}

	// Scheduled to be destroyed, not sold
	private boolean waitingToBeDestroyed;
	
	// A timer from demolishing the building
	private TimerAction demolitionTimer;
	
	public Building(IsoLayer layer, int col, int row, int structureId, boolean isMirror, boolean isSettled, int status, Player owningPlayer) {
		super(layer, col, row, structureId, isMirror, isSettled, status, owningPlayer);
		waitingToBeDestroyed = false;
	}

	public boolean isWaitingToBeDestroyed() { return waitingToBeDestroyed; }




	@Override
	public JSONObject toJSON(){
		// A building scheduled for destruction returns null instead of a JSON object, so callers
		// must handle null.
		if (waitingToBeDestroyed) {
			// We're going down, no point in saving this
			return null;
		} else {
			return super.toJSON();
		}
	}

	@Override
	public void initFromJSON(JSONObject json) throws JSONException{
		super.initFromJSON(json);




	}

	@Override
	protected Bitmap getConstructionBitmap() {
		// Scale up
		Bitmap bmp = Utilities.getScaledBitmap(data.constructionBitmapId, GameData.terrainScale);
	
		// Grayscale the image if this player is not local
		if (((GameScene)layer.scene).isLocalPlayer(player)) {
			return bmp;
		} else {
			return Utilities.toGrayScale(bmp);
		}
	}

	@Override
	protected Bitmap getFinalBitmap() {
		// Decide which image to draw
		int bitmapId = data.bitmapId;
		if (data.hasMirrorBitmap) {
			// This structure may either face one way or another, load the correct image
			bitmapId = (isMirror) ? data.mirrorBitmapId : data.bitmapId;
		}
		
		// Decide whether we want grayscale or not
		boolean colorImage = true;
		// A null owner keeps the colour image; only a known, non-local owner can turn it
		// grayscale.
		if (!((GameScene)layer.scene).isLocalPlayer(player) && player != null) {
			// This building doesn't belong to the local player
			// Stay in colour only for non-store buildings of players of type 2
			if (player.getType() != Player.PLAYER_NEUTRAL || this instanceof Store) {
				colorImage = false;
			}
		}
		
		// Will be part of the bitmap's cache key
		String colorSuffix = (colorImage) ? "" : GRAYSCALE_SUFFIX;
		// Cache key is scale version plus "GS" when grayscale, so colour and grayscale copies of
		// one bitmap sit in the pool side by side.
		String suffix = BitmapPool.scaleToVersion(GameData.terrainScale) + colorSuffix;

		// Try to retrieve the bitmap from the pool
		BitmapPool bitmapPool = layer.bitmapPool;
		Bitmap bmp = bitmapPool.getBitmap(bitmapId, suffix);
		if (bmp == null) {
			// This bitmap hasn't been loaded yet, scale it
			bmp = Utilities.getScaledBitmap(bitmapId, GameData.terrainScale);
			if (!colorImage) {
				// Turn it grayscale
				bmp = Utilities.toGrayScale(bmp);
			}

			// Add it to the pool
			bitmapPool.putBitmap(bmp, bitmapId, suffix);
		}
		
		return bmp;
	}
	
	@Override
	// Just keep calling the super method, but use it as a chance to update the Structure's bitmap,
	// since the colour of the image depends on who owns it
	public void setPlayer(Player player) {
		// Re-assigning the same owner returns early, so no bitmap is rebuilt or re-pooled.
		if (this.player != null && this.player.equals(player)) {
			return;
		}
		
		super.setPlayer(player);
		
		// Construction status 1 shows the construction art; any other status shows the finished
		// image, recoloured for the new owner.
		setImage((status == STATUS_CONSTRUCTION) ? getConstructionBitmap() : getFinalBitmap());
	}
	
	public boolean setSettled(boolean settled) {
		// Non-fixed structures may only settle while attached to a road; unsettling is always
		// passed through.
		if (!data.isFixedStructure && settled && !isAttached()) {
			return false; // Don't allow settled buildings to construct if they're not attached to a road
		}	
		
		// Call super
		return super.setSettled(settled);
	}
	
	protected void setCrossTile() {
		// Choose position of entrance
		if (isMirror) {
			// Mirrored: entrance offsets are swapped
			crossCol = col + data.entranceRow;
			crossRow = row + data.entranceCol;
			// Mirroring swaps the row and column meaning of entrance types 0 and 1; type 2 opens
			// on both sides either way.
			rowEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_COL);
			colEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_ROW);
		} else {
			crossCol = col + data.entranceCol;
			crossRow = row + data.entranceRow;
			rowEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_ROW);
			colEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_COL);
		}
	}
	
	protected void adjustFootingTiles() {
		Bitmap bmp = (!isBlocked() && isAttached()) ?
				layer.bitmapPool.createBitmap(R.drawable.tile_placement_yellow, GameData.terrainScale)
				: layer.bitmapPool.createBitmap(R.drawable.tile_placement_red, GameData.terrainScale);
		
		// Find the top-left corner of the grid
		float x = node2d.getSceneX() - (node2d.getAnchorX()*node2d.getWidth());
		float y = node2d.getSceneY() - (node2d.getAnchorY()*node2d.getHeight());
		
		// Footprint cells
		int k = 0;
		for (int i=0; i<getWidthTiles(); i++) {
			for (int j=0; j<getHeightTiles(); j++) {
				// Set the footing tile
				placeFootingTile(k, bmp, i, j, x, y);
				k++;
			}
		}
		
		// Cells on either side of the entrance
		if (rowEntrance) {
			  // col 0; row is entrance row
			  placeFootingTile(k, bmp, -1, crossRow-row, x, y);

			  // col width-1; row is entrance row
			  placeFootingTile(k+1, bmp, widthTiles, crossRow-row, x, y);

			 // Advances past the two entrance-side tiles so column-entrance tiles don't overwrite
			 // them; indices run width*height, then up to four more.
			 k += 2;
		}
		if (colEntrance) {
		  // col is entrance col; row 0
		  placeFootingTile(k, bmp, crossCol - col, -1, x, y);

		  // col is entrance col; row height-1
		  placeFootingTile(k+1, bmp, crossCol - col, heightTiles, x, y);
		}
	}
	
	public boolean canSettle() {
		// Attached buildings or "fixed structure" buildings can settle if not blocked
		return super.canSettle() && (data.isFixedStructure || isAttached());
	}
	
	protected boolean isBlocked() {
		// First check for conventional reasons for blockedness
		if (super.isBlocked()) {
			return true;
		}
		
		// Don't allow buildings directly next to other buildings
		for (int i=row; i < row+heightTiles; i++) {
			if (layer.grid.get(col-1, i) instanceof Building) {
				return true;
			}
			if (layer.grid.get(col+widthTiles, i) instanceof Building) {
				return true;
			}
		}
		for (int i=col; i < col+widthTiles; i++) {
			if (layer.grid.get(i, row-1) instanceof Building) {
				return true;
			}
			if (layer.grid.get(i, row+heightTiles) instanceof Building) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Attached means a road tile sits directly beside the cross tile on an open entrance side,
	 * just outside the footprint.
	 */
	private boolean isAttached() {
		if (rowEntrance) {
			if (layer.grid.get(col-1, crossRow) instanceof RoadTile) {
				return true;
			}
			if (layer.grid.get(col+widthTiles, crossRow) instanceof RoadTile) {
				return true;
			}
		}
		if (colEntrance) {
			if (layer.grid.get(crossCol, row-1) instanceof RoadTile) {
				return true;
			}
			if (layer.grid.get(crossCol, row+heightTiles) instanceof RoadTile) {
				return true;
			}
		}
		
		return false;
	}
	
	public void changePeopleCountBy(int count) {
		// Update inside count
		peopleInside += count;
		
		// Sanity checking
		if (peopleInside < 0) { 
			// Clamps at zero so a surplus of departures can't leave a negative count that would
			// block demolition forever.
			peopleInside = 0;
		}
	}

	@Override
	public boolean isWalkable(int gridCol, int gridRow) {
		// Only the entrance row or column of a finished public building can be walked through.
		return (!data.isPrivate && status == STATUS_NORMAL && ((colEntrance && gridCol == crossCol) || (rowEntrance && gridRow == crossRow)));
	}
	
	@Override
	public boolean isPathNode(int gridCol, int gridRow) {
		// The exact cross tile is a path node only while the building is finished, public and not
		// being removed.
		return (!data.isPrivate && status == STATUS_NORMAL && !markedForRemoval && !waitingToBeDestroyed && gridCol == crossCol && gridRow == crossRow);
	}
	
	@Override
	public boolean isCenterTile(int col, int row) {
		return (col == crossCol && row == crossRow);
	}

	public float getCenterX() {
		float gridStep = layer.isoSpace.getGridStep();
		// Centre of the cross tile in grid units, e.g. crossCol 3 with step 10 gives 35.
		return crossCol*gridStep + gridStep/2;
	}
	
	public float getCenterY() {
		float gridStep = layer.isoSpace.getGridStep();
		return crossRow*gridStep + gridStep/2;
	}

	@Override
	public TilePosition getCenterTile() {
		return layer.grid.getTilePosition(crossCol, crossRow);
	}
	
	public void scheduleRemoval() {
		// This structure will be destroyed, not sold
		waitingToBeDestroyed = true;
		
		// Add a timer that will hang around until everybody has left the building
		if (demolitionTimer == null) {
			// The timer object is reused on rescheduling rather than reallocated; id 1 is matched
			// in onActionComplete.
			demolitionTimer = new TimerAction(1000, TIMER_DEMOLITION, this);
		} else {
			demolitionTimer.init(1000, TIMER_DEMOLITION, this);
		}
		node2d.addAction(demolitionTimer);
		
		// Inform the user what is going on 
		addStatusIndicator(StatusIndicator.STATUS_DEMOLITION, 0);
	}
	
	@Override
	public void onActionComplete(Action action, Node target) {
		super.onActionComplete(action, target);
		
		// Check timer
		if (action instanceof TimerAction) {
			TimerAction timer = (TimerAction)action;
			
			// Check which one
			if (timer.getId() == TIMER_DEMOLITION) {
				// Remove this building if no one's inside
				if (peopleInside == 0) {
					// Clear the indicator
					clearStatusIndicator(StatusIndicator.STATUS_DEMOLITION);
					
					// Go for it
					layer.removeStructure(this);
				} else {
					// Try again
					scheduleRemoval();
				}
			}
		}
	}
	
	public int getDemolitionValue() {
		// Demolition always yields a fixed -500.
		return -GameData.DEMOLITION_COST;
	}

}
