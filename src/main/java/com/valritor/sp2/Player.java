/*
 * Keeps a player's id, name, type, cash and per-goal progress values, writes them to JSON and
 * reads them back, and for AI players runs one turn of automated play. doPlayerLogic hands an
 * AiTask to the activity's work queue. The task services the player's own stores and stations, may
 * build a police station, and then tries to buy or build a store type picked by a weighted random
 * draw. Building runs a breadth-first search over walkable tiles from a fixed start tile. When no
 * spot is found, mapHasRoom is cleared until a timer action completes and onActionComplete sets it
 * again.
 */
package com.valritor.sp2;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.Node;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player implements JSONSerializable, ActionCallback
{
   public static final int PLAYER_HUMAN = 0;
   public static final int PLAYER_AI = 1;
   public static final int PLAYER_NEUTRAL = 2;

   /**
    * Result codes of acquireStore; in AiTask.run only RESULT_NO_ROOM starts the build lock.
    */
   private static final int RESULT_SUCCESS = 0;
   private static final int RESULT_NO_ROOM = 1;
   private static final int RESULT_NOT_ENOUGH_CASH = 2;
   private static final int RESULT_ERROR = 3;

   private int type = PLAYER_HUMAN;
   private String id;
   private int primaryCash;
   private String displayName;
   /**
    * Maps goal id to a mutable wrapper, so setGoalValue can update an existing entry in place.
    */
   private Hashtable<Integer,GoalValue> goalValues = new Hashtable<Integer,GoalValue>();

   // AI variables
   private Player instance; // for timer callback
   /**
    * Set for the length of AiTask.run so that a task starting while another is still running
    * returns at once.
    */
   private boolean aiLocked = false;
   /**
    * Cleared when a build search finds no spot; doPlayerLogic ANDs it into isArmed, so no building
    * is attempted until onActionComplete sets it again.
    */
   private boolean mapHasRoom = true;
   private TimerAction buildLock;
   /**
    * Visited flags for the build search, indexed through Grid.colToIndex/rowToIndex and reset at
    * the start of every search.
    */
   private boolean[][] settled;
   private Vector<TilePosition> queue;
   private Vector<TilePosition> workingSet;
   private Vector<Integer> triedShapes;
   /**
    * Two placement stubs per search: index 0 unmirrored, index 1 mirrored.
    */
   private BuildingStub[] stub;
   /**
    * Store type id mapped to its draw weight, the share of that type's maxCount still unbuilt by
    * this player.
    */
   private Hashtable<Integer,Float> candidates;


   public Player(int type, String id)
   {
      super();
      this.type = type;
      this.id = id;
      // Kept so AiTask can pass this player to TimerAction as the callback for the build lock.
      instance = this;

      // The search queues, stubs, settled grid and candidates table are only created here, and the
      // AI methods use them, so the AI turn needs a player built with PLAYER_AI.
      if (type == PLAYER_AI) {
         initAIDataStructures();
      }
   }

   public JSONObject toJSON()
   {
      JSONObject json = new JSONObject();
      try {
         json.put("player_id", id);
         json.put("name", displayName);
         json.put("type", type);
         json.put("dollars", primaryCash);

         // GOALS is written only when at least one goal is tracked; fromJSON treats a missing
         // array as no goals.
         if (goalValues.size() > 0) {
            JSONArray array = new JSONArray();
            JSONObject object;
            Iterator<Integer> iter = goalValues.keySet().iterator();
            Integer goalId;

            while(iter.hasNext()) {
               goalId = iter.next();
               object = new JSONObject();
               object.put("goal_id", goalId.intValue());
               object.put("goal_value", getGoalValue(goalId));
               array.put(object);
            }

            json.put("GOALS", array);
         }
      }
      catch (JSONException je) { if (GameActivity.DEBUG_MODE) { System.out.println("ERROR in Player.toJSON: " + je.toString()); } }

      // On a JSONException the fields put so far are still returned.
      return json;
   }

   public static Player fromJSON(JSONObject json)
   {
      try {
         // type, player_id and dollars are required: a missing one throws JSONException and the
         // method returns null, while name and GOALS are optional.
         int type = json.getInt("type");
         String id = json.getString("player_id");
         // Going through the constructor means a restored AI player gets its AI structures.
         Player player = new Player(type, id);
         player.primaryCash = json.getInt("dollars");
         player.displayName = json.optString("name");

         JSONArray array = json.optJSONArray("GOALS");
         JSONObject object;

         if (array != null) {
            for (int i=0; i<array.length(); i++) {
               object = array.getJSONObject(i);
               // If goal_id repeats, the later entry replaces the earlier one.
               player.goalValues.put(object.getInt("goal_id"), new GoalValue(object.getInt("goal_value")));
            }
         }
         return player;
      }
      catch (JSONException je) { if (GameActivity.DEBUG_MODE) { System.out.println("ERROR in Player.fromJSON: " + je.toString()); } }
      return null;
   }

   private void initAIDataStructures()
   {
      queue = new Vector<TilePosition>();
      workingSet = new Vector<TilePosition>();
      stub = new BuildingStub[2];
      settled = new boolean[GameData.GRID_WIDTH][GameData.GRID_HEIGHT];
      candidates = new Hashtable<Integer,Float>();
   }

   public final int getType() { return this.type; }
   public final String getId() { return this.id; }
   public final int getCash() { return this.primaryCash; }
   public final void setCash(int amount) { this.primaryCash = amount; }
   public final void addCash(int amount) { this.primaryCash += amount; }

   /**
    * Goals never set read as 0.
    */
   public int getGoalValue(Integer id)
   {
      GoalValue wrapper = goalValues.get(id);
      if (wrapper == null) {
         return 0;
      }
      return wrapper.value;
   }

   public void setGoalValue(Integer id, int value)
   {
      if (goalValues.containsKey(id)) {
         goalValues.get(id).value = value;
      }
      else {
         goalValues.put(id, new GoalValue(value));
      }
   }

   public void initGoalValue(Goal goal, IsoLayer layer)
   {
      // A goal that already has a value keeps it, so calling this again does not reset progress.
      if (goalValues.containsKey(goal.id)) {
         return;
      }

      int initialValue = 0;

      // A goal type not listed here is stored with value 0.
      switch(goal.type)
      {
         case Goal.GOAL_STRUCTURES: initialValue = layer.getStructureCount(goal.subjectId, this); break; // structures
         case Goal.GOAL_APPEAL: initialValue = layer.getAppealPoints(this); break; // appeal
         case Goal.GOAL_CASH: initialValue = getCash(); break; // cash
         case Goal.GOAL_EVENTS: initialValue = layer.getSaleEventCount(this); break; // sales
         case Goal.GOAL_EMPLOYEES: initialValue = layer.getEmployeeCount(goal.subjectId, this); break; // employees
      }

      setGoalValue(goal.id, initialValue);
   }

   public void doPlayerLogic(IsoLayer layer, boolean isArmed)
   {
      // With isArmed true but mapHasRoom false, the task runs with canBuild false and can only buy
      // existing stores.
      isArmed = (isArmed && mapHasRoom); // build lock override
      ((GameActivity)GameActivity.sharedInstance).workQueue.execute(new AiTask(layer, isArmed));
   }

   private boolean canHavePolice(IsoLayer layer)
   {
      GameScene scene = (GameScene)layer.scene;
      // A station is wanted only if robbers can appear, the player's XP, cash and store count
      // allow it, and the two players' baskets together reach the minimum.
      if (scene.robberProbability <= 0) {
         return false;
      }

      StructureDictionary.StructureData data = StructureDictionary.dictionary.get(StructureDictionary.BUILDING_POLICE);
      if (data.minXP > GameData.getPlayerXP()) {
         return false;
      }
      // Cash must cover the building plus the first hiring cost, for example 300 + 50 needs at
      // least 350.
      if (getCash() < (data.cost + data.employeeHiringCost[0])) {
         return false;
      }
      if (layer.getStructureCount(StructureDictionary.BUILDING_POLICE, this, true) >= 1) {
         return false;
      }

      return ((layer.shoppingBasketSize(scene.autoPlayer) + layer.shoppingBasketSize(scene.localPlayer)) >= GameData.POLICE_MIN_SHOPPING_BASKET);
   }

   private int acquireStore(IsoLayer layer, boolean canBuild)
   {
      // Rebuilds candidates, then repeatedly draws a type: buy an existing one if possible,
      // otherwise try to build it, otherwise drop it from the draw.
      makeStoreList(layer);

      if (triedShapes == null) {
         triedShapes = new Vector<Integer>();
      }
      else {
         triedShapes.removeAllElements();
      }

      // Stays RESULT_NOT_ENOUGH_CASH when no type is affordable, or when nothing could be bought
      // and building was not allowed.
      int result = RESULT_NOT_ENOUGH_CASH;

      while (candidates.keySet().size() > 0)
      {
         // chooseStoreId returns -1 when the random rank lands on no interval, for example a rank
         // of exactly 0.
         int id = chooseStoreId(candidates);
         if (id < 0) {
            return RESULT_ERROR;
         }
         if (buyStore(id, layer)) {
            return RESULT_SUCCESS;
         }

         if (canBuild) {
            // test for shape signature to filter out duplicate tests
            int signature = getShapeSignature(id);
            // Types with equal signatures are treated as one footprint, so a footprint that
            // already failed the search is not searched again.
            if (triedShapes.contains(signature) == false) {
               if (buildNewBuilding(id, layer)) {
                  return RESULT_SUCCESS;
               }
               result = RESULT_NO_ROOM;
               triedShapes.add(signature);
            }
         }

         // Removing the drawn id shrinks the table each pass, so the loop ends.
         candidates.remove(id);
      }

      return result;
   }

   private int getShapeSignature(int id)
   {
      // want a unique int from the components of the buildable area shape
      // width, height, entrance col, entrance row, entrance type

      StructureDictionary.StructureData data = StructureDictionary.dictionary.get(id);
      if (data != null) {
         // Packs one decimal digit per field: entranceType 1, width 3, height 2, entranceCol 1,
         // entranceRow 0 gives 13210. Distinct only while each of the lower four fields is below
         // 10.
         return (data.entranceType*10000) + (data.widthTiles*1000) + (data.heightTiles*100) + (data.entranceCol*10) + data.entranceRow;
      }

      if (GameActivity.DEBUG_MODE) { System.out.println("ERROR in getShapeSignature"); }
      // Unknown ids all share signature 0.
      return 0;
   }

   private boolean buildNewBuilding(int id, IsoLayer layer)
   {
      Grid grid = layer.grid;

      // Empties lists left over from the previous search, including one that returned early.
      queue.removeAllElements();
      workingSet.removeAllElements();

      // search always starts at tile 16, 3
      TilePosition buildPosition = grid.getTilePosition(16, 3);
      GridTile tile = grid.get(buildPosition.col, buildPosition.row);
      // If the start tile is missing or not walkable there is nothing to attach to, so the search
      // fails at once.
      if (tile == null || tile.isWalkable(buildPosition.col, buildPosition.row) == false) {
         return false;
      }
      queue.add(buildPosition);

      int i;
      BuildingStub stub;
      // Fresh stubs for the requested id each call; the mirrored one is tried second at every
      // tile.
      for (i=0; i<2; i++)
      {
         stub = this.stub[i] = new BuildingStub(id, layer);
         stub.setMirror(i==1);
      }

      for (boolean[] setting : settled) {
         Arrays.fill(setting, false);
      }

      int col, row;

      while (queue.size() > 0)
      {
         // Processes one distance level at a time: workingSet holds the current frontier while
         // queue collects the next, so tiles nearer the start are tried first.
         workingSet.addAll(queue);
         queue.removeAllElements();

         for (TilePosition position : workingSet)
         {
            col = position.col;
            row = position.row;

            for (i=0; i<2; i++) {
               if (attachBuilding(this.stub[i], col, row)) {
                  return true;
               }
            }

            // Marked after trying, so addToQueue will not enqueue this tile again.
            settled[grid.colToIndex(col)][grid.rowToIndex(row)] = true;

            // breadth-first search the game grid
            addToQueue(queue, grid, settled, col-1, row);
            addToQueue(queue, grid, settled, col, row-1);
            addToQueue(queue, grid, settled, col+1, row);
            addToQueue(queue, grid, settled, col, row+1);
         }

         workingSet.removeAllElements();
      }

      return false;
   }

   /**
    * Places the stub so its entrance faces the walkable tile. For a row entrance with width 3 and
    * entranceRow 1 at tile (10,5), it tries origin (7,4) to the left, then (11,4) to the right;
    * column entrances try above, then below.
    */
   private boolean attachBuilding(BuildingStub stub, int col, int row)
   {
      if (stub.hasRowEntrance())
      {
         if (createBuilding(stub, col - stub.getWidthTiles(), row - stub.data.entranceRow)) {
            return true;
         }
         if (createBuilding(stub, col + 1, row - stub.data.entranceRow)) {
            return true;
         }
      }

      if (stub.hasColEntrance())
      {
         if (createBuilding(stub, col - stub.data.entranceCol, row - stub.getHeightTiles())) {
            return true;
         }
         if (createBuilding(stub, col - stub.data.entranceCol, row + 1)) {
            return true;
         }
      }

      return false;
   }

   private void addToQueue(Vector<TilePosition> queue, Grid grid, boolean[][] settled, int col, int row)
   {
      // Bounds are checked first because settled is indexed directly and would otherwise go out of
      // range.
      if (grid.isInsideGrid(col, row) == false)        { return; }
      if (settled[grid.colToIndex(col)][grid.rowToIndex(row)]) { return; }

      GridTile tile = grid.get(col, row);
      if (tile == null || tile.isWalkable(col, row) == false) { return; }
      queue.add(grid.getTilePosition(col, row));
   }

   private boolean createBuilding(BuildingStub stub, int col, int row)
   {
      stub.setGridPosition(col, row);
      // Placement needs a free footprint and a passing attachment check; the building's cost is
      // then taken through the scene.
      if (stub.isBlocked() == false && stub.isAttached()) {
         Structure structure = stub.layer.createStructure(col, row, stub.data.id, stub.isMirror(), true, 0, this);
         stub.layer.addStructure(structure);
         ((GameScene)stub.layer.scene).increasePlayerCash(this, -stub.data.cost);
         return true;
      }

      return false;
   }

   /**
    * Roulette draw: with weights 0.5 and 1.0 the total is 1.5, and a rank of 0.7 falls in (0.5,
    * 1.5], so the second id in enumeration order is returned.
    */
   private int chooseStoreId(Hashtable<Integer,Float> candidates)
   {
      // find total weight for given candidate set
      float max = 0;
      for (Float value : candidates.values()) {
         max += value.floatValue();
      }

      // get a random rank
      float rank = (float)(Math.random() * max);

      // pick a weighted random candidate
      float min = 0;
      Integer candidateId;

      for (Enumeration<Integer> en = candidates.keys(); en.hasMoreElements(); )
      {
         candidateId = en.nextElement();
         max = min + candidates.get(candidateId).floatValue();

         if (rank > min && rank <= max) { // note: only finds a result when max>0
            return candidateId.intValue();
         }
         min = max;
      }

      return -1;
   }

   private void makeStoreList(IsoLayer layer)
   {
      // Rebuilt from the dictionary on every call.
      candidates.clear();

      int availableSlots, count, totalMax;

      for (StructureDictionary.StructureData data : StructureDictionary.dictionary.values())
      {
         // budget assumes 20% of the inventory capacity is bought up front
         if (data.category != StructureDictionary.CATEGORY_STORES) { continue; }
         if (data.minXP > GameData.getPlayerXP()) { continue; }
         // Affordability includes a fifth of the starting stock: cost 100, hiring 20, unit cost 2
         // and capacity 50 need 100 + 20 + 20 = 140 cash.
         if ((data.cost + data.employeeHiringCost[0] + (data.inventoryUnitCost*0.20f*data.inventoryCapacity)) > getCash()) { continue; }

         count = layer.getStructureCount(data.id, this, true);
         if ((totalMax = data.maxCount) <= count) { continue; }
         availableSlots = totalMax - count;
         // With maxCount 4 and one already owned, the weight is 3/4 = 0.75; types at their maximum
         // are skipped, so every weight is above 0.
         candidates.put(data.id, ((float)availableSlots/totalMax));
      }
   }

   /**
    * For each of the player's active stores: hire one tier-0 employee if it has none, buy 20%
    * inventory when stock is below 5, and repair if needed. Own stations with no officers hire
    * one.
    */
   private void doMaintenance(IsoLayer layer)
   {
      Structure structure;
      Store store;
      PoliceStation station;

      for (int i=0; i<layer.structures.size(); i++)
      {
         structure = layer.structures.elementAt(i);

         if (structure instanceof Store) {
            store = (Store)structure;
            if (this.equals(store.player)==false || store.isUnderConstruction() || store.isWaitingToBeDestroyed()) { continue; }
            if (store.totalEmployeeCount() == 0) {
               store.hireEmployees(0, 1);
            }
            if (store.getInventory() < 5) {
               store.purchaseInventory(0.2f);
            }
            if (store.needsRepairman()) {
               store.repair();
            }
         }
         else if (structure instanceof PoliceStation) {
            station = (PoliceStation)structure;
            if (this.equals(station.player) && station.getOfficerCount() == 0) {
               station.hireOfficers(1, true);
            }
         }
      }
   }

   /**
    * Hires at most one worker per call: in the first of the player's active stores, it picks the
    * tier with the most free slots (ties keep the lower tier) and stops once a hire succeeds.
    */
   private void hireEmployee(IsoLayer layer)
   {
      Structure structure;
      Store store;
      PoliceStation station;
      int emp, slots, avail;

      for (int j=0; j<layer.structures.size(); j++)
      {
         structure = layer.structures.elementAt(j);

         if (structure instanceof Store) {
            store = (Store)structure;
            if (this.equals(store.player)==false || store.isUnderConstruction() || store.isWaitingToBeDestroyed()) { continue; }

            emp = -1;
            slots = -1;
            for (int i=0; i<3; i++)
            {
               avail = store.data.employeeMaxCount[i] - store.getEmployeeCount(i);

               if (avail > slots) {
                  emp = i;
                  slots = avail;
               }
            }

            if (slots > 0 && store.hireEmployees(emp, 1) > 0) {
               return;
            }
         }
         else if (structure instanceof PoliceStation) {
            station = (PoliceStation)structure;
            if (this.equals(station.player) && station.getOfficerCount() == 0) {
               if(station.hireOfficers(1, true) > 0) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Takes over the first store of this type that belongs to someone else, is for sale and has a
    * sale price within the player's cash.
    */
   private boolean buyStore(int structureId, IsoLayer layer)
   {
      Store store;
      Structure structure;

      for (int i=0; i<layer.structures.size(); i++)
      {
         structure = layer.structures.elementAt(i);

         if (structure.data.id == structureId && structure instanceof Store)
         {
            store = (Store)structure;

            if (this.equals(store.player) == false && store.isForSale() && store.getSalePrice() <= getCash()) {
               store.setForSale(false);
               store.transferOwnership(this);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Only completion of the build-lock timer matters; other actions are ignored.
    */
   public void onActionComplete(Action action, Node sender)
   {
      // release build lock
      if (action.equals(buildLock)) {
         mapHasRoom = true;
      }
   }


   /**
    * Runs one AI turn on the work queue thread for the given layer.
    */
   private class AiTask implements Runnable
   {
      private IsoLayer layer;
      private boolean canBuild = false;

      public AiTask(IsoLayer layer, boolean canBuild)
      {
         this.layer = layer;
         this.canBuild = canBuild;
      }

      public void run()
      {
         if (aiLocked) { return; }
         aiLocked = true;

         // maintain stores
         doMaintenance(layer);

         // if have no police but should, try to immediately build a police station
         if (canHavePolice(layer)) {
            // The result is ignored; if no spot is found, the store step still runs this turn.
            buildNewBuilding(StructureDictionary.BUILDING_POLICE, layer);
         }

         int result = acquireStore(layer, canBuild);

         if (result == RESULT_NO_ROOM) {
            mapHasRoom = false;
            // A new lock replaces any earlier reference; while it runs, doPlayerLogic passes
            // canBuild false.
            buildLock = new TimerAction(60000, 0, instance);
            layer.addAction(buildLock);
         }

         // While building is locked, the turn hires staff instead.
         if (mapHasRoom == false) {
            hireEmployee(layer);
         }

         aiLocked = false;
      }
   }


   /**
    * Mutable holder so a goal value can be changed without replacing the table entry.
    */
   private static final class GoalValue
   {
      int value;

      public GoalValue(int value)
      {
         this.value = value;
      }
   }

}
