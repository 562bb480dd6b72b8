package com.valritor.sp2;

import android.graphics.Bitmap;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.Node;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.isometry.IsoObject;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structure object
 */

public class Structure extends IsoObject implements ActionCallback, JSONSerializable {
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_CONSTRUCTION = 1;

    protected static final int TIMER_CONSTRUCTION = 0;  // timer ID for construction timer
    protected static final int TIMER_DEMOLITION = 1;    // timer ID for demolition timer
    protected static final int TIMER_SALE_EVENT = 2;
	protected IsoLayer layer;						// parent layer
	private GameScene gameScene;					// reference to game scene
	private boolean isSettled;						// flag if the structure is settled
	protected Player player;						// owner
	protected StructureDictionary.StructureData data;
	private Sprite mainImage;						// main sprite image
	protected boolean isMirror;						// true if the image is horizontally flipped
	protected int status;							// status (Normal, under construction, ...)
	private TimerAction constructionTimer;			// construction timer
	protected StatusIndicator statusIndicator;		// status indicator
	private Vector<Sprite> footingTiles = new Vector<Sprite>();	// placement tiles shown while unsettled
	
	// temporary data slots to save / restore data in certain cases
	private int savedCol; 
	private int savedRow;
	private boolean savedMirror;
	
	public boolean isSettled() { return isSettled; }
	public boolean isMirror() { return isMirror; }
	
	
	public Structure(IsoLayer layer, int col, int row, int id, boolean mirror, boolean isSettled, 
			int status, Player player) {
		
		super(layer.isoSpace, false);
		
		this.status = STATUS_NORMAL;
		
		this.layer = layer;
		this.isSettled = isSettled;
		this.player = player;
		gameScene = (GameScene)layer.scene;
		data = StructureDictionary.dictionary.get(id);
		// An unknown id leaves node2d, the image and the grid position unset; most other methods
		// then fail on null data or node2d.
		if (data == null)
			return;		
		
		node2d = new Node();
		
		// Construction status requires a bitmap data id for construction stage,
		// if the structure has one
		if (status == STATUS_CONSTRUCTION  &&  data.constructionBitmapId == 0)
			status = STATUS_NORMAL;
		
		this.status = status;
		
		Bitmap bmp;
		if (status == STATUS_CONSTRUCTION)
			bmp = getConstructionBitmap();
		else
			bmp = getFinalBitmap();
			
		setImage(bmp);
		
		setGridPosition(col, row);
		
		setMirror(mirror);
		// A blocked footprint leaves the structure unsettled, off the grid, and says so in its flag.
		setSettled(isSettled && (data.isFixedStructure || !isBlocked()));
	}
	
	
	public final boolean isUnderConstruction() { return status == STATUS_CONSTRUCTION; }
	public final boolean hasConstructionStage() { return data.constructionBitmapId != 0; }
	public final int getFullConstructionTime() { return data.constructionTime; }
	
	/**
	 * Sets structure owner
	 */
	public void setPlayer(Player player) {
		this.player = player;
	}
	
	public Player getPlayer() 
	{
		return player;
	}
	
	/**
	 * Creates JSON object that describes the structure
	 */	
	@Override
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("structure_id", data.id);
			json.put("col", col);
			json.put("row", row);
			json.put("mirror", isMirror);
			json.put("status", this.status);
			if (player != null)
				json.put("player_id", player.getId());
		}
		catch(JSONException e) {
			if (GameActivity.DEBUG_MODE)
				System.out.println("ERROR in Structure.toJSON: " + e.toString());
		}
		
		return json;
	}
	
	
	/**
	 * Inits parameters from JSON object
	 */
	public void initFromJSON(JSONObject json) throws JSONException {
		
		if (json == null)
			return;
		
		// Restarts construction timer with the full construction time, if under construction
		if (status == STATUS_CONSTRUCTION) {
			startConstruction( getFullConstructionTime() );
		}
	}
	
	@Override
	public void setGridPosition(int col, int row) {
		
		// Do not place if the position is in non-visible isometric coords
		if (!layer.grid.isVisibleInIso(col, row, widthTiles, heightTiles))
			return;
		
		// Flag: position actually changes
		boolean changed = (col != this.col) || (row != this.row);
		
		super.setGridPosition(col, row);
		
		setCrossTile();

		// Footing tiles are rebuilt only when the position really changes and the structure is not
		// settled, to avoid needless bitmap creation.
		if (changed  &&  !isSettled)
			adjustFootingTiles();
	}
	
	
	/**
	 * Returns the bitmap used during the construction stage
	 */
	protected Bitmap getConstructionBitmap() {
		return Utilities.getScaledBitmap(data.constructionBitmapId, GameData.terrainScale);
	}
	
	/**
	 * Returns the final bitmap (final appearance of the structure)
	 */
	protected Bitmap getFinalBitmap() {
		int bitmapId = data.bitmapId;
		if (data.hasMirrorBitmap)
			bitmapId = isMirror ? data.mirrorBitmapId : data.bitmapId;
		return layer.bitmapPool.createBitmap(bitmapId, GameData.terrainScale);
	}
	
	/**
	 * Creates/updates main sprite image
	 */
	protected void setImage(Bitmap bmp) {
		
		if (mainImage == null) {
			mainImage = new Sprite(bmp);
			node2d.addChild(mainImage);
		}
		else {
			// Do nothing, if the image didn't change
			if (bmp.equals(mainImage.getBitmap()))
				return;
			
			mainImage.setBitmap(bmp);
		}
		
		node2d.setSize(bmp.getWidth(), bmp.getHeight());		
		mainImage.setPosition(node2d.getWidth() / 2, node2d.getHeight() / 2);
	
	}
	
	/**
	 * Sets/unsets the mirror state
	 */
	public void setMirror(boolean mirror) {
		
		isMirror = mirror;
		
		if (isMirror) {
			// Mirroring swaps the footprint's width and height and reflects the horizontal anchor,
			// e.g. anchor x 0.3 becomes 0.7.
			node2d.setAnchorPoint(1.0f - data.spriteAnchorX, data.spriteAnchorY);
			setSizeTiles(data.heightTiles, data.widthTiles);
			
		}
		else {
			node2d.setAnchorPoint(data.spriteAnchorX, data.spriteAnchorY);
			setSizeTiles(data.widthTiles, data.heightTiles);
		}
		
		// The attach point must be recomputed after the tile size changes and before the footing
		// tiles are placed, since both depend on mirror and status.
		updateNodeAttachPoint();
		setCrossTile();
		
		if (!isSettled)
			adjustFootingTiles();
		
		configureImageMirroring();
		
	}
	
	private void configureImageMirroring() {
		
		if (status == STATUS_CONSTRUCTION) {
			// Some construction bitmaps are drawn already mirrored, so the flip is inverted for
			// them.
			mainImage.mirrorX = data.isMirroredConstructionBitmap ? !isMirror : isMirror;
		}
		else {
			// if structure has a mirror bitmap create it
			if (data.hasMirrorBitmap) {
				mainImage.mirrorX = false;
				setImage(getFinalBitmap());
			}
			// Use regular mirror
			else
				mainImage.mirrorX = isMirror;				
		}
		
	}
	
	/**
	 * Updates node attach point to match mirror flag and status
	 */
	private void updateNodeAttachPoint() {
		if (status == STATUS_CONSTRUCTION)
			if (isMirror)
				setNodeAttachPoint(data.constrNodeAttachY, data.constrNodeAttachX);
			else
				setNodeAttachPoint(data.constrNodeAttachX, data.constrNodeAttachY);
		else
			if (isMirror)
				setNodeAttachPoint(data.nodeAttachY, data.nodeAttachX);
			else
				setNodeAttachPoint(data.nodeAttachX, data.nodeAttachY);
	}
	
	
	/**
	 *  Checks if the structure can be settled
	 */
	public boolean canSettle() { return data.isFixedStructure || !isBlocked(); }
	
	/**
	 * Settles (or unsettles) the structure
	 * @param settle Settles the structure if true, unsettle otherwise
	 */
	public boolean setSettled(boolean settle) {
		
		if (settle) {
			// Fail if the structure cannot settle
			if (!canSettle())
				return false;
			
			// On settling, the footing tiles are removed and the structure is written into the
			// grid; on unsettling it is taken off the grid and shown at opacity 196.
			removeFootingTiles();
			node2d.setOpacity(255);
			layer.grid.setGridData(this);
			setManagedDepth(true);
			
		}
		else {
			adjustFootingTiles();
			node2d.setOpacity(196);
			setManagedDepth(false);
			layer.grid.removeGridData(this);
		}
		
		isSettled = settle;
		
		return true;
	}
	
	/**
	 * Changes the structure status (normal, under construction, ...)
	 * and adjusts parameters accordingly
	 */
	private void setStatus(int status) {
		
		// Fast exit if the status must change to construction and the
		// structure doesn't have a construction stage
		if (status == STATUS_CONSTRUCTION  &&  !this.hasConstructionStage())
			return;
		
		// No need to process if requested status is the same
		if (this.status == status)
			return;
		
		this.status = status;
		
		Bitmap bmp = (status == STATUS_CONSTRUCTION) ? getConstructionBitmap() : getFinalBitmap();
		setImage(bmp);
		updateNodeAttachPoint();
		configureImageMirroring();
	}
	
	
	/**
	 * Starts the construction timer (duration in seconds)
	 */
	public void startConstruction(int durationSeconds) {
		// Set status to construction
		setStatus(STATUS_CONSTRUCTION);
		// If the structure is under construction, start a timer
		if (status == STATUS_CONSTRUCTION) {
			if (constructionTimer != null)
				node2d.removeAction(constructionTimer);

			// durationSeconds is in seconds; TimerAction takes milliseconds, so 30 becomes 30000.
			// Any earlier timer is removed first so only one construction timer ever fires.
			constructionTimer = new TimerAction(durationSeconds * 1000, TIMER_CONSTRUCTION, this);
			node2d.addAction(constructionTimer);
		}
	}
	
	
	
	protected boolean isBlocked() {
		
		for (int row = this.row; row < this.row + heightTiles; ++row)
			for (int col = this.col; col < this.col + widthTiles; ++col)
				if (layer.grid.isBlocked(col, row))
					return true;
		
		return false;
	}
	
	
	protected void adjustFootingTiles() {	
	
		// The whole footprint is shown in red when any tile is blocked, yellow otherwise.
		Bitmap bmp = layer.bitmapPool.createBitmap(isBlocked()
				? R.drawable.tile_placement_red : R.drawable.tile_placement_yellow, 
						GameData.terrainScale);
				
		// Compute structure top left corner
		float sx = (node2d.getSceneX() - (node2d.getAnchorX() * node2d.getWidth()));
		float sy = (node2d.getSceneY() - (node2d.getAnchorY() * node2d.getHeight()));
		
		int count = 0;
		
		// The loop covers width × height tiles in order, so each index maps to the same footing
		// sprite on every call. Extra sprites left over after the footprint shrinks are not
		// removed here.
		for(int i = 0; i < getWidthTiles(); ++i)
			for(int j = 0; j < getHeightTiles(); ++j) {				
				placeFootingTile(count, bmp, i, j, sx, sy);				
				++count;
			}
	}
	
	
	protected void placeFootingTile(int index, Bitmap bmp, int wt, int ht, float sx, float sy) {

		Sprite sp = null;

		if (index < footingTiles.size()) {
			sp = footingTiles.elementAt(index);
			sp.setBitmap(bmp);
		}
		else {
			sp = new Sprite(bmp);
			sp.setAnchorPoint(0.5f, 0.0f);
			// Z-order -1 puts footing tiles behind the main image; the new sprite takes the node's
			// current opacity.
			node2d.addChild(sp, -1);
			sp.setOpacity(node2d.getOpacity());
			footingTiles.addElement(sp);
		}					
		
		// Update scene position for sprite
		float step = layer.isoSpace.getGridStep();
		float tdx = wt * step;
		float tdy = ht * step;

		float tsx = layer.isoSpace.getSceneX(isoX + tdx, isoY + tdy);
		float tsy = layer.isoSpace.getSceneY(isoX + tdx, isoY + tdy);

		// The position is made relative to the node's top-left corner, since the sprite is a child
		// of node2d.
		sp.setPosition(tsx - sx, tsy - sy);
	}
	
	
	private void removeFootingTiles() {
		for(Sprite sp : footingTiles)
			node2d.removeChild(sp);
		footingTiles.removeAllElements();
	}
	
	
	protected void setCrossTile() {
	}

	
	/**
	 * Determines if the specified point is transparent or not
	 * @param sx X scene coordinate
	 * @param sy Y scene coordinate
	 * @return True if the point is transparent
	 */
	public boolean isTransparentAt(float sx, float sy) {
		return mainImage.isTransparentAt(sx, sy);		
	}
	
	
	public final int getCategory() { return data.category; }
	
	
	// Temporary data backup methods
	public void saveOriginalPosition() {
		savedCol = col;
		savedRow = row;
		savedMirror = isMirror;
	}
	
	public void restoreOriginalPosition() {
		// The mirror is restored first because it changes the footprint size, which
		// setGridPosition uses for its visibility check.
		if (isMirror != savedMirror)
			setMirror(savedMirror);
		if (col != savedCol  ||  row != savedRow)
			setGridPosition(savedCol, savedRow);
	}
	
	
	/**
	 * StatusIndicator: status indicator for a structure.
	 *
	 * The status indicator is a small sprite that may be
	 * displayed on top of the structure.
	 * It can display a number of status, plus an empty one, 
	 * when nothing needs to be displayed.
	 * A status can be given a duration, after which it is
	 * cleared automatically.
	 *
	 * The status has a priority, so when a higher priority
	 * status is received the previous status is pushed in
	 * a stack.
	 * When a lower priority level status is received it 
	 * gets inserted in the stack instead.
	 * When the current status gets cleared by the clearStatus()
	 * method, the next lower priority status is popped from 
	 * the stack, if present. 
	 * However a status removal request removes all other 
	 * requests of the same status in the stack.
	 */	
	public class StatusIndicator extends Sprite implements ActionCallback {
		public static final int STATUS_NONE = 0;
		public static final int STATUS_UNMOVABLE = 1;
		public static final int STATUS_DEMOLITION = 2;
		public static final int STATUS_EMPLOYEES = 3;
		public static final int STATUS_INVENTORY = 4;
		public static final int STATUS_REPAIR = 5;
		public static final int STATUS_SALE_EVENT = 6;
		public static final int STATUS_ROBBERY = 7;
		
		// Status data: indexed table correlating each 
		// status with drawable IDs and priorities
		private final int[] bitmapId = 
			{
				0, 
				R.drawable.indicator_unmovable, 
				R.drawable.indicator_demolition,
				R.drawable.indicator_employees,
				R.drawable.indicator_inventory,
				R.drawable.indicator_repair,
				R.drawable.indicator_sale_event,
				R.drawable.indicator_thief
			};
		
		private final int[] priority =
			{
				0, 
				10,
				8,
				2,
				2,
				2,
				1,
				9
			};
		
		private int status;					// current status
		private TimerAction timerAction;	// current timer
		private Vector<Integer> statusStack;// status stack
		
		/**
		 * Constructor
		 */
		public StatusIndicator() {
			status = STATUS_NONE;
			statusStack = new Vector<Integer>();
			setAnchorPoint(0.5f, 1.0f);
		}
		
		public void setStatus(int status, int time) {
			setStatus(status, time, false);	
		}
		
		/**
		 * Sets new status
		 */
		public void setStatus(int status, int time, boolean fromStack) {
			
			// Do nothing if the status is already set
			if (this.status == status)
				return;
			
			// Ignore if the new status is already present in the stack
			if (statusStack.contains(status))
				return;
			
			// STATUS_NONE takes down the whole indicator: its timer, its place in the hierarchy
			// and every queued status.
			if (status == STATUS_NONE) {
				// Remove any timer, and clear status stack
				removeAction(timerAction);
				Node parent = this.getParent();
				if (parent != null)
					parent.removeChild(this);
				statusStack.removeAllElements();
				this.status = status;
				return;
			}
			
			// Clear any timer bound to the current status
			if (this.status != STATUS_NONE) {
				if (hasAction(timerAction)) {
					removeAction(timerAction);
				}
				else
				// Else if the status has no timer, check if the 
				// new status is a higher priority one
				if (!fromStack) {
					// Only a status with no running timer gets compared by priority; one with a
					// timer is simply replaced, and its timer is dropped without going on the
					// stack.
					if (priority[status] < priority[this.status]) {
						insertInStack(status);
						return;
					}
					else
						pushStatus();
				}
			}
			
			this.status = status;
			Bitmap bmp = layer.bitmapPool.createBitmap(bitmapId[this.status], GameData.terrainScale);
			setBitmap(bmp);
			
			// The sound plays only for structures owned by the local player.
			if (Structure.this.gameScene.localPlayer.equals(Structure.this.player))
				SoundFactory.playSound(GameActivity.SOUND_BUBBLE_POPUP);
			
			// set timer
			if (time > 0) {
				// Time is passed straight to TimerAction, with no seconds-to-milliseconds
				// conversion as in startConstruction. When it runs out, onActionComplete clears
				// whatever status is current.
				timerAction = new TimerAction(time, 0, this);
				addAction(timerAction);
			}
		}
		
		/**
		 * Clears specified status
		 */
		public void clearStatus(int status) {
			
			// Remove previous commands for this status, if present
			for (int i = 0; i < statusStack.size(); ++i) {
				// The index is decremented after a removal so the element shifted into slot i is
				// checked too; every copy of the status is removed.
				if (statusStack.elementAt(i) == status) {
					statusStack.removeElementAt(i);
					--i;
				}
			}
			
			// If this was the current status, update status display
			// with the new one popped from the stack, if present
			if (this.status == status)
				setStatus(popStatus(), 0, true);
		}
		
		/**
		 * Pushes status on the stack
		 */
		private void pushStatus() {
			insertInStack(status);
		}
		
		/**
		 * Pops next status from the stack
		 */
		private int popStatus() {
			int pos = statusStack.size() - 1;
			if (pos >= 0) {
				int st = statusStack.elementAt(pos);
				statusStack.removeElementAt(pos);
				return st;
			}
			
			return STATUS_NONE;
		}
		
		/**
		 * Inserts status in the appropriate position
		 * of the stack
		 */
		private void insertInStack(int status) {
			// The stack is kept in ascending priority, so popStatus() takes the highest from the
			// end. Equal priorities land after existing ones; with stack priorities [2, 8] a new 2
			// is inserted at index 1 and a new 9 at index 2.
			int pos  = 0;
			while (pos < statusStack.size()) {
				int prevStatus = statusStack.elementAt(pos);
				int prevPriority = priority[prevStatus];
				int nextPriority = Integer.MAX_VALUE;
				// Get next priority, if this is not the last element
				if (pos + 1 < statusStack.size()) {
					int nextStatus = statusStack.elementAt(pos + 1);
					nextPriority = priority[nextStatus]; 
				}
				
				// Lower than the bottom of the stack: insert at the bottom
				if (pos == 0  &&  priority[status] < prevPriority)
					break;
				
				if (priority[status] >= prevPriority  &&  priority[status] <= nextPriority) {
					++pos;
					break;
				}
				
				++pos;
			}
			statusStack.insertElementAt(status, pos);
		}

		@Override
		public void onActionComplete(Action action, Node node) {
			// Timer completed: clear status
			clearStatus(status);			
		}
		
	}
	
	public void addStatusIndicator(int status, int time) {
		
		// The indicator is created only on the first non-NONE status and positioned from node2d's
		// size at that moment.
		if (statusIndicator == null) {
			// Do nothing if the status to add is NONE
			if (status == StatusIndicator.STATUS_NONE)
				return;
			
			statusIndicator = new StatusIndicator();
			statusIndicator.setPosition(node2d.getWidth() / 2, node2d.getHeight() * 0.25f);
		}
		
		statusIndicator.setStatus(status, time);
		
		// Add indicator to the hierarchy if not already present
		if (!node2d.hasChild(statusIndicator))
			node2d.addChild(statusIndicator);
	}
	
	
	public void clearStatusIndicator(int status) {
		if (statusIndicator != null)
			statusIndicator.clearStatus(status);
	}
	
	
	@Override
	public void onActionComplete(Action action, Node node) {
		
		// Process timer actions
		if (action instanceof TimerAction) {
			TimerAction timerAction = (TimerAction)action;
			switch( timerAction.getId() ) {
			case TIMER_CONSTRUCTION:	// Construction timer

				// This is checked so that a timer fired after the status has already left
				// construction does not count the goal or play the sound twice.
				if (status == STATUS_CONSTRUCTION) {
					// Change status to normal
					setStatus(STATUS_NORMAL);
					// The path cache is cleared because the structure's footprint on the grid is
					// now final.
					layer.grid.clearPathCache();
					// Notify goal manager
					gameScene.changeGoalValueBy(Goal.GOAL_STRUCTURES, data.id, 1, player);
					// Play sound
					SoundFactory.playSound(GameActivity.SOUND_CONSTRUCTION_FINISHED);
				}
				break;
				
			}
		}
	}
	
}
