package com.valritor.sp2;

import android.view.KeyEvent;

import com.valritor.nuts.Director;
import com.valritor.nuts.Host;
import com.valritor.nuts.dialogs.Dialog;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 16: the store control scene, and the store rules it rests on. */
public class StoreTest extends OnMap {

	// StoreControlScene: Sell, Destroy, Sale, Repair, Back; Order; Cashier, Clerk
	static final float ACTION_Y = 77, SELL = 70, DESTROY = 145, SALE = 221, REPAIR = 297, BACK = 728;
	static final float ORDER_X = 425, ORDER_Y = 435, STAFF_X = 190, CASHIER_Y = 240, CLERK_Y = 330;

	Store shop;

	void open() {
		// Tapping a store's cross tile opens its control scene.
		tapTile(shop.getCrossCol(), shop.getCrossRow());
		assertTrue(Director.getScene() instanceof StoreControlScene);
	}

	/** A one-button notice is open; OK closes it. */
	static void notice() {
		// A missing second button is what marks a one-button notice.
		assertNull(((Dialog) Host.modal()).getButton(1));
		Games.press(0);
	}

	@Test
	public void storeControlOrdersHiresAndHoldsASale() throws Exception {
		play(1);
		shop = put(112, 20, 4, me);
		put(207, 25, 5, me); // a small house: room for 6 staff
		open();

		Host.tap(ORDER_X, ORDER_Y);
		// One order is 100 units at $1 each.
		assertEquals(100, shop.getInventory());
		assertEquals(10000 - 100, me.getCash());

		Host.tap(STAFF_X, CASHIER_Y);
		Games.press(0); // OK
		assertEquals(1, shop.getEmployeeCount(0));
		// A cashier costs $20.
		assertEquals(10000 - 100 - 20, me.getCash());

		Host.tap(SALE, ACTION_Y);
		Games.press(0); // Start
		assertTrue(shop.hasSaleEvent());

		Host.tap(BACK, ACTION_Y);
		assertSame(game, Director.getScene());
	}

	@Test
	public void hiringNeedsAVacancyHousingAndCash() throws Exception {
		play(1);
		shop = put(112, 20, 4, me);
		open();
		Host.tap(STAFF_X, CASHIER_Y);
		notice(); // no house, no staff
		// BACK leaves the control scene and returns to the same game scene.
		Host.key(KeyEvent.KEYCODE_BACK);
		assertSame(game, Director.getScene());

		put(207, 25, 5, me);
		open();
		Host.tap(STAFF_X, CASHIER_Y);
		Games.press(0);
		Host.tap(STAFF_X, CASHIER_Y);
		notice(); // no vacancy: one cashier at most
		// $19 is one short of a clerk's $20.
		me.setCash(19);
		Host.tap(STAFF_X, CLERK_Y);
		notice(); // a clerk costs $20
		assertEquals(1, shop.getEmployeeCount(0) + shop.getEmployeeCount(1));

		me.setCash(10000); // the house holds six staff in all
		Store grocery = put(108, 16, 4, me);
		// Six clerks are asked for but five are hired: the house holds six staff and one cashier
		// is already housed. Five at $125 is $625.
		assertEquals(5, grocery.hireEmployees(1, 6));
		assertEquals(10000 - 5 * 125, me.getCash());
	}

	@Test
	public void saleEventEndsAfterAMinute() throws Exception {
		play(1);
		Goal events = new Goal(6, 3);
		game.goals.put(events.id, events);
		shop = put(112, 20, 4, me);
		open();
		Host.tap(SALE, ACTION_Y);
		Games.press(0);
		Host.tap(BACK, ACTION_Y);
		// Half of $5 is 2.5, rounded to 3.
		assertEquals(3, shop.getUnitPrice()); // half of $5, rounded
		assertEquals(20, shop.getCapacity()); // five times 4
		open();
		Host.tap(SALE, ACTION_Y); // disabled while the sale runs
		assertNull(Host.modal());
		Host.tap(BACK, ACTION_Y);

		// At 59 s the sale still runs; at 60.5 s it is over.
		Host.step(59000);
		assertTrue(shop.hasSaleEvent());
		Host.step(1500);
		assertFalse(shop.hasSaleEvent());
		assertEquals(1, me.getGoalValue(events.id));
		assertEquals(5, shop.getUnitPrice());
	}

	@Test
	public void sellCancelSaleAndTheAiBuys() throws Exception {
		play(1);
		shop = put(112, 20, 4, me);
		open();
		Host.tap(SELL, ACTION_Y);
		Games.press(0); // OK: the sign goes up and the scene closes
		assertTrue(shop.isForSale());
		assertSame(game, Director.getScene());
		open();
		Host.tap(SELL, ACTION_Y);
		Games.press(0); // Cancel sale
		assertFalse(shop.isForSale());
		Host.tap(SELL, ACTION_Y);
		Games.press(0);

		// $1300 less the $1200 store leaves $100.
		game.autoPlayer.setCash(1300); // enough for this $1200 store, nothing else
		Host.step(GameData.AI_MOVE_PERIOD[0] + 500);
		assertSame(game.autoPlayer, shop.getPlayer());
		assertFalse(shop.isForSale());
		// The seller receives the full $1200.
		assertEquals(10000 + 1200, me.getCash());
		assertEquals(100, game.autoPlayer.getCash());
	}

	@Test
	public void buyingACompetitorsStoreTakesItsSaleSignDown() throws Exception {
		play(1);
		shop = put(112, 20, 4, game.autoPlayer);
		shop.initFromJSON(new JSONObject("{\"is_for_sale\": true}"));
		game.autoPlayer.setCash(1300);
		open();
		Host.tap(SELL, ACTION_Y); // Buy
		Games.press(0);
		assertSame(me, shop.getPlayer());
		assertFalse(shop.isForSale());
		assertEquals(10000 - 1200, me.getCash());
		assertEquals(1300 + 1200, game.autoPlayer.getCash());
		Host.step(GameData.AI_MOVE_PERIOD[0] + 500); // the AI does not buy it straight back
		assertSame(me, shop.getPlayer());

		Store theirs = put(112, 16, 4, game.autoPlayer);
		put(112, 25, 4, me);
		// With the bought store, the player already owns three. Buying theirs would make a fourth,
		// so a notice shows instead.
		put(112, 21, 8, me); // three ice cream shops: the most one may own
		shop = theirs;
		open();
		Host.tap(SELL, ACTION_Y);
		notice();
		assertSame(game.autoPlayer, theirs.getPlayer());
	}

	@Test
	public void destroyAndRepair() throws Exception {
		play(1);
		shop = put(112, 20, 4, me);
		shop.initFromJSON(new JSONObject("{\"store_condition\": 0.5}"));
		open();
		// Half worn, 10 % of $1000 halved, is $50.
		Host.tap(REPAIR, ACTION_Y); // half worn: 10 % of $1000, halved
		assertEquals(10000, me.getCash()); // asked first
		Games.press(0); // OK
		assertEquals(10000 - 50, me.getCash());
		assertEquals(0, shop.getRepairCost());

		Host.tap(BACK, ACTION_Y);
		put(206, 25, 5, me); // a workshop takes 10 % off repairs
		shop.initFromJSON(new JSONObject("{\"store_condition\": 0.5, \"inventory\": 40}"));
		me.setCash(30);
		open();
		// The workshop makes it $45. $30 pays for two thirds, leaving $15.
		Host.tap(REPAIR, ACTION_Y); // repairs what $30 buys of $45
		Games.press(0);
		assertEquals(0, me.getCash());
		assertEquals(15, shop.getRepairCost(), 1); // the rest (float rounding)

		me.setCash(1000);
		Host.tap(DESTROY, ACTION_Y);
		Games.press(0);
		assertSame(game, Director.getScene());
		assertFalse(layer.structures.contains(shop));
		// Destroying returns the 40 units at $1 each and costs $500.
		assertEquals(1000 + 40 - 500, me.getCash()); // stock at $1 a unit, less $500
	}
}
