package com.valritor.sp2;

import com.valritor.nuts.Host;
import com.valritor.nuts.dialogs.Dialog;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17-19: police, workshop and the AI competitor. */
public class StaffTest extends OnMap {

	static final int AI_PERIOD = 20000; // GameData.AI_MOVE_PERIOD at difficulty 0

	/**
	 * Registered in game.goals so the player's value for this goal id is counted from here on.
	 */
	Goal goal(int type) {
		Goal g = new Goal(type, 99);
		game.goals.put(g.id, g);
		return g;
	}

	@Test
	public void policeOfficersCatchRobbers() throws Exception {
		play(3); // roads along row 3 and col 22
		Goal thieves = goal(4);
		put(112, 17, 4, me);
		put(201, 23, 4, me); // police station, entrance on the road at (22, 5)
		tapTile(24, 5);
		Games.press(0); // Hire
		assertEquals(1, layer.police.size());
		assertEquals(9000 - 1000, me.getCash());

		game.robberProbability = 1f; // every shopper leaving a store robs it
		// At most 300 game seconds. A train is called every 30 s so shoppers keep arriving.
		for (int i = 0; i < 300 && me.getGoalValue(thieves.id) == 0; i++) {
			if (i % 30 == 0)
				Host.tap(38, 385); // the carousel's train button brings the next train at once
			Host.step(1000);
		}
		assertTrue(me.getGoalValue(thieves.id) > 0);
	}

	@Test
	public void policeHiringLimitsAndTappingARobber() throws Exception {
		play(3);
		Goal thieves = goal(4);
		Store shop = put(112, 17, 4, me);
		put(201, 23, 4, me);
		me.setCash(3500);
		for (int i = 0; i < 4; i++) {
			tapTile(24, 5);
			Games.press(0);
		}
		// $3500 pays for three officers at $1000 each.
		assertEquals(3, layer.police.size()); // $1000 each: the fourth Hire is disabled
		Games.press(1); // Cancel
		me.setCash(5000);
		tapTile(24, 5);
		Games.press(0);
		tapTile(24, 5);
		// With $5000 a fourth is hired. After that the dialog offers no second button.
		assertNull(((Dialog) Host.modal()).getButton(1)); // four at most: OK only
		Games.press(0);
		assertEquals(4, layer.police.size());

		shop.initFromJSON(new JSONObject("{\"inventory\": 10, \"EMPLOYEES\": [1, 0, 0]}"));
		shop.makePurchase(5); // a $5 sale (and the day's $25 salary)
		int cash = me.getCash();
		Shopper shopper = (Shopper) layer.addPerson(20, 3, PeopleDictionary.getRandomShopperId());
		layer.turnIntoRobber(shopper, shop); // steals the store's takings and runs
		Robber robber = layer.robbers.lastElement();
		assertEquals(5, robber.getCash());
		// The stolen takings leave the owner's cash at once.
		assertEquals(cash - 5, me.getCash());
		press(robber.node2d);
		assertTrue(layer.robbers.isEmpty());
		assertEquals(1, me.getGoalValue(thieves.id));
		// Catching the robber gives the $5 back.
		assertEquals(cash, me.getCash());
	}

	@Test
	public void workshopRepairmenMendWornStores() throws Exception {
		play(1);
		Store shop = put(112, 20, 4, me);
		shop.initFromJSON(new JSONObject("{\"store_condition\": 0.1}"));
		put(206, 25, 5, me); // workshop, entrance on the road at (24, 6)
		tapTile(26, 6);
		Games.press(0); // Hire
		assertEquals(1, layer.repairmen.size());
		assertEquals(9000, me.getCash());
		for (int i = 0; i < 60 && shop.getRepairCost() > 0; i++)
			Host.step(1000);
		assertEquals(0, shop.getRepairCost());
		// 90 % worn of 10 % of $1000 is $90, less 10 % is $81.
		assertEquals(9000 - 81, me.getCash()); // 90 % worn, 10 % of $1000, less 10 % for the workshop
	}

	Store aiStore() {
		for (Structure s : layer.structures)
			if (s instanceof Store && s.getPlayer() == game.autoPlayer)
				return (Store) s;
		return null;
	}

	@Test
	public void aiBuildsAndRunsItsStores() throws Exception {
		play(1);
		put(207, 25, 5, me); // a house: room for staff
		// Half a period in there is no AI store yet. Half a period plus 500 ms later there is one.
		Host.step(AI_PERIOD / 2); // (events are timed from the real time the scene was made)
		assertNull(aiStore());
		Host.step(AI_PERIOD / 2 + 500);
		Store s = aiStore();
		assertNotNull(s);
		assertTrue(s.isSettled() && !s.isUnderConstruction());
		// The AI pays the store's full cost out of its $10000.
		assertEquals(10000 - s.data.cost, game.autoPlayer.getCash());
		Host.step(AI_PERIOD);
		assertEquals(1, s.getEmployeeCount(0));
		// The AI stocks about a fifth of the store's capacity, give or take one unit.
		assertEquals(Math.round(0.2f * s.getInventoryCapacity()), s.getInventory(), 1);
	}

	@Test
	public void aiBuildsAPoliceStationWhereRobbersAreAbout() throws Exception {
		play(3); // robber_prob 0.005
		GameData.increasePlayerXP(20); // 21 XP: police stations are unlocked
		put(109, 17, 4, me); // a computer store: $200 purchases make the town worth guarding
		game.autoPlayer.setCash(20000);
		Host.step(AI_PERIOD + 500);
		PoliceStation station = null;
		for (Structure s : layer.structures)
			if (s instanceof PoliceStation)
				station = (PoliceStation) s;
		assertEquals(game.autoPlayer, station.getPlayer());
		Host.step(AI_PERIOD);
		assertEquals(1, station.getOfficerCount());
	}

	@Test
	public void aiHiresWhenItHasNoRoomToBuild() throws Exception {
		play(1);
		put(207, 25, 5, me);
		Store theirs = put(108, 20, 4, game.autoPlayer); // grocery: 3 cashiers, 6 clerks, 1 manager
		// SLOT_3 is Demolish, and tapping (16, 3) removes that road tile, so the AI finds no room
		// to build.
		Host.tap(SLOT_3, SLOT_Y);
		tapTile(16, 3); // the road tile where the AI starts looking for room
		Host.tap(SLOT_1, SLOT_Y);
		Host.step(AI_PERIOD + 500);
		assertEquals(3, layer.structures.size()); // the station, the house and the grocery
		assertEquals(1, theirs.getEmployeeCount(0)); // upkeep: a first cashier
		assertEquals(1, theirs.getEmployeeCount(1)); // no room: a hire where most posts are free
	}
}
