/*
 * A shop building that sells to simulated shoppers, tracks its stock, staff, physical condition
 * and a running money ledger, and saves and restores all of it as JSON. Visitors are counted
 * through notifyIncoming, notifyArrival, notifyDeparture and cancelIncoming, and those counts feed
 * the capacity checks and needsRepairman. makePurchase is the central path: for a regular store it
 * checks staff, stock and condition, then charges the shopper, wears the store down, credits the
 * owner and scene goals, and pays the daily salary once per resetSalaryFlag cycle. A sale event
 * runs on a TimerAction added to node2d, and onActionComplete ends it.
 */
package com.valritor.sp2;

import android.graphics.Color;

import com.valritor.nuts.Action;
import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.L10nHelper;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.widgets.FadingPopup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends Building implements JSONSerializable {
	
	/**
	 * Used only by estimateAvailableCapacity, to scale capacity when deciding whether more
	 * shoppers may be sent here.
	 */
	protected float capacityMultiplier = GameData.STORE_CAPACITY_MULTIPLIER; 
	
	private int inventory;
	/**
	 * Recomputed from scratch by addEmployees over all roles; makePurchase compares it against the
	 * owner's cash.
	 */
	private int dailySalary;
	/**
	 * Indexed by role 0 to 2: role 0 raises capacity, role 1 raises the unit price, and role 2
	 * lowers the inventory unit cost and allows automatic restocking.
	 */
	private int[] employeeCount = new int[3];

	/**
	 * Set by paySalary and cleared only by resetSalaryFlag, so makePurchase pays salary at most
	 * once between resets.
	 */
	private boolean isSalaryPaid;
	
	/**
	 * Lowered by a random amount on each regular-store sale and raised by repair; below
	 * STORE_CONDITION_TRIGGER it can block sales.
	 */
	private float condition = 1.0f;		// health of the store. Zero to one, where one equals perfect shape.
	
	protected boolean hasSaleEvent = false;
	
	protected boolean isForSale = false;
	/**
	 * Created lazily on the first setForSale(true), then only shown or hidden.
	 */
	private Sprite forSaleSign;
	/**
	 * Reused across sale events rather than recreated.
	 */
	private TimerAction saleEventTimer;
	
	// Running statistics of this store.
	private int totalServed;
	private int totalEarned;			// total money from sales 
	private int totalStolen;
	private int totalInventoryCost;
	private int totalSalaryPaid;
	
	/**
	 * These four counters are never clamped, so every decrement must pair with an earlier
	 * increment.
	 */
	private int shoppersIncoming;
	private int shoppersInside;
	private int repairmenIncoming;
	private int repairmenInside;

	public Store(IsoLayer layer, int col, int row, int structureId,
			boolean isMirror, boolean isSettled, int status, Player owningPlayer) {
		
		super(layer, col, row, structureId, isMirror, isSettled, status, owningPlayer);
	}

	public int getEmployeeCount(int role) {
		
		return employeeCount[role];
	}
	
	public void resetSalaryFlag() {
		isSalaryPaid = false; 
	}
	
	public final int getInventory() {
		return inventory;
	}

	public final void setInventory(int value) {
		inventory = value;
	}

	public final boolean hasSaleEvent() {
		return hasSaleEvent;
	}
	
	public final boolean isRegularStore() {
		return data.isRegularStore;
	}
	
	public final boolean isForSale() {
		return isForSale;
	}
	
	@Override
	public JSONObject toJSON() {

		// If the superclass yields null, no store fields are written.
		JSONObject returnObject = super.toJSON();
		if (returnObject == null) {
			return returnObject;
		}
		
		try {
			returnObject.put("inventory", inventory);
			JSONArray employeeArray = new JSONArray();
			for (int i = 0; i < employeeCount.length; ++i) {
				employeeArray.put(employeeCount[i]);
			}
			returnObject.put("EMPLOYEES", employeeArray);
			returnObject.put("store_condition", condition);
			returnObject.put("has_sale_event", hasSaleEvent);
			returnObject.put("is_for_sale", isForSale);
			returnObject.put("total_served", totalServed);
			returnObject.put("total_earned", totalEarned);
			returnObject.put("total_stolen", totalStolen);
			returnObject.put("total_inv_cost", totalInventoryCost);
			returnObject.put("total_salary", totalSalaryPaid);
			
		} catch (org.json.JSONException ex) {
			// Errors are printed only in debug mode, and the partly filled object is still
			// returned.
			if (GameActivity.DEBUG_MODE) {
				System.out.println("ERROR in Store.toJSON: " + ex.toString());
			}
		}
		
		return returnObject;
	}	
	
	@Override
	public void initFromJSON(JSONObject jsonInput) throws JSONException {
		
		// The null check comes after this call, so a null input still reaches the superclass.
		super.initFromJSON(jsonInput);
		
		if (jsonInput == null) {
			return;
		}
		
		inventory = jsonInput.optInt("inventory");
		JSONArray employeeArray = jsonInput.optJSONArray("EMPLOYEES");
		if (employeeArray != null) {
			for (int i = 0; i < employeeCount.length; ++i) {
				// addEmployees adds onto the current count, clamps it to the role's maximum and
				// recomputes salary; getInt throws if the saved array has fewer than three
				// entries.
				addEmployees(i, employeeArray.getInt(i));
			}
		}
		// A missing value restores the store in perfect shape.
		condition = (float) jsonInput.optDouble("store_condition", 1.0);
		if (jsonInput.optBoolean("has_sale_event")) {
			// Starts a new timer with the full duration; the time left at save is not stored.
			startSaleEvent();
		}
		setForSale(jsonInput.optBoolean("is_for_sale"));
		totalServed = jsonInput.optInt("total_served");
		totalEarned = jsonInput.optInt("total_earned");
		totalStolen = jsonInput.optInt("total_stolen");
		totalInventoryCost = jsonInput.optInt("total_inv_cost");
		totalSalaryPaid = jsonInput.optInt("total_salary");
	}
	
	/**
	 * Unlike getAvailableCapacity, this also subtracts shoppers on their way. With multiplier 1.5,
	 * capacity 10, 4 inside and 3 incoming: (int)(15 - 7) = 8.
	 */
	public int estimateAvailableCapacity() {
		return (int) (capacityMultiplier * getCapacity() - shoppersInside - shoppersIncoming);											
	}
	
	public int getAvailableCapacity() {
		
		return getCapacity() - shoppersInside;
	}
	
	public int getCapacity() {
		
		// With baseCapacity 5, two role-0 employees and an increase of 3 each, the result is 11,
		// multiplied by SALE_CROWD_MULTIPLIER while a sale runs.
		final int capacityMultiplierForSale = hasSaleEvent ? GameData.SALE_CROWD_MULTIPLIER : 1;
		
		if (data == null || employeeCount == null) {
			return 0;
		}
		
		// each employee of role 0 adds one unit of capacity
		return (data.baseCapacity + employeeCount[0] * GameData.CASHIER_CAPACITY_INCREASE) * capacityMultiplierForSale;
	}
	
	public int getShoppingTime() {
		
		return data.baseShoppingTime;
	}

	
	public int getUnitPrice() {
		
		// With base price 10, discount 0.8, increase 0.15 and one role-1 employee: round(10 * 0.8
		// * 1.15) = round(9.2) = 9.
		return Math.round(data.baseUnitPrice * (hasSaleEvent ? GameData.SALE_DISCOUNT : 1.0f) * 
				(1.0f + GameData.CLERK_PRICE_INCREASE * employeeCount[1]));			// +15% from each salesperson				
	}

	/**
	 * Each incoming notice is expected to be closed later by either notifyArrival or
	 * cancelIncoming.
	 */
	synchronized public void notifyIncoming(boolean repairman) {
		
		if (repairman) {
			++repairmenIncoming;
		} else {
			++shoppersIncoming;
		}
	}
	
	public void cancelIncoming(boolean repairman) {

		if (repairman) {
			--repairmenIncoming;
		} else {
			--shoppersIncoming;
		}
	}

	public void notifyArrival(boolean repairman) {
		
		if (repairman) {
			--repairmenIncoming;
			++repairmenInside;
		} else {		
			--shoppersIncoming;
			++shoppersInside;
		}
	}
	
	public void notifyDeparture(boolean repairman) {
		
		if (repairman) {
			--repairmenInside;
		} else {
			--shoppersInside;
		}
	}

	public int totalEmployeeCount() {
		
		return employeeCount[0] + employeeCount[1] +
			employeeCount[2];
	}
	
	/**
	 * Returns the amount charged; 0 means no sale was made or the shopper could pay nothing.
	 */
	public int makePurchase(int maximumPayment) {
		
		if (data.isRegularStore) {
			if (totalEmployeeCount() <= 0) {
				addStatusIndicator(StatusIndicator.STATUS_EMPLOYEES, 0);		// no employees
				return 0;
			}
			
			if (inventory <= 0) {
				// With a role-2 employee, the store restocks to 10% of capacity on its own; with
				// too little cash this may buy nothing, and the sale is refused.
				if (employeeCount[2] > 0) {
					purchaseInventory(0.1f);
				}
				if (inventory <= 0) {
					addStatusIndicator(StatusIndicator.STATUS_INVENTORY, 0);		// sold out
					return 0;
				}
			}
			
			if (condition < GameData.STORE_CONDITION_TRIGGER) {
				// Math.random is in [0, 1), so a condition of 0.3 refuses roughly 70% of sales.
				if (Math.random() > condition) {
					// There's a chance the store might not be in working condition. The worse it is, the more likely.
					addStatusIndicator(StatusIndicator.STATUS_REPAIR, 0);
					return 0;			
				}
			}
		}
		
		int payment = 0;
		// Payment is capped by the shopper's limit. A limit of 0 still counts as served and, in a
		// regular store, still uses up one unit of stock.
		payment = Math.min(getUnitPrice(), maximumPayment);

		totalEarned += payment;
		++totalServed;
		
		if (data.isRegularStore) {
			--inventory;
			// Condition is not clamped here; repair clamps it when raising it.
			condition -= Math.random() * GameData.STORE_WEAR_AND_TEAR;
		}

		if (player != null) {
			if (payment > 0) {
				player.addCash(payment);
				GameScene gameScene = (GameScene) layer.scene;
				gameScene.changeGoalValueBy(Goal.GOAL_CASH, payment, player);
				gameScene.changeGoalValueBy(Goal.GOAL_SALES, payment, player);
				if (hasSaleEvent()) {
					layer.changeHappinessBy(GameData.HAPPINESS_SALE_SHOPPING, player);
				} else {
					layer.changeHappinessBy(GameData.HAPPINESS_SHOPPING, player);
				}
			} else {
				layer.changeHappinessBy(GameData.HAPPINESS_EMPTY_HANDS, player);
			}
			// The salary is paid on the first sale after a reset at which the cash covers the full
			// daily salary.
			if (data.isRegularStore && (player.getCash() >= dailySalary && !isSalaryPaid)) {
				paySalary();
			}
		}
		
		return payment;
	}
	
	
	public int stealCash()  {
		
		// Only earnings not already stolen can be taken, capped by the owner's cash. With 500
		// earned, 200 stolen and 150 cash, 150 is taken.
		final int unstolenEarnings = totalEarned - totalStolen;
		final int stolenAmount = Math.min(player.getCash(), unstolenEarnings);

		if (stolenAmount > 0) {
			totalStolen += stolenAmount;
			player.addCash(-stolenAmount);
			((GameScene) layer.scene).changeGoalValueBy(Goal.GOAL_CASH, -stolenAmount, player);
			addStatusIndicator(StatusIndicator.STATUS_ROBBERY, 5000);
			SoundFactory.playSound(GameActivity.SOUND_SIREN);
			return stolenAmount;
		}
		return 0;		
	}
	
	@Override
	public void changePeopleCountBy(int value) {
		super.changePeopleCountBy(value);
	}
	
	public int getInventoryCapacity() {
		// Base capacity scaled by the layer's per-player multiplier and rounded.
		return Math.round(data.inventoryCapacity * layer.getInventoryCapacityMultiplier(player));
	}
	
	public int getInventoryUnitCost() {
		float result = data.inventoryUnitCost * layer.getInventoryCostMultiplier(player);
		// Each reduction is taken from the unscaled base cost, not from the multiplied cost.
		for (int i = 0; i < employeeCount[2]; ++i) {
			// Managers reduce inventory unit cost by 20% each.
			result -= data.inventoryUnitCost * GameData.MANAGER_COST_REDUCTION;
		}
		return Math.round(result);
	}
	
	public int getMaxInventoryPurchaseSize() {
		
		int remainingCapacity = getInventoryCapacity() - getInventory();
		int inventoryUnitCost = getInventoryUnitCost();
		// The zero check avoids dividing by zero; in that case only remaining capacity limits the
		// purchase.
		if (inventoryUnitCost != 0) {
			return Math.min(remainingCapacity, (player.getCash() / inventoryUnitCost));
		} else {
			return remainingCapacity;
		}
	}
	
	public void purchaseInventory(float percentage) {

		// percentage is a target fill level, not an amount to add. With capacity 200, stock 5 and
		// 0.1, the target is 20, so up to 15 units are bought, capped by cash and space.
		int newInventory = Math.round(percentage * getInventoryCapacity());
		int amount = Math.max(newInventory - getInventory(), 0);
		amount = Math.min(amount, getMaxInventoryPurchaseSize());

		if (amount > 0) {
			setInventory(getInventory() + amount);
			GameScene gameScene = ((GameScene) layer.scene);
			int expense = amount * getInventoryUnitCost();
			totalInventoryCost += expense;
			gameScene.increasePlayerCash(player, -expense);
			clearStatusIndicator(StatusIndicator.STATUS_INVENTORY);
		}
	}
	
	@Override
	public int getDemolitionValue() {
		
		// Stock on hand is valued at the current unit cost and added to the base value.
		return getInventory() * getInventoryUnitCost() + super.getDemolitionValue();
	}
	
	public void setForSale(boolean forSale) {
		
		isForSale = forSale;		
		if (forSaleSign != null) {
			forSaleSign.visible = forSale;
		} else {
			if (forSale) {
				// Anchored at its bottom center at 70% of the building width, above the building's
				// own children.
				forSaleSign = new Sprite(layer.bitmapPool.createBitmap(R.drawable.indicator_for_sale, GameData.terrainScale));
				forSaleSign.setAnchorPoint(0.5f, 1.0f);
				forSaleSign.setPosition(node2d.getWidth() * 0.7f, node2d.getHeight());
				node2d.addChild(forSaleSign, 1);
			}
		}
	}
	
	public void startSaleEvent() {
		if (!hasSaleEvent) {
			
			if (saleEventTimer == null) {
				// TIMER_SALE_EVENT marks this as the sale-event timer. onActionComplete matches that id
				// to end the sale after 60 seconds.
				saleEventTimer = new TimerAction(GameData.SALE_EVENT_DURATION, TIMER_SALE_EVENT, this);
			} else {
				// The timer is removed before it is reinitialised, so the same action is not added
				// twice.
				node2d.removeAction(saleEventTimer);
				saleEventTimer.init(GameData.SALE_EVENT_DURATION, TIMER_SALE_EVENT, this);
			}
			node2d.addAction(saleEventTimer);
			setSaleEvent(true);
		}		
	}

	public int getSaleEventTimeLeft() {
		// Returns 0 when no sale is running.
		if (hasSaleEvent && saleEventTimer != null) {
			return saleEventTimer.getTimeLeft();
		}
		
		return 0;
	}
	
	private void setSaleEvent(boolean value) {
		hasSaleEvent = value;
		if (value) {
			addStatusIndicator(StatusIndicator.STATUS_SALE_EVENT, 0);
		} else {
			clearStatusIndicator(StatusIndicator.STATUS_SALE_EVENT);
		}
	}
	
	public int getSalePrice() {

		// With cost 1000 and repair cost 100: (int)(1200 - 100) = 1100, plus 20 units at 5 each =
		// 1200, plus each employee's hiring cost.
		int price = (int) (data.cost * 1.2f - getRepairCost()) + getInventory()
				* getInventoryUnitCost();

		for (int i = 0; i < employeeCount.length; ++i) {
			price += employeeCount[i] * data.employeeHiringCost[i];
		}

		return price;
	}
	
	public void transferOwnership(Player newPlayer) {
		
		// Computed once, so both players move the same amount.
		int salePrice = getSalePrice();
		final GameScene gameScene = ((GameScene) layer.scene);
		
		// pay the sale price to the old owner.
		gameScene.increasePlayerCash(player, salePrice);
		
		// The structure and employee goal counts move from the old owner to the new one.
		gameScene.changeGoalValueBy(Goal.GOAL_STRUCTURES, data.id, -1, player);
		for (int i = 0; i < employeeCount.length; ++i) {
			gameScene.changeGoalValueBy(Goal.GOAL_EMPLOYEES, i, -employeeCount[i], player);
		}
		
		// charge the new owner the sale price.
		gameScene.increasePlayerCash(newPlayer, -salePrice);
		gameScene.changeGoalValueBy(Goal.GOAL_STRUCTURES, data.id, 1, newPlayer);
		for (int i = 0; i < employeeCount.length; ++i) {
			gameScene.changeGoalValueBy(Goal.GOAL_EMPLOYEES, i, employeeCount[i], newPlayer);
		}
		
		// This comes last because the calls above use player as the old owner.
		setPlayer(newPlayer);
		
		SoundFactory.playSound(GameActivity.SOUND_SHOP_SOLD);
	}
	
	public int getRepairCost() {
		
		// Cost is proportional to damage. With cost 1000, multipliers 0.5 and 1, and condition
		// 0.6: (int)(0.4 * 500) = 200.
		float result = data.cost * GameData.REPAIR_COST_MULTIPLIER * layer.getRepairCostMultiplier(player);
		
		return (int) ((1.0f - condition) * result);
	}
	
	public void repair() {
		
		int amount = player.getCash();
		
		// When cash is short, this pays for a partial repair.
		amount = Math.min(amount, getRepairCost());
		if (amount <= 0) {
			return;
		}
		
		float costPerRepair = data.cost * GameData.REPAIR_COST_MULTIPLIER * layer.getRepairCostMultiplier(player);
		// With a full repair costing 500, paying 100 raises condition by 0.2, clamped to at most
		// 1.
		condition = Utilities.clampf(condition + (float) amount / costPerRepair, 0.0f, 1.0f);
		((GameScene) layer.scene).increasePlayerCash(player, -amount);
		
		clearStatusIndicator(StatusIndicator.STATUS_REPAIR);
	}
	
	public boolean needsRepairman() {
		// True only when no repairman is inside or on the way, so repairmen are sent one at a
		// time.
		return condition < GameData.STORE_CONDITION_TRIGGER && repairmenInside <= 0 && repairmenIncoming <= 0;
	}
	
	private void addEmployees(int role, int delta) {
		// delta may be negative; the result stays within 0 and the role's maximum.
		employeeCount[role] = Utilities.clamp(employeeCount[role] + delta, 0,
				data.employeeMaxCount[role]);
		dailySalary = 0;
		for (int i = 0; i < employeeCount.length; ++i) {
			dailySalary += data.employeeSalary[i] * employeeCount[i];
		}
		
		if (totalEmployeeCount() > 0) {
			// There's at least one employee in the store, so make sure the
			// status indicator is off.
			clearStatusIndicator(StatusIndicator.STATUS_EMPLOYEES);
		}
	}
	
	public int hireEmployees(int role, int num) {
		// The loop stops early and returns the number hired so far when the layer's employee cap
		// is reached or cash is below the hiring cost.
		final int count = Math.min(data.employeeMaxCount[role] - employeeCount[role], num);

		int i;
		for (i = 0; i < count; ++i) {
			if (layer.getMaxEmployeeCount() <= layer.getEmployeeCount(-1, null)) {
				return i;
			}
			if (data.employeeHiringCost[role] > player.getCash()) {
				return i;
			}
			addEmployees(role, 1);
			final GameScene gameScene = ((GameScene) layer.scene);
			gameScene.increasePlayerCash(player, -data.employeeHiringCost[role]);
			gameScene.changeGoalValueBy(Goal.GOAL_EMPLOYEES, role, 1, player);
		}
		
		return count;
	}
	
	public void paySalary() {
		if (player == null) {
			return;
		}
		// Pays at most the cash on hand; a partial payment still marks the salary as paid, and the
		// popup shows the negative amount.
		final int salary = Math.min(dailySalary, player.getCash());
		if (salary > 0) {
			player.addCash(-salary);
			((GameScene) layer.scene).changeGoalValueBy(Goal.GOAL_CASH, -salary, player);
			totalSalaryPaid += salary;
			isSalaryPaid = true;
			
			Label label = new Label(String.format(L10nHelper.APP_LOCALE,
					L10nHelper.DOLLAR_FORMAT_COMPACT, -salary), GameActivity.sansBoldFont,
					(int) (20 * GameData.terrainScale), Color.YELLOW, Color.BLACK);
			Sprite sprite = new Sprite(layer.bitmapPool.createBitmap(R.drawable.indicator_salary,
					GameData.bubbleScale));
			FadingPopup popup = new FadingPopup(sprite, label, 2000);
			popup.setPosition(node2d.getWidth() / 2.0f, node2d.getHeight() / 2.0f);
			node2d.addChild(popup, 10);
		}
	}
	
	public final int getTotalServed() {
		return totalServed;
	}
	
	public int getTotalProfit() {
		// Stolen cash and hiring costs are not subtracted here.
		return totalEarned - totalInventoryCost - totalSalaryPaid;
	}
	
	public final int getTotalSalaryPaid() {
		return totalSalaryPaid;
	}

	@Override
	public void onActionComplete(Action node2dAction, Node node) {
		super.onActionComplete(node2dAction, node);
		// Only the sale-event timer ends the sale and counts an event goal; other timers are left
		// to the superclass.
		if ((node2dAction instanceof TimerAction)) {
			if (((TimerAction) node2dAction).getId() == TIMER_SALE_EVENT) {
				((GameScene) layer.scene).changeGoalValueBy(Goal.GOAL_EVENTS, 1, player);
				setSaleEvent(false);
			}
		}
	}	
}
