/*
 * Keeps the town's isometric map as a scene node with three stacked child layers, a Grid and
 * IsoSpace, the settled structures and the people walking between them. Road tiles and structures
 * start as blueprints in the top layer and move to the ground or town layer when settled; settling
 * adds a structure to the list and raises its owner's appeal, and unsettling or removing undoes
 * both. Shoppers and robbers are taken from reuse pools and put back when removed, and losing the
 * last of them can end the day. Goal values (happiness, appeal, structures) and the new day go
 * through the scene cast to GameScene, so those calls need the layer attached to a GameScene.
 * Roads and non-fixed structures are loaded from and saved to JSON.
 */
package com.valritor.sp2;

import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Node;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.isometry.IsoObject;
import com.valritor.nuts.isometry.IsoSpace;
import com.valritor.nuts.widgets.FadingPopup;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IsoLayer extends Node {

	// -----------------------------------------------------------------------
	// vars
	// -----------------------------------------------------------------------
	
	//------------------
	// collections
	//------------------
	
	public BitmapPool bitmapPool;
	/**
	 * Holds only settled structures: addStructure and settleStructure add settled ones, while
	 * unsettleStructure and removeStructure take them out, so every count and search below sees
	 * only the placed town.
	 */
	public Vector<Structure> structures;
	public Vector<Shopper> shoppers;
	public Vector<Police> police;
	public Vector<Robber> robbers;
	public Vector<Repairman> repairmen;
	/**
	 * Shoppers removed by removePerson are kept here and handed out again by addPerson, which
	 * re-initialises them with init instead of constructing new objects; robberPool works the same
	 * way for robbers.
	 */
	private Vector<Shopper> shopperPool;
	private Vector<Robber> robberPool;
	/**
	 * Unsettled road tiles laid between a dragged road's base and target tiles. Only the first
	 * fillerLength entries are in use and visible; the rest are hidden spares kept for the next
	 * reposition.
	 */
	private Vector<RoadTile> fillerTiles;
	private int fillerLength;

	//------------------
	// layers
	//------------------
	
	private Node groundLayer;
	/**
	 * Children are added at z 0, 1 and 2, so blueprints and fading popups draw above the town, and
	 * the town draws above roads and the train on the ground layer.
	 */
	private Node townLayer;
	private Node blueprintLayer;
	
	//------------------
	// other
	//------------------
	
	public IsoSpace isoSpace;
	public Grid grid;
	public Building trainStation;
	/**
	 * Created lazily by addTrain; checkForDayEnd asks it whether more trains are due.
	 */
	private Train train;
	
	// -----------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------
	
	public IsoLayer(float width, float height) {
		super();
		
		bitmapPool = new BitmapPool();
		structures = new Vector<Structure>();
		shoppers = new Vector<Shopper>();
		police = new Vector<Police>();
		robbers = new Vector<Robber>();
		repairmen = new Vector<Repairman>();
		shopperPool = new Vector<Shopper>();
		robberPool = new Vector<Robber>();
		fillerTiles = new Vector<RoadTile>();
		fillerLength = 0;
		
		this.setSize(width, height);

		// ground layer
		groundLayer = new Node();
		groundLayer.setSize(width, height);
		groundLayer.setAnchorPoint(0f, 0f);
		groundLayer.setPosition(0f, 0f);
		addChild(groundLayer, 0);
		
		// town layer
		townLayer = new Node();
		townLayer.setSize(width, height);
		townLayer.setAnchorPoint(0f, 0f);
		townLayer.setPosition(0f, 0f);
		addChild(townLayer, 1);
		
		// blueprint layer
		blueprintLayer = new Node();
		blueprintLayer.setSize(width, height);
		blueprintLayer.setAnchorPoint(0f, 0f);
		blueprintLayer.setPosition(0f, 0f);
		addChild(blueprintLayer, 2);
		
		//  isometric space
		isoSpace = new IsoSpace();
		// The grid step is scaled by the same terrainScale used for the terrain bitmaps such as
		// the tunnel.
		isoSpace.setGridStep(GameData.terrainScale * 22.36f);
		
		// grid
		grid = new Grid(GameData.GRID_WIDTH, GameData.GRID_HEIGHT, GameData.GRID_0_COL, GameData.GRID_0_ROW, this);
		// The grid receives this layer, and is registered as the iso space's grid map so tile
		// lookups such as getTileCol and getGridData resolve against it.
		isoSpace.setGridMap(grid);
	}
	
	/**
	 * Repeated calls return the same train, and its node joins the ground layer only the first
	 * time.
	 */
	public Train addTrain() {
		if (train == null) {
			train = new Train(this);
			groundLayer.addChild(train.node2d);
		}
		
		return train;
	}
	
	/**
	 * Each call adds another tunnel sprite, anchored at its top-left corner, with its x offset
	 * scaled by terrainScale.
	 */
	public void addMountain() {
		Sprite tunnel = new Sprite(Utilities.getScaledBitmap(R.drawable.tunnel, GameData.terrainScale));
		tunnel.setAnchorPoint(0f, 0f);
		tunnel.setPosition(GameData.terrainScale * 322f, 0f);
		groundLayer.addChild(tunnel);
	}
	
	public void addFadingPopup(FadingPopup fp) {
		blueprintLayer.addChild(fp);
	}
	
	/**
	 * Sums housePeopleCount over settled structures that are not under construction.
	 */
	public int getMaxEmployeeCount() {
		int ret = 0;
		
		for(int i = 0; i < structures.size(); i++) {
			Structure structure = structures.elementAt(i);
			if(structure.isSettled() && !structure.isUnderConstruction()) {
				ret += structure.data.housePeopleCount;
			}
		}
		
		return ret;
	}
	
	/**
	 * A null player counts stores of every player. For example, two finished stores of one player
	 * with 3 and 2 employees of the given type give 5, and the same stores count 0 for any other
	 * player.
	 */
	public int getEmployeeCount(int type, Player player) {
		int ret = 0;
		
		for(int i = 0; i < structures.size(); i++) {
			if(structures.elementAt(i) instanceof Store) {
				Store store = (Store)structures.elementAt(i);
				if(!store.isUnderConstruction() && (player == null || player.equals(store.getPlayer()))) {
					// type -1 counts all employees
					ret += type == -1 ? store.totalEmployeeCount() : store.getEmployeeCount(type);
				}
			}
		}
		
		return ret;
	}
	
	// -----------------------------------------------------------------------
	// Animation callbacks
	// -----------------------------------------------------------------------
	
	public void pause() {
		SoundFactory.stopMusic();
	}
	
	/**
	 * Music restarts only if at least one robber is running, while pause stops it unconditionally;
	 * removePerson also stops it once the last robber is gone.
	 */
	public void resume() {
		boolean isRunning = false;
		for(int i = 0; i < robbers.size(); i++) {
			if(robbers.elementAt(i).isRunning()) {
				isRunning = true;
				break;
			}
		}
		if(isRunning) {
			SoundFactory.playMusic();
		}
	}
	
	// -----------------------------------------------------------------------
	// Happiness
	// -----------------------------------------------------------------------

	private void setHappiness(int newHappiness, Player p) {
		// Clamps only from below, so a value of 3 with a delta of -5 is stored as 0 rather than
		// -2.
		newHappiness = Utilities.clamp(newHappiness, 0, Integer.MAX_VALUE);
		((GameScene)scene).changeGoalValue(Goal.GOAL_HAPPINESS, 0, newHappiness, p, false);
	}

	public void changeHappinessBy(int delta) {
		changeHappinessBy(delta, null);
	}

	/**
	 * With a null player, every player's happiness changes, but only while the scene has a
	 * happiness goal. With a player given, that player's value changes whether or not the goal is
	 * present.
	 */
	public void changeHappinessBy(int delta, Player p) {
		Integer goalId = Goal.makeGoalId(Goal.GOAL_HAPPINESS);
		if(p == null) {
			// change global happiness, but only if the global happiness goal is in effect
			if(((GameScene)scene).goals.containsKey(goalId)) {
				for(Player player : ((GameScene)scene).players.values()) {
					int currHappiness = player.getGoalValue(goalId);
					setHappiness(currHappiness + delta, player);
				}
			}
		}
		else {
			// change personal happiness
			int currentHappiness = p.getGoalValue(goalId);
			setHappiness(currentHappiness + delta, p);
		}
	}
	
	// -----------------------------------------------------------------------
	// Appeal
	// -----------------------------------------------------------------------
	
	private void increaseAppealBy(Structure s) {
		((GameScene)scene).changeGoalValueBy(Goal.GOAL_APPEAL, s.data.appealPoints, s.getPlayer());
	}
	
	/**
	 * Uses the negated appealPoints of the same structure, so a settle followed by an unsettle
	 * leaves the owner's appeal goal unchanged.
	 */
	private void decreaseAppealBy(Structure s) {
		((GameScene)scene).changeGoalValueBy(Goal.GOAL_APPEAL, -s.data.appealPoints, s.getPlayer());
	}

	/**
	 * Sums appealPoints over structures whose player field equals p. Because the list holds only
	 * settled structures, blueprints add nothing, and a null player gives 0.
	 */
	public int getAppealPoints(Player p) {
		int ret = 0;
		if(p == null) {
			return ret;
		}

		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			if(p.equals(s.player)) {
				ret += s.data.appealPoints;
			}
		}
		
		return ret;
	}
	
	// -----------------------------------------------------------------------
	// Road tiles
	// -----------------------------------------------------------------------

	public RoadTile addRoadTile(int col, int row) {
		return addRoadTile(col, row, true);
	}

	/**
	 * Settled tiles go straight to the ground layer, and blueprint tiles go to the blueprint layer
	 * until settleRoadTile moves them.
	 */
	public RoadTile addRoadTile(int col, int row, boolean settled) {
		RoadTile road = new RoadTile(this, col, row, settled);
		
		if(settled) {
			groundLayer.addChild(road.node2d);
		}
		else {
			blueprintLayer.addChild(road.node2d);
		}

		return road;
	}
	
	/**
	 * The node comes off the blueprint layer before the blocking check. When the cell at the
	 * tile's first column and row blocks, the method returns with the tile unsettled and in
	 * neither layer.
	 */
	public void settleRoadTile(RoadTile road) {		
		if(!road.isSettled()) {
			blueprintLayer.removeChild(road.node2d);
			GridTile gt = grid.get(road.getFirstCol(), road.getFirstRow());
			if(gt != null && gt.isBlocking(road.getFirstCol(), road.getFirstRow())) {
				// abort placement
				return;
			}
			
			road.settle();
			groundLayer.addChild(road.node2d);
		}
	}
	
	/**
	 * A settled tile is cleared from the grid and from cached paths. Its four edge neighbours then
	 * redraw their bitmaps so their road shapes reflect the gap, and a GhostTile stamped with the
	 * current time marks the cell. A blueprint tile is only detached.
	 */
	public void removeRoadTile(RoadTile road) {		
		if(road.isSettled()) {
			groundLayer.removeChild(road.node2d);
			grid.removeGridData(road);
			grid.removeCachedPaths(road);
	
			int col = road.getFirstCol();
			int row = road.getFirstRow();
			GridTile neighbor;
			
			neighbor = grid.get(col - 1, row);
			if(neighbor instanceof RoadTile) {
				((RoadTile)neighbor).setBitmapByLocation(false);
			}
			
			neighbor = grid.get(col, row - 1);
			if(neighbor instanceof RoadTile) {
				((RoadTile)neighbor).setBitmapByLocation(false);
			}
			
			neighbor = grid.get(col + 1, row);
			if(neighbor instanceof RoadTile) {
				((RoadTile)neighbor).setBitmapByLocation(false);
			}
			
			neighbor = grid.get(col, row + 1);
			if(neighbor instanceof RoadTile) {
				((RoadTile)neighbor).setBitmapByLocation(false);
			}
			
			new GhostTile(this, col, row, System.currentTimeMillis());
		}
		else {
			blueprintLayer.removeChild(road.node2d);
		}
	}
	
	/**
	 * Discards the whole drag: base, target and every filler, including hidden spares. The spare
	 * list is emptied so the next road starts from none.
	 */
	public void removeRoadBlueprint(RoadTile base, RoadTile target) {
		removeRoadTile(base);
		removeRoadTile(target);
		
		for(int i=0; i<fillerTiles.size(); i++) {
			removeRoadTile(fillerTiles.elementAt(i));
		}
		fillerTiles.removeAllElements();
		
		fillerLength = 0;
	}
	
	/**
	 * Runs inside one iso-space batch, so all tile changes are committed together by commitBatch.
	 */
	public void settleRoadBlueprint(RoadTile base, RoadTile target) {
		isoSpace.startBatch();
			
		if(base != null) {
			// A drag that never left the base cell would put base and target on the same cell, so
			// base is removed and only target is settled.
			if(base.getFirstCol() == target.getFirstCol() && base.getFirstRow() == target.getFirstRow()) {
				removeRoadTile(base);
			}
			else {
				settleRoadTile(base);
			}
		}
		
		// Only the first fillerLength fillers are part of the road. Hidden spares beyond them are
		// removed, and the list is reset for the next drag.
		if(fillerTiles.size() > 0) {
			int i = 0;
			for(i = 0; i < fillerLength; i++) {
				settleRoadTile(fillerTiles.elementAt(i));
			}
			for(i = fillerLength; i < fillerTiles.size(); i++) {
				removeRoadTile(fillerTiles.elementAt(i));
			}
			fillerTiles.removeAllElements();
			fillerLength = 0;
		}
		
		// Target is settled last, after base and the fillers; it must not be null, unlike base.
		settleRoadTile(target);
		
		isoSpace.commitBatch();
	}
	
	/**
	 * Called as the pointer moves to (col,row). The road runs along a single axis from base:
	 * "horizontal" means the row change dominates, and a tie goes to the column axis. For example,
	 * base (10,10) and pointer (12,15) give rowDiff 5 and colDiff 2, so horizontal with stepDir
	 * +1. If grid.getLastFreeRow returns 15, fillerLength is 15-10-1 = 4, fillers go to rows 11 to
	 * 14 in column 10, and target goes to (10,15).
	 */
	public void repositionRoadBlueprint(RoadTile base, RoadTile target, int col, int row) {
		int rowDiff = row - base.getFirstRow();
		int colDiff = col - base.getFirstCol();
		
		boolean horizontal = Math.abs(rowDiff) > Math.abs(colDiff);
		
		// stepDir is the direction of each build step (+/- 1) along either horizontal or vertical
		int stepDir = 0;
		if(horizontal) {
			if(rowDiff != 0) {
				// Reduces the difference to its sign, so stepDir is +1 or -1, or stays 0 when the
				// pointer is on the base cell.
				stepDir = rowDiff / Math.abs(rowDiff);
			}
		}
		else {
			if(colDiff != 0) {
				stepDir = colDiff / Math.abs(colDiff);
			}
		}
		
		// find the last free cell on this road tile -- moving towards the new position
		int lastFreeRow = -1;
		int lastFreeCol = -1;
		if(horizontal) {
			lastFreeCol = base.getFirstCol();
			lastFreeRow = grid.getLastFreeRow(lastFreeCol, base.getFirstRow(), row, stepDir);
			// The clamp keeps fillerLength at 0 when the last free row is the base row or next to
			// it, where the subtraction would go negative.
			fillerLength = Utilities.clamp(Math.abs(lastFreeRow - base.getFirstRow()) - 1, 0, Integer.MAX_VALUE);
		}
		else {
			lastFreeRow = base.getFirstRow();
			lastFreeCol = grid.getLastFreeCol(lastFreeRow, base.getFirstCol(), col, stepDir);
			fillerLength = Utilities.clamp(Math.abs(lastFreeCol - base.getFirstCol()) - 1, 0, Integer.MAX_VALUE);
		}
		
		// adjust filler tiles
		int fillerCol = 0;
		int fillerRow = 0;
		for(int i = 0; i < fillerLength; i++) {
			// need new?
			if(fillerTiles.size() < i+1) {
				// Fillers are created on demand as unsettled tiles at (0,0) and positioned just
				// below; a fresh one is reused from then on.
				fillerTiles.addElement(addRoadTile(0, 0, false));
			}
			
			RoadTile fillerTile = fillerTiles.elementAt(i);
			fillerTile.node2d.visible = true;
			if(horizontal) {
				fillerCol = base.getFirstCol();
				fillerRow = base.getFirstRow() + (i + 1) * stepDir;
				fillerTile.setGridPosition(fillerCol, fillerRow);
			}
			else {
				fillerCol = base.getFirstCol() + (i + 1) * stepDir;
				fillerRow = base.getFirstRow();
				fillerTile.setGridPosition(fillerCol, fillerRow);
			}
		}
		// hide any excess filler tiles
		for(int i = fillerLength; i < fillerTiles.size(); i++) {
			RoadTile fillerTile = fillerTiles.elementAt(i);
			fillerTile.node2d.visible = false;
		}
		
		target.setGridPosition(lastFreeCol, lastFreeRow);
	}
	
	/**
	 * Converts a screen point to a tile through the iso space and returns the road tile on that
	 * cell, or null if the cell holds anything else or nothing.
	 */
	private RoadTile getRoadTileAt(float x, float y) {
		int col = isoSpace.getTileCol(x, y);
		int row = isoSpace.getTileRow(x, y);

		IsoObject isoObj = grid.getGridData(col, row);

		if(isoObj instanceof RoadTile) {
			return (RoadTile)isoObj;
		}
		
		return null;
	}
	
	// -----------------------------------------------------------------------
	// Structures (Store, Building, PoliceStation)
	// -----------------------------------------------------------------------

	public void addStructure(Structure s) {
		// Only a settled structure joins the list and raises appeal; a blueprint is just shown on
		// the blueprint layer.
		if(s.isSettled()) {
			townLayer.addChild(s.node2d);
			structures.add(s);
			increaseAppealBy(s);
		}
		else {
			blueprintLayer.addChild(s.node2d);
		}
	}
	
	/**
	 * Picks the class from the dictionary category, with police station, workshop, cinema and
	 * hotel as special buildings and plain Building for other ids in that category. Decor gets the
	 * base Structure, and an unlisted category returns null.
	 */
	public Structure createStructure(
			int col, int row,
			int structureId,
			boolean mirror,
			boolean settled,
			int status,
			Player p) {
		Structure structure = null;
		
		switch(StructureDictionary.getCategory(structureId)) {
		case StructureDictionary.CATEGORY_STORES:
			structure = new Store(this, col, row, structureId, mirror, settled, status, p);
			break;
		case StructureDictionary.CATEGORY_OTHER:
			switch(structureId) {
				case StructureDictionary.BUILDING_POLICE:
					structure = new PoliceStation(this, col, row, structureId, mirror, settled, status, p);
					break;
				case StructureDictionary.BUILDING_WORKSHOP:
					structure = new Workshop(this, col, row, structureId, mirror, settled, status, p);
					break;
				case StructureDictionary.BUILDING_CINEMA:
					structure = new Cinema(this, col, row, structureId, mirror, settled, status, p);
					break;
				case StructureDictionary.BUILDING_HOTEL:
					structure = new Hotel(this, col, row, structureId, mirror, settled, status, p);
					break;
				default:
					structure = new Building(this, col, row, structureId, mirror, settled, status, p);
					break;
			}
			break;
		case StructureDictionary.CATEGORY_DECOR:
			structure = new Structure(this, col, row, structureId, mirror, settled, status, p);
			break;
		}
		
		return structure;
	}
	
	public boolean settleStructure(Structure s) {
		// setSettled can refuse, and in that case nothing moves and the structure stays a
		// blueprint.
		if(!s.setSettled(true)) {
			return false;
		}
		
		blueprintLayer.removeChild(s.node2d);
		townLayer.addChild(s.node2d);
		structures.add(s);
		increaseAppealBy(s);
		
		return true;
	}
	
	public boolean unsettleStructure(Structure s) {
		if(!s.setSettled(false)) {
			return false;
		}
		
		// Walkers heading here are redirected before the structure leaves the list, so none keep a
		// structure outside the town as their target.
		redirectAllIncoming(s);
		
		blueprintLayer.addChild(s.node2d);
		townLayer.removeChild(s.node2d);
		structures.remove(s);
		decreaseAppealBy(s);
		
		return true;
	}
	
	private void redirectAllIncoming(Structure s) {
		// find anyone walking to this structure and sent them on their way
		for(int i=0; i<shoppers.size(); i++) {
			shoppers.elementAt(i).redirectIfGoingTo(s);
		}
		for(int i=0; i<police.size(); i++) {
			police.elementAt(i).redirectIfGoingTo(s);
		}
		for(int i=0; i<repairmen.size(); i++) {
			repairmen.elementAt(i).redirectIfGoingTo(s);
		}
	}
	
	/**
	 * Settled removal redirects walkers, drops cached paths and leaves the list first. For
	 * buildings it also releases the people tied to the building before the demolition steps run.
	 */
	public void removeStructure(Structure s) {
		if(s.isSettled()) {
			redirectAllIncoming(s);
			grid.removeCachedPaths(s);
			structures.remove(s);
			
			GameScene gs = (GameScene)scene;
			boolean refundCredit = true;
			if(s instanceof Building) {
				// if this is a building
				Building b = (Building)s;
				
				// Buildings still under construction give no cash refund and do not lower the
				// structures goal; other structures keep refundCredit true, so the goal drops but
				// no cash is paid.
				refundCredit = !b.isUnderConstruction();
				
				// clear/release everybody who knows they had a visit here
				for(int i=0; i<shoppers.size(); i++) {
					Shopper sh = shoppers.elementAt(i);
					sh.removeFromVisitedList(b);
				}
				for(int i=0; i<police.size(); i++) {
					Police p = police.elementAt(i);
					if(p.getStation().equals(b)) {
						removePerson(p);
						// removePerson takes the officer out of police, which shifts the next
						// officer into index i, so i is stepped back to visit it.
						i--;
					}
					else {
						p.removeFromVisitedList(b);
					}
				}
				for(int i=0; i<repairmen.size(); i++) {
					Repairman r = repairmen.elementAt(i);
					if(r.getWorkshop().equals(b)) {
						removePerson(r);
						i--;
					}
				}
				
				// if this is a building with people inside, hold off on removing it
				if(b.getPeopleCount() > 0) {
					// With people inside, removal is handed to scheduleRemoval and the method
					// returns before appeal, the town layer node and the grid data are touched.
					b.scheduleRemoval();
					return;
				}
				
				// refund the demolition value unless the building was still under construction
				if(refundCredit) {
					gs.increasePlayerCash(b.player, b.getDemolitionValue());
				}
				SoundFactory.playSound(GameActivity.SOUND_DEMOLITION);
			}
			
			decreaseAppealBy(s);
			townLayer.removeChild(s.node2d);
			// The grid keeps a ghost of the removed structure's data instead of clearing it like
			// removeRoadTile does.
			grid.ghostGridData(s);
			
			if(refundCredit) {
				gs.changeGoalValueBy(Goal.GOAL_STRUCTURES, s.data.id, -1, s.getPlayer());
			}
		}
		else {
			// unsettled structures live in the blueprint layer
			blueprintLayer.removeChild(s.node2d);
		}
	}
	
	/**
	 * A structure can move only when it is settled, not a building under construction or waiting
	 * to be destroyed, and no shopper, officer or robber is attached to it.
	 */
	private boolean canMove(Structure s) {
		if(!s.isSettled()) {
			return false;
		}
		if(s instanceof Building) {
			Building b = (Building)s;
			// A building under construction cannot be moved.
			if(b.status == Structure.STATUS_CONSTRUCTION) {
				return false;
			}
			if(b.isWaitingToBeDestroyed()) {
				return false;
			}
		}
		
		for(int i=0; i<shoppers.size(); i++) {
			Shopper sh = shoppers.elementAt(i);
			if(sh.attachedTo(s)) {
				return false;
			}
		}
		
		for(int i=0; i<police.size(); i++) {
			Police p = police.elementAt(i);
			if(p.attachedTo(s)) {
				return false;
			}
		}
		
		for(int i=0; i<robbers.size(); i++) {
			Robber r = robbers.elementAt(i);
			if(r.attachedTo(s)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean initMove(Structure s) {
		if(canMove(s)) {
			// The original position is saved before unsettling so cancelMove can put the structure
			// back.
			s.saveOriginalPosition();
			unsettleStructure(s);
			return true;
		}
		
		// Shows the unmovable indicator for 2000, in the units used by addStatusIndicator, to signal
		// the refused move.
		s.addStatusIndicator(Structure.StatusIndicator.STATUS_UNMOVABLE, 2000);
		return false;
	}
	
	/**
	 * Restores the saved position and settles again, ignoring whether setSettled accepts. The
	 * whole path cache is cleared, not just the paths of this structure.
	 */
	public void cancelMove(Structure s) {
		s.restoreOriginalPosition();
		settleStructure(s);
		grid.clearPathCache();
	}
	
	/**
	 * Robbers win any touch and get a hit area enlarged by twice their node height. Otherwise a
	 * road tile under the point is the first pick, and structures compete by z. A higher-z
	 * structure wins unless it is transparent at the point, and a lower-z one wins only when the
	 * current pick is a structure that is transparent there.
	 */
	public IsoObject getIsoObjectAt(float x, float y) {
		IsoObject ret = null;
		
		// robbers are easier to touch
		for(int i = 0; i < robbers.size(); i++) {
			Robber r = robbers.elementAt(i);
			if(r.node2d.containsPoint(x, y, r.node2d.getHeight() * 2f)) {
				ret = r;
				
				// if we've found a robber, return it straight away
				return ret;
			}
		}
		
		ret = getRoadTileAt(x, y);

		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);

			if(s.containsPoint(x, y)) {
				if(ret == null) {
					ret = s;
				}
				else {
					if(s.node2d.getZ() > ret.node2d.getZ()) {
						// structure is closer
						// skip transparent pixels
						if(!s.isTransparentAt(x, y)) {
							ret = s;
						}
					}
					else {
						// current pick is closer
						if(ret instanceof Structure) {
							// look through its transparent pixels
							if(((Structure)ret).isTransparentAt(x, y)) {
								ret = s;
							}
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds the unit price of every usable store, meaning settled, built and not waiting to be
	 * destroyed; a null player sums stores of all players.
	 */
	public int shoppingBasketSize(Player p) {
		int basket = 0;
		
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			
			// if not a store, or not for this player, or not yet settled, or under construction, skip it
			if(!(s instanceof Store) || (p != null && !p.equals(s.player)) || !s.isSettled() || s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()) {
				continue;
			}

			basket += ((Store)s).getUnitPrice();
		}
		
		return basket;
	}
	
	public Vector<Cinema> getCinemas() {
		Vector<Cinema> ret = new Vector<Cinema>();
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			if(!(s instanceof Cinema) || !s.isSettled() || s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()) {
				continue;
			}
			
			ret.add((Cinema)s);
		}
		return ret;
	}
	
	public Hotel getAvailableHotel() {
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			
			if(s instanceof Hotel) {
				Hotel h = (Hotel)s;
				if(h.isSettled() && !h.isUnderConstruction() && !h.isWaitingToBeDestroyed() && h.estimateAvailableCapacity() > 0) {
					return h;
				}
			}
		}
		return null;
	}
	
	/**
	 * Each warehouse adds 5%, so 3 warehouses give 1.15 with no upper limit.
	 */
	public float getInventoryCapacityMultiplier(Player player) {
		int warehouseCount = getStructureCount(StructureDictionary.BUILDING_WAREHOUSE, player);
		return 1f + 0.05f * warehouseCount;
	}
	
	public float getRepairCostMultiplier(Player player) {
		int workshopCount = getStructureCount(StructureDictionary.BUILDING_WORKSHOP, player);
		// Each workshop cuts 10% down to a floor of 0.1; for example, 4 workshops give 0.6, and 10
		// or more give 0.1.
		return Utilities.clampf(1f - 0.1f * workshopCount, 0.1f, 1f);
	}
	
	public float getInventoryCostMultiplier(Player player) {
		int warehouseCount = getStructureCount(StructureDictionary.BUILDING_WAREHOUSE, player);
		// Each warehouse cuts 10% down to a floor of 0.5; 3 warehouses give 0.7, and 6 give 0.4,
		// which clamps to 0.5.
		return Utilities.clampf(1f - 0.1f * warehouseCount, 0.5f, 1f);
	}
	
	public int getStructureCount(int searchStructureId, Player p) {
		return getStructureCount(searchStructureId, p, false);
	}
	
	/**
	 * Counts settled structures with this dictionary id owned by the player, skipping those with
	 * no owner. Passing true also counts ones under construction or waiting to be destroyed.
	 */
	public int getStructureCount(int structureId, Player player, boolean includeIncompleteStructures) {
		int ret = 0;
		
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			
			if(s.data.id != structureId) {
				continue;
			}
			
			Player p= s.getPlayer();
			if(p == null || !p.equals(player) || !s.isSettled() || (!includeIncompleteStructures && (s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()))) {
				continue;
			}

			ret++;
		}
		
		return ret;
	}
	
	/**
	 * Counts usable stores of the player that currently run a sale event.
	 */
	public int getSaleEventCount(Player player) {
		int ret = 0;
		
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			
			if(!(s instanceof Store)) {
				// skip non-stores
				continue;
			}
			
			Player p = s.getPlayer();
			if(p == null || !p.equals(player) || !s.isSettled() || s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()) {
				// skip if not the searched-for player, or unsettled or under construction
				continue;
			}

			if(((Store)s).hasSaleEvent()) {
				ret++;
			}
		}
		
		return ret;
	}

	/**
	 * Resets the salary flag on every store in the list, whatever its owner or state.
	 */
	public void resetSalaryFlags() {
		for(Structure s : structures) {
			if(s instanceof Store) {
				((Store)s).resetSalaryFlag();
			}
		}
	}

	/**
	 * Returns the first usable store of the player, in list order, that needs a repairman, or
	 * null; player must not be null.
	 */
	public Store getRepairableStore(Player player) {
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			
			if(!(s instanceof Store) || !player.equals(s.getPlayer()) || !s.isSettled() || s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()) {
				// skip non-stores, non-settled, or under construction
				continue;
			}

			Store store = (Store)s;
			if(store.needsRepairman()) {
				return store;
			}
		}
		
		return null;
	}
	
	/**
	 * Shoppers with includeInCount false are on the map but not in this count.
	 */
	public int getShopperCount() {
		int ret = 0;
		
		for(int i=0; i<shoppers.size(); i++) {
			if(shoppers.elementAt(i).includeInCount) {
				ret++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Sums capacity over usable regular stores only, of all players.
	 */
	public int getTotalCapacity() {
		int ret = 0;
		
		for(int i=0; i<structures.size(); i++) {
			Structure s = structures.elementAt(i);
			if(!(s instanceof Store)) {
				// skip non-stores
				continue;
			}
			
			Store store = (Store)s;
			if(!store.isRegularStore()) {
				// skip non-regular stores
				continue;
			}

			if(!s.isSettled() || s.isUnderConstruction() || ((Building)s).isWaitingToBeDestroyed()) {
				continue;
			}
			
			ret += store.getCapacity();
		}
		
		return ret;
	}
	
	// -----------------------------------------------------------------------
	// People (shoppers, police, robbers, repairmen)
	// -----------------------------------------------------------------------
	
	public Person addPerson(int col, int row, int type) {
		Person p = null;
		
		switch(PeopleDictionary.getCategory(type)) {
		case PeopleDictionary.CATEGORY_SHOPPER:
			p = getPersonFromPool(shopperPool);
			if(p == null) {
				p = new Shopper(this, col, row, type);
			}
			else {
				p.init(this, col, row, type);
			}
			shoppers.addElement((Shopper)p);
			break;
		case PeopleDictionary.CATEGORY_POLICE:
			p = new Police(this, col, row, type);
			police.addElement((Police)p);
			break;
		case PeopleDictionary.CATEGORY_ROBBER:
			p = getPersonFromPool(robberPool);
			if(p == null) {
				p = new Robber(this, col, row, type);
			}
			else {
				p.init(this, col, row, type);
			}
			robbers.addElement((Robber)p);
			break;
		case PeopleDictionary.CATEGORY_REPAIRMEN:
			p = new Repairman(this, col, row, type);
			repairmen.addElement((Repairman)p);
			break;
		}
		
		townLayer.addChild(p.node2d);
		return p;
	}
	
	/**
	 * Takes the last element so the pool works as a stack, and returns null when the pool is
	 * empty.
	 */
	private <T> T getPersonFromPool(Vector<T> pool) {
		int poolSize = pool.size();
		if(poolSize == 0) {
			return null;
		}
		
		T person = pool.lastElement();
		pool.removeElementAt(poolSize - 1);
		return person;
	}
	
	public void removePerson(Person p) {
		removePerson(p, true);
	}
	
	/**
	 * The node leaves the town layer for every category, and cleanup runs last, after a shopper or
	 * robber has already gone back to its pool.
	 */
	public void removePerson(Person p, boolean checkForDayEnd) {
		townLayer.removeChild(p.node2d);
		
		switch(p.getCategory()) {
		case PeopleDictionary.CATEGORY_SHOPPER:
			shopperPool.addElement((Shopper)p);

			shoppers.remove(p);
			if(checkForDayEnd) {
				checkForDayEnd();
			}
			break;
		case PeopleDictionary.CATEGORY_POLICE:
			police.remove(p);
			break;
		case PeopleDictionary.CATEGORY_ROBBER:
			Robber r = (Robber)p;
			robberPool.addElement(r);

			robbers.remove(p);
			// Music stops when the last robber is removed, matching resume, which restarts it only
			// while a robber runs.
			if(robbers.size() == 0) {
				SoundFactory.stopMusic();
			}
			
			// stop any cop running after this robber
			for(int i=0; i<police.size(); i++) {
				police.elementAt(i).stopChasing(r);
			}
			if(checkForDayEnd) {
				checkForDayEnd();
			}
			break;
		case PeopleDictionary.CATEGORY_REPAIRMEN:
			repairmen.remove(p);
			break;
		}
		
		p.cleanup();
	}
	
	/**
	 * The day ends only when no shoppers and no robbers are left and the train reports no more
	 * trains. Leftovers are then cleared and GameScene starts the new day.
	 */
	public synchronized void checkForDayEnd() {
		if(shoppers.size() == 0 && robbers.size() == 0 && train.noMoreTrains()) {
			removeRemainingPeople();
			
			((GameScene)scene).startNewDay();
		}
	}
	
	// only happens at the end of a day
	public void removeRemainingPeople() {
		while(shoppers.size() > 0) {
			removePerson(shoppers.lastElement(), false);
		}
		while(robbers.size() > 0) {
			removePerson(robbers.lastElement(), false);
		}
	}
	
	public void kickStartOfficers() {
		for(Police p : police) {
			p.kickStart();
		}
	}
	
	/**
	 * Does nothing if the robber has already left; otherwise the first officer whose startChase
	 * accepts takes the chase, and the others are not asked.
	 */
	public void sendOfficer(Robber r) {
		if(robbers.contains(r)) {
			for(int i = 0; i < police.size(); i++) {
				if(police.elementAt(i).startChase(r)) {
					break;
				}
			}
		}
	}
	
	/**
	 * The shopper is removed before the robber is added, and the robber appears on the shopper's
	 * cell carrying cash stolen from the store. It runs for the station cross cell while an
	 * officer is dispatched.
	 */
	public void turnIntoRobber(Shopper shopper, Store store) {
		removePerson(shopper);
		Robber robber = (Robber)addPerson(shopper.getFirstCol(), shopper.getFirstRow(), PeopleDictionary.ROBBER);
		robber.setCash(store.stealCash());
		robber.setRobbedStore(store);
		robber.setRunMode(true);
		// Sends the robber to the station cross cell in run mode.
		robber.goToNewTarget(Grid.stationCrossCol, Grid.stationCrossRow, null, false, false);
		sendOfficer(robber);
	}
	
	/**
	 * Returns the first usable store in list order with a sale event that the shopper has not yet
	 * visited; a null shopper takes the first such store.
	 */
	public Store getNextSaleStore(Shopper shopper) {
		for(int i = 0; i < structures.size(); i++) {
			if(!(structures.elementAt(i) instanceof Store)) {
				continue;
			}
			
			Store s = (Store)structures.elementAt(i);
			if(s.hasSaleEvent() && s.isSettled() && !s.isUnderConstruction() && !s.isWaitingToBeDestroyed()) {
				if(shopper == null) {
					return s;
				}
				
				if(!shopper.hasVisited(s))	{
					return s;
				}
			}
		}
		return null;
	}
	
	// -----------------------------------------------------------------------
	// Persistence
	// -----------------------------------------------------------------------
	
	public void createFromJSON(JSONObject json) {
		if(json == null) {
			return;
		}
		
		isoSpace.startBatch();
			
		try {
			createRoadTilesFromJSON(json);
		}
		catch (JSONException e) {
			if(GameActivity.DEBUG_MODE) System.out.println("ERROR loading road tiles: " + e.toString());
		}
		
		try {
			createStructuresFromJSON(json);
		}
		catch (JSONException e) {
			if(GameActivity.DEBUG_MODE) System.out.println("ERROR loading structures: " + e.toString());
		}
		
		isoSpace.commitBatch();
	}
	
	private void createRoadTilesFromJSON(JSONObject json) throws JSONException {
		JSONArray roads = json.optJSONArray("ROADS");
		if(roads == null) {
			return;
		}
		
		for(int i = 0; i < roads.length(); i++) {
			JSONObject road = roads.getJSONObject(i);
			// Road tiles are created already settled, so they go straight to the ground layer.
			addRoadTile(road.getInt("col"), road.getInt("row"));
		}
	}
	
	private void createStructuresFromJSON(JSONObject json) throws JSONException {
		JSONArray structures = json.optJSONArray("STRUCTURES");
		if(structures == null) {
			return;
		}
		
		for(int i = 0; i < structures.length(); i++) {
			JSONObject structure = structures.getJSONObject(i);
			createStructureFromJSONRecord(structure);
		}
	}
	
	private void createStructureFromJSONRecord(JSONObject structureRecord) throws JSONException {
		if(structureRecord == null) {
			return;
		}
		
		// Create a fresh structure with the bare minimum data
		int structureId = structureRecord.getInt("structure_id");
		// p is null when no loaded player matches the record's player_id.
		Player p = ((GameScene)scene).players.get(structureRecord.optString("player_id"));
		
		// Built as settled, with the record's status; initFromJSON then fills the rest before
		// addStructure puts it on the town layer and raises its owner's appeal.
		Structure structure = createStructure(
				structureRecord.getInt("col"),
				structureRecord.getInt("row"),
				structureId,
				structureRecord.getBoolean("mirror"),
				true,
				structureRecord.getInt("status"),
				p);
		
		// fill in the remaining details from the record
		structure.initFromJSON(structureRecord);
		
		// and then add the structure to the layer
		addStructure(structure);
	}
	
	/**
	 * Saves roads found on the grid map and all structures except fixed ones. On a JSON error the
	 * partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		
		try {
			JSONArray roads = new JSONArray();
			
			int j = 0;
			// Loops column-major but indexes map[row][col], so grid.map is stored row-first; the
			// 80 bounds must match GameData.GRID_WIDTH and GRID_HEIGHT, the size of the grid built in
			// the constructor.
			for(int col = 0; col < 80; col++) {
				for(int row = 0; row < 80; row++) {
					GridTile gt = grid.map[row][col];
					if(gt instanceof RoadTile) {
						// j numbers the array positions densely, so cells without roads leave no
						// gaps.
						roads.put(j++, ((RoadTile)gt).toJSON());
					}
				}
			}
			
			ret.put("ROADS", roads);
			
			j = 0;
			JSONArray strux = new JSONArray();
			for(Structure s : structures) {
				// fixed structures are not saved
				if(s.data.isFixedStructure) {
					continue;
				}
				
				strux.put(j++, s.toJSON());
			}
			ret.put("STRUCTURES", strux);

		} catch (JSONException e) {
			if(GameActivity.DEBUG_MODE) System.out.println("ERROR while serializing map: " + e.toString());
		}
		
		return ret;
	}
}
