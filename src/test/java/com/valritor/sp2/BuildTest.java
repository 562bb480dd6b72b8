package com.valritor.sp2;

import com.valritor.nuts.Director;
import com.valritor.nuts.Host;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 12-15: building a structure, roads, demolition and moving, on a running map. */
public class BuildTest extends OnMap {

	// StructureSelectorScene: group buttons, the first tile and its "i", the fourth tile
	static final float GROUP_Y = 88, STORES = 72, OTHER = 184, TILE_Y = 250, TILE_1 = 107, TILE_4 = 677;

	@Test
	public void buildStoreFromTheSelector() throws Exception {
		play(1); // road along row 3; goal: two ice cream shops
		Host.tap(SLOT_1, SLOT_Y); // Build
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		Host.tap(STORES, GROUP_Y);
		Host.tap(TILE_1, TILE_Y); // Ice Cream Shop, $1000
		assertSame(game, Director.getScene());
		dragBlueprint(27, 2, 20, 4);
		Host.tap(SLOT_1, SLOT_Y); // OK

		Store shop = (Store) layer.grid.getGridData(21, 5); // entrance tile, next to road (21, 3)
		assertEquals(20, shop.getFirstCol());
		assertTrue(shop.isSettled() && shop.isUnderConstruction());
		// 10000 to start, less the shop's $1000.
		assertEquals(9000, me.getCash());
		// Past the end of construction. Only then does the shop count towards the goal.
		Host.step(10100);
		assertFalse(shop.isUnderConstruction());
		assertEquals(1, me.getGoalValue(Goal.makeGoalId(2, 112)));
	}

	@Test
	public void roadFromTheRoadButton() throws Exception {
		play(0); // road along row 3, cols 16-28
		Host.tap(SLOT_2, SLOT_Y); // Road
		Host.tap(x(28, 2), y(28, 2) + LIFT); // the first release fixes the origin
		// Rows 2 to -3 of column 28: six road tiles, checked below. Row -4 stays empty.
		drag(x(28, 2), y(28, 2) + LIFT, x(28, -3), y(28, -3) + LIFT);
		Host.tap(SLOT_1, SLOT_Y); // OK
		for (int row = -3; row <= 2; row++)
			assertTrue(((RoadTile) layer.grid.getGridData(28, row)).isSettled());
		// The road ends exactly where the drag ended.
		assertNull(layer.grid.getGridData(28, -4));
	}

	@Test
	public void demolishMarksThenRemoves() throws Exception {
		play(1);
		Store shop = put(112, 20, 4, me);
		Host.tap(SLOT_3, SLOT_Y); // Demolish
		// The tap only marks the store. It stays on the map until OK.
		tapTile(21, 5);
		assertTrue(shop.isMarkedForRemoval());
		Host.tap(SLOT_1, SLOT_Y); // OK
		assertFalse(layer.structures.contains(shop));
		assertFalse(layer.grid.getGridData(21, 5) instanceof Store);
		assertEquals(10000 - 500, me.getCash()); // an empty store costs 500 to pull down
	}

	@Test
	public void moveStructure() throws Exception {
		play(1);
		Store shop = put(112, 20, 4, me);
		Host.tap(SLOT_4, SLOT_Y); // Move
		tapTile(21, 5);
		assertFalse(shop.isSettled());
		drag(x(21, 5), y(21, 5), x(18, 5), y(18, 5) + 4); // three tiles along the road
		Host.tap(SLOT_1, SLOT_Y); // OK
		assertTrue(shop.isSettled());
		// Moved three tiles left, the store's first column goes from 20 to 17, and it covers (18,
		// 5).
		assertEquals(17, shop.getFirstCol());
		assertSame(shop, layer.grid.getGridData(18, 5));
		assertEquals(10000, me.getCash()); // moving is free
	}

	@Test
	public void selectorEnablesTilesByCashXpAndCount() throws Exception {
		play(1);
		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(STORES, GROUP_Y);
		Host.tap(178, 172); // "i" of the first tile: the info panel, no pick
		Host.tap(TILE_1, TILE_Y); // closes the panel only
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		Host.tap(OTHER, GROUP_Y);
		Host.tap(TILE_4, TILE_Y); // Police Station needs 21 XP
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		Host.tap(TILE_1, TILE_Y); // Small House
		assertSame(game, Director.getScene());
		Host.tap(SLOT_3, SLOT_Y); // Back: the blueprint goes

		// One below the $1000 price, so the shop's tile must stay disabled.
		me.setCash(999);
		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(STORES, GROUP_Y);
		Host.tap(TILE_1, TILE_Y); // $1000: too dear
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		// Back closes the selector before the next attempt.
		Host.key(android.view.KeyEvent.KEYCODE_BACK);

		me.setCash(10000);
		// Three shops placed directly reach the count the selector allows.
		put(112, 17, 4, me);
		put(112, 21, 4, me);
		put(112, 25, 4, me);
		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(TILE_1, TILE_Y); // three ice cream shops at most
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
		assertEquals(4, layer.structures.size()); // the station and the three shops
	}

	@Test
	public void structureSettlesOnlyWithItsEntranceOnARoad() throws Exception {
		play(1);
		// An AI store at column 17 that the next placements must keep clear of.
		put(112, 17, 4, game.autoPlayer);
		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(STORES, GROUP_Y);
		Host.tap(TILE_1, TILE_Y);
		dragBlueprint(27, 2, 20, 5); // entrance (21, 6): no road beside it
		Host.tap(SLOT_1, SLOT_Y);
		dragBlueprint(20, 5, 20, 4); // entrance on the road, but right next to the AI's store
		Host.tap(SLOT_1, SLOT_Y);
		// Both attempts were refused: only the station and the AI store are there, and no cash was
		// spent.
		assertEquals(2, layer.structures.size());
		assertEquals(10000, me.getCash());
		// One column further from the AI store, the shop is accepted and $1000 is paid.
		dragBlueprint(20, 4, 21, 4);
		Host.tap(SLOT_1, SLOT_Y);
		assertEquals(3, layer.structures.size());
		assertEquals(9000, me.getCash());

		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(OTHER, GROUP_Y);
		Host.tap(TILE_1, TILE_Y); // Small House: its door opens on a side only
		dragBlueprint(27, 2, 25, 5); // door towards the road at (24, 6)
		Host.tap(SLOT_2, SLOT_Y); // Flip: the door turns away from the road
		Host.tap(SLOT_1, SLOT_Y);
		assertEquals(3, layer.structures.size());
		Host.tap(SLOT_2, SLOT_Y); // Flip back
		Host.tap(SLOT_1, SLOT_Y);
		assertEquals(4, layer.structures.size());
		// The house also cost $1000: 9000 down to 8000.
		assertEquals(8000, me.getCash());

		Host.tap(SLOT_1, SLOT_Y);
		Host.tap(TILE_1, TILE_Y);
		Host.tap(SLOT_3, SLOT_Y); // Back removes the new structure
		assertEquals(4, layer.structures.size());
		assertEquals(8000, me.getCash());
		Host.tap(SLOT_1, SLOT_Y); // the toolbar is back: Build opens the selector
		assertTrue(Director.getScene() instanceof StructureSelectorScene);
	}

	@Test
	public void roadCancelAndObstacles() throws Exception {
		play(1);
		put(112, 20, 4, me);
		Host.tap(SLOT_2, SLOT_Y);
		Host.tap(x(21, 9), y(21, 9) + LIFT);
		drag(x(21, 9), y(21, 9) + LIFT, x(21, 1), y(21, 1) + LIFT); // up to the store: stops at row 7
		Host.tap(SLOT_1, SLOT_Y);
		for (int row = 7; row <= 9; row++)
			assertTrue(layer.grid.getGridData(21, row) instanceof RoadTile);
		// The road stops at row 7, one short of the store, which still holds (21, 6).
		assertTrue(layer.grid.getGridData(21, 6) instanceof Store);

		Host.tap(SLOT_2, SLOT_Y);
		Host.tap(x(26, 8), y(26, 8) + LIFT);
		drag(x(26, 8), y(26, 8) + LIFT, x(30, 8), y(30, 8) + LIFT);
		Host.tap(SLOT_2, SLOT_Y); // Back
		// Back drops the whole unconfirmed road, so none of columns 26 to 30 gets a tile.
		for (int col = 26; col <= 30; col++)
			assertNull(layer.grid.getGridData(col, 8));
	}

	@Test
	public void demolitionMarksOnlyOwnStructuresAndRoads() throws Exception {
		play(1);
		Goal thieves = new Goal(4, 3);
		game.goals.put(thieves.id, thieves);
		Store mine = put(112, 17, 4, me);
		Store theirs = put(112, 21, 4, game.autoPlayer);
		mine.purchaseInventory(1f); // 100 units at $1
		Host.tap(SLOT_3, SLOT_Y); // Demolish
		tapTile(18, 5);
		tapTile(22, 5);
		tapTile(14, 11); // the train station
		tapTile(24, 6);
		RoadTile road = (RoadTile) layer.grid.getGridData(24, 6);
		assertTrue(mine.isMarkedForRemoval() && road.isMarkedForRemoval());
		// Taps on the AI's store and on the train station mark nothing.
		assertFalse(theirs.isMarkedForRemoval() || layer.trainStation.isMarkedForRemoval());
		Host.tap(SLOT_2, SLOT_Y); // Back unmarks all
		assertFalse(mine.isMarkedForRemoval() || road.isMarkedForRemoval());

		Host.tap(SLOT_3, SLOT_Y);
		tapTile(18, 5);
		tapTile(18, 5); // a second tap unmarks
		tapTile(24, 6);
		Shopper shopper = (Shopper) layer.addPerson(20, 3, PeopleDictionary.getRandomShopperId());
		layer.turnIntoRobber(shopper, mine);
		Robber robber = layer.robbers.lastElement();
		press(robber.node2d); // a robber tapped now is caught
		assertTrue(layer.robbers.isEmpty());
		// Catching the robber counts towards the thieves goal even in demolish mode.
		assertEquals(1, me.getGoalValue(thieves.id));
		Host.tap(SLOT_1, SLOT_Y); // OK
		// The second tap unmarked the store, so OK removes only the road.
		assertTrue(layer.structures.contains(mine));
		assertFalse(layer.grid.getGridData(24, 6) instanceof RoadTile);

		Host.tap(SLOT_3, SLOT_Y);
		tapTile(18, 5);
		Host.tap(SLOT_1, SLOT_Y);
		assertFalse(layer.structures.contains(mine));
		assertEquals(10000 - 100 + 100 - 500, me.getCash()); // the stock is sold off
	}

	@Test
	public void moveRules() throws Exception {
		play(1);
		Store mine = put(112, 20, 4, me);
		Store theirs = put(112, 16, 4, game.autoPlayer);
		// Still under construction, so the move tool must leave it settled.
		Structure house = layer.createStructure(25, 5, 207, false, true, Structure.STATUS_CONSTRUCTION, me);
		layer.addStructure(house);
		Host.tap(SLOT_4, SLOT_Y); // Move
		tapTile(17, 5);
		tapTile(26, 6);
		assertTrue(theirs.isSettled() && house.isSettled()); // not ours; under construction

		tapTile(21, 5);
		assertFalse(mine.isSettled());
		drag(x(21, 5), y(21, 5), x(21, 4), y(21, 4) + 4); // onto the road
		Host.tap(SLOT_1, SLOT_Y); // refused
		assertFalse(mine.isSettled());
		Host.tap(SLOT_3, SLOT_Y); // Back: in place again
		assertTrue(mine.isSettled());
		assertSame(mine, layer.grid.getGridData(21, 5));
		// Back restores the original row as well as the grid entry.
		assertEquals(4, mine.getFirstRow());
	}
}
