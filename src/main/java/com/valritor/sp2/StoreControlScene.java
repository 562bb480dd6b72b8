/*
 * Shows a full-screen management screen for a single Store, where its owner can sell, demolish,
 * run a sale event, repair, restock and hire, and any other player can only buy it. The
 * constructor builds and lays out every widget from the screen size. Touch handling acts on the up
 * event: it either applies a change right away (restock, exit) or opens a SimpleDialog through
 * showDialog or showEmployeeDialog. The dialog reports back through onDialogResult, which removes
 * the modal receiver, changes the Store and then refreshes the affected labels. The scene's fields
 * (store, fontSize and the widget references) tie these paths together.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.L10nHelper;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;
import com.valritor.nuts.widgets.ProgressBar;

public class StoreControlScene extends Scene implements Dialog.DialogCallback {
	
	/**
	 * Dialog ids that onDialogResult switches on; DIALOG_VOID has no case there, so closing an
	 * information dialog only removes it.
	 */
	private static final int DIALOG_VOID				= 0;
	private static final int DIALOG_INVENTORY			= 100;
	private static final int DIALOG_EMPLOYEE_0			= 200;
	private static final int DIALOG_EMPLOYEE_1			= 201;
	private static final int DIALOG_EMPLOYEE_2			= 202;
	private static final int DIALOG_SELL				= 300;
	private static final int DIALOG_DESTROY				= 301;
	private static final int DIALOG_SALE_EVENT			= 302;
	private static final int DIALOG_REPAIR				= 303;
	
	/**
	 * Indexed by employee type 0 to 2; onDialogResult gets the type back by subtracting
	 * DIALOG_EMPLOYEE_0, e.g. 202 - 200 = 2, so these ids must stay consecutive.
	 */
	private static final int[] DIALOG_EMPLOYEE = {
		DIALOG_EMPLOYEE_0,
		DIALOG_EMPLOYEE_1,
		DIALOG_EMPLOYEE_2
	};
	
	/**
	 * Indexed by the ACTION_* constants through doAction's default branch, so its order must match
	 * them: index 1 (ACTION_DESTROY) gives DIALOG_DESTROY.
	 */
	private static final int[] DIALOG_ACTION = {
		DIALOG_SELL,
		DIALOG_DESTROY,
		DIALOG_SALE_EVENT,
		DIALOG_REPAIR
	};
	
	/**
	 * Index into both actionButton and DIALOG_ACTION, and also give the left-to-right order of the
	 * buttons on screen.
	 */
	private static final int ACTION_SELL		= 0;
	private static final int ACTION_DESTROY		= 1;
	private static final int ACTION_SALE_EVENT	= 2;
	private static final int ACTION_REPAIR		= 3;
	
	private Store store;
	private GameScene gameScene;
	/**
	 * Computed once in the constructor. It decides which buttons are enabled and whether the first
	 * action means sell or buy; after a purchase the scene is popped, so the stale value is not
	 * reused.
	 */
	private boolean isLocalPlayer;
	
	private Button exitButton;
	private Label cashLabel;
	
	/**
	 * Copied from the first action button, so it scales with screen height; InfoPanel and every
	 * dialog read it, which means it must be set before they are built.
	 */
	private int fontSize;
	
	private InfoPanel infoPanel;
	private ActionButton actionButton[] = new ActionButton[4];
	private InventoryPanel inventoryPanel;
	private EmployeeButton employeeButton[] = new EmployeeButton[3];
	
	public StoreControlScene(Store s) {
		super();
		
		store = s;
		// The store's layer scene is assumed to be the GameScene; the cast throws if it is not.
		gameScene = (GameScene)store.layer.scene;
		isLocalPlayer = store.player.equals(gameScene.localPlayer);
		
		Bitmap bmp;
		
		// With aggressive caching the scaled background is looked up in the global pool by
		// resource id; on a miss it is scaled once and stored, so later visits skip the scaling.
		if(GameActivity.AGGRESSIVE_CACHE) {
			bmp = GameActivity.globalBitmapPool.getBitmap(R.drawable.selector_bg);
			if(bmp == null) {
				bmp = Utilities.scaleToFullScreen(R.drawable.selector_bg);
				GameActivity.globalBitmapPool.putBitmap(bmp, R.drawable.selector_bg);
			}
		} else {
			bmp = Utilities.scaleToFullScreen(R.drawable.selector_bg);
		}
		
		Sprite spr = new Sprite(bmp);
		spr.setAnchorPoint(0, 0);
		spr.setPosition(0, 0);
		addChild(spr);
		
		String topLabel, bottomLabel;
		int repairCost;
		// Action buttons take a quarter of the screen height, e.g. 720 px gives 180.
		float btnHeight = (float)ScreenManager.screenHeight*0.25f;
		
		// action buttons
		if(isLocalPlayer) {
			// The owner sees Sell with the asking price, or Cancel with Sale while the store is
			// listed; other players see Buy with the price.
			topLabel = TextFactory.getString((store.isForSale() ? R.string.choice_Cancel : R.string.sell));
			bottomLabel = (store.isForSale() ? TextFactory.getString(R.string.sale) : Utilities.formatDollarValue(store.getSalePrice()));
		} else {
			topLabel = TextFactory.getString(R.string.buy);
			bottomLabel = Utilities.formatDollarValue(store.getSalePrice());
		}
				
		// Read once here and used both for the repair label and to decide whether the repair
		// button is enabled.
		repairCost = store.getRepairCost();
		
		// While an event runs, the bottom label shows its remaining time instead of the plain
		// word.
		String eventLabel = (store.hasSaleEvent() ? Utilities.formatTime(store.getSaleEventTimeLeft()) : TextFactory.getString(R.string.event));
		
		actionButton[ACTION_SELL] = new ActionButton(R.drawable.btn_sell, topLabel, bottomLabel, btnHeight);
		actionButton[ACTION_DESTROY] = new ActionButton(R.drawable.btn_destroy, TextFactory.getString(R.string.destroy), store.getDemolitionValue(), btnHeight);
		actionButton[ACTION_SALE_EVENT] = new ActionButton(R.drawable.btn_sale, TextFactory.getString(R.string.sale), eventLabel, btnHeight);
		actionButton[ACTION_REPAIR] = new ActionButton(R.drawable.btn_repair, TextFactory.getString(R.string.repair), -repairCost, btnHeight);
		
		// disable some buttons not owned by the player
		if(!isLocalPlayer) {
			// Starting at ACTION_DESTROY works because ACTION_SELL is 0, so for a store someone
			// else owns only the Buy button stays enabled.
			for(int i = ACTION_DESTROY; i < actionButton.length; i++)
				actionButton[i].button.setEnabled(false);
		} else {
			// you cannot repair if there's nothing to repair
			actionButton[ACTION_REPAIR].button.setEnabled(repairCost > 0);
			
			// a sale event cannot be started while one is running
			actionButton[ACTION_SALE_EVENT].button.setEnabled(!store.hasSaleEvent());
		}
		
		// Taken after the buttons exist, because ActionButton derives its font size from
		// btnHeight.
		fontSize = actionButton[0].fontSize;
		
		// inventory panel
		float inventoryPanelHeight = (float)ScreenManager.screenHeight * 0.62f;
		
		inventoryPanel = new InventoryPanel(store.getInventory(), 
				store.getInventoryCapacity(), 
				store.getInventoryUnitCost(), 
				fontSize, 
				inventoryPanelHeight);
		
		inventoryPanel.setAnchorPoint(0, 0);
		// This x is only temporary: the panel is built first so that its width can be measured,
		// and it is moved to its final column after the employee buttons exist.
		inventoryPanel.setPosition(ScreenManager.screenWidth / 2, (float)ScreenManager.screenHeight * 0.35f);
		
		if(!isLocalPlayer) {
			// inventory purchase allowed only on local players
			inventoryPanel.button.setEnabled(false);
		}
		
		addChild(inventoryPanel);
		
		// resume all element sizes before determining position
		float centerSpace = ScreenManager.screenWidth * 0.93f - inventoryPanel.getWidth();
		
		// employees
		Label employeesLabel = new Label(TextFactory.getString(R.string.employees), 
				GameActivity.cartoonFont, 
				fontSize,
				Color.WHITE);
		
		employeesLabel.setAnchorPoint(0, 0);
		
		// Space for the employees header, one and a half label heights; the rest of the panel
		// height is split into three employee rows.
		float empListHeight = 1.5f * employeesLabel.getHeight();
		
		// Example: a 446 px panel with a 30 px header reserves 45, leaving (446 - 45) / 3 ≈ 133.7
		// px per row.
		float empHeight = (inventoryPanelHeight - empListHeight) / 3.0f;
		// Takes the smaller of two ratios so the art fits both the width and the row height; with
		// centerSpace 800 and empHeight 150 that is min(1.42, 1.56), so width decides.
		Bitmap empArt = Utilities.getScaledBitmap(R.drawable.panel_employee_info, 
				Math.min(0.6f * centerSpace / 337.0f, empHeight / 96.0f));
		
		// store info / sprite
		float storeScale = inventoryPanelHeight / 290.0f;
		// Because scX is capped at storeScale, scY always ends up equal to storeScale: the info
		// art keeps the panel height and only its width shrinks when space is short.
		float scX = Math.min(centerSpace * 0.4f / 261.0f, storeScale);
		float scY = (scX < storeScale ? storeScale : scX);
		
		// Once this width is known, margin is computed as the screen width left after the three
		// column widths, split into four equal gaps: left edge, two between columns, right edge.
		Bitmap infoArt = Utilities.getScaledBitmap(R.drawable.panel_store_info, scX, scY);
		
		// calculate margin / padding
		float margin = ((float)ScreenManager.screenWidth - empArt.getWidth() - inventoryPanel.getWidth() - infoArt.getWidth()) / 4;
		
		// action buttons to the top of the screen
		float posX = margin + actionButton[0].getWidth() / 2.0f;
		// Example for margin: 1280 px minus columns of 400, 200 and 300 leaves 380, so each gap is
		// 95; the first button's centre sits half a button width past that gap.
		float posY = btnHeight * 0.65f;
		// The step between buttons comes from button 1's width, so any wider label on another
		// button can make it overlap its neighbour.
		float horSep = 1.05f * actionButton[1].getWidth();  // ideally the widest button should be used
		for(int i = 0; i < actionButton.length; i++) {
			actionButton[i].setPosition(posX + i * horSep, posY);
			addChild(actionButton[i]);
		}
		
		// The exit button and cash counter are 20% taller than the action button images, so the
		// top row reads as one band.
		float ecBtnHeight = 1.2f * actionButton[0].button.getHeight();
		
		// exit 
		exitButton = new Button(Utilities.scaleToFillHeight(R.drawable.btn_back, (int)ecBtnHeight));
		// Right-aligned with the same margin as the left edge and centred on the action buttons'
		// row.
		exitButton.setPosition((float)ScreenManager.screenWidth - exitButton.getWidth() / 2.0f - margin, posY);
		addChild(exitButton);
		
		// cash counter
		Sprite counterSprite = new Sprite(Utilities.scaleToFillHeight(R.drawable.selector_counter_bg, (int)ecBtnHeight));
		// Anchored at its right middle, so it ends just inside the exit button, nudged up by 5% of
		// the exit button's height.
		counterSprite.setAnchorPoint(1, 0.5f);
		counterSprite.setPosition(exitButton.getX() - exitButton.getWidth() * 0.45f, exitButton.getY() - exitButton.getHeight() * 0.05f);
		addChild(counterSprite);
		
		cashLabel = new Label(Utilities.formatDollarValue(gameScene.localPlayer.getCash()), 
				GameActivity.cartoonFont, 
				fontSize, 
				Color.WHITE);
		// Cash sits at 28% and XP at 75% of the counter's height, giving two lines inside one
		// background.
		cashLabel.setPosition(counterSprite.getWidth() * 0.5f, counterSprite.getHeight() * 0.28f);
		counterSprite.addChild(cashLabel);
		
		// xp
		int xp = GameData.getPlayerXP();
		Label xpLabel = new Label("XP: " + xp, 
				GameActivity.cartoonFont, 
				fontSize, 
				Color.WHITE);
		xpLabel.setPosition(counterSprite.getWidth() * 0.5f, counterSprite.getHeight() * 0.75f);
		counterSprite.addChild(xpLabel);
		
		// employees
		employeesLabel.setPosition(margin, inventoryPanel.getY());
		addChild(employeesLabel);
		
		posX = margin;
		// Employee rows start just under the header and are spaced empHeight apart.
		posY = inventoryPanel.getY() + empListHeight;
		
		for(int i = 0; i < employeeButton.length; i++) {
			employeeButton[i] = new EmployeeButton(empArt, i);
			employeeButton[i].setAnchorPoint(0, 0);
			employeeButton[i].setPosition(posX, posY + i*empHeight);
			
			addChild(employeeButton[i]);
		}
		
		// reset inventory position before getting its dimmensions for good
		inventoryPanel.setPosition(employeeButton[0].getWidth() + 2 * margin, inventoryPanel.getY());
		
		// info
		infoPanel = new InfoPanel(infoArt);
		// The inventory panel is now at its final x (employee width plus two margins), so the info
		// panel goes one margin to its right, anchored bottom-left to the bottom of the last
		// employee row.
		infoPanel.setAnchorPoint(0, 1);
		float infoPosY = employeeButton[2].getY() + employeeButton[2].getHeight();
		infoPanel.setPosition(inventoryPanel.getX() + inventoryPanel.getWidth() + margin, infoPosY);
		addChild(infoPanel);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base Scene gets the event first; anything it consumes never reaches the buttons
		// below.
		if(super.onTouchEvent(event)) return true;
		
		int eventaction = event.getAction();
		float x = toSceneX(event.getX());
		float y = toSceneY(event.getY());
		
		switch (eventaction) { 
      	// Down events only register a press on the first widget hit. The matching up event below
      	// decides whether that widget acts.
      	case MotionEvent.ACTION_DOWN: 
      		
          	// check restock
          	if(inventoryPanel.button.receivedDownEventAt(x, y)) return true;
          	
          	if(isLocalPlayer) {
	          	// check employee hiring
	          	for(int i = 0; i < employeeButton.length; i++) {
	          		if(employeeButton[i].receivedDownEventAt(x, y)) return true;
	          	}
          	}
          	
          	// check action buttons
          	for(int i = 0; i < actionButton.length; i++)
          		if(actionButton[i].button.receivedDownEventAt(x, y)) return true;
          	
          	// check exit
          	if(exitButton.receivedDownEventAt(x, y)) return true;
          	
          	break; 
      	// Up events trigger actions, checked in the same order as the down events: restock,
      	// employees (owner only), action buttons, exit.
      	case MotionEvent.ACTION_UP:
      		
          	// check restock
          	if(inventoryPanel.button.receivedUpEventAt(x, y)) {
          		purchaseInventory();
          		
          		return true;
          	}
          	
          	if(isLocalPlayer) {
	          	// check employees
	          	for(int i = 0; i < employeeButton.length; i++) {
	          		if(employeeButton[i].receivedUpEventAt(x, y)) {
	          			showEmployeeDialog(i);
	          			
	          			return true;
	          		}
	          	}
          	}
          	
          	// check action buttons
          	for(int i = 0; i < actionButton.length; i++) {
          		if(actionButton[i].button.receivedUpEventAt(x, y)) {
          			doAction(i);
          			return true;
          		}
          	}
          	
          	// check exit
          	if(exitButton.receivedUpEventAt(x, y)) {
          		Director.popScene();
          		return true;
          	}
          	
      		break;
		}
		
		// Every touch is reported as handled, even one that hits no widget.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int kc, KeyEvent event) {
		// The base scene handles the key first, and Back then leaves this screen.
		if(super.onKeyDown(kc, event)) return true;
		
		if(kc == KeyEvent.KEYCODE_BACK) {
			Director.popScene();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Maps an action button index to a guard check and then a dialog; nothing changes the store
	 * until the dialog returns in onDialogResult.
	 */
	private void doAction(int action) {
		switch(action) {
		// Repair needs some cash, but not the full cost: showDialog caps the amount at the
		// player's cash.
		case ACTION_REPAIR:
			// can't repair for free
			if(store.player.getCash() > 0)
				showDialog(DIALOG_REPAIR);
			else
				showVoidDialog(R.string.not_enough_cash);
			
			break;
			
		// For a store someone else owns, Sell means Buy and must pass the ownership limit and the
		// cash check first; the owner goes straight through to the dialog.
		case ACTION_SELL:
			
			// check maximum limits here
			if(!isLocalPlayer) {
				// maximum count check
				int ownedCount = store.layer.getStructureCount(store.data.id, gameScene.localPlayer, true);
				
				// Counts stores of this structure id that the local player already owns; at or
				// above data.maxCount the purchase is refused with an information dialog.
				if(ownedCount >= store.data.maxCount) {
					showVoidDialog(String.format(TextFactory.getString(R.string.max_number_reached), TextFactory.getStructureName(store.data.id, true)));
					return;
				}
				
				// The price check uses the local player's cash, because the buyer is not the
				// store's current player.
				if(gameScene.localPlayer.getCash() < store.getSalePrice()) {
					showVoidDialog(R.string.not_enough_cash);
					return;
				}
			}
			
			// fall through to show the dialog
			
		default:
			// ACTION_SELL falls through to here, so every action except repair opens
			// DIALOG_ACTION[action], e.g. index 2 gives DIALOG_SALE_EVENT.
			showDialog(DIALOG_ACTION[action]);
		}
	}
	
	/**
	 * Builds the message and button labels for the given id, then shows a centred modal
	 * SimpleDialog; an unknown id or a running sale event returns without showing anything.
	 */
	private void showDialog(int dialogId) {
		String msg, buttons[];
		
		switch(dialogId) {
		case DIALOG_INVENTORY:
			// The price shown is the purchase size times the unit cost, e.g. 40 units at 5 gives
			// 200.
			int purchaseSize = store.getMaxInventoryPurchaseSize();
			int cost = purchaseSize * store.getInventoryUnitCost();
			msg = String.format(L10nHelper.APP_LOCALE, TextFactory.getString(R.string.conf_inventory), purchaseSize, cost);
			buttons = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
			break;
			
		case DIALOG_SALE_EVENT:
			// Guards against a second event while one runs, in addition to the disabled button.
			if(store.hasSaleEvent()) return;
			
			// These values only fill the message text: 0.50 is shown as 50 (percent) next to a
			// period of 5.
			float rate = 0.50f;
			int period = 5;
			
			msg = String.format(TextFactory.getString(R.string.conf_sale_event), period, (int)(rate*100));
			buttons = new String[] { TextFactory.getString(R.string.choice_start), TextFactory.getString(R.string.choice_Cancel) };
			break;
			
		case DIALOG_REPAIR:
			// Shows the smaller of cash and repair cost, e.g. 300 cash against a 500 cost shows
			// 300.
			int repairCost = Math.min(store.player.getCash(), store.getRepairCost());
			msg = String.format(L10nHelper.APP_LOCALE, TextFactory.getString(R.string.conf_repair), repairCost);
			buttons = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
			break;
			
		case DIALOG_SELL:
			if(isLocalPlayer) {
				// While the store is listed, the first button cancels the sale, so result 0 in
				// onDialogResult toggles the listing off.
				if(store.isForSale()) {
					msg = TextFactory.getString(R.string.conf_cancel_sell);
					buttons = new String[] { TextFactory.getString(R.string.choice_cancel_sale), TextFactory.getString(R.string.choice_continue_sale) };
				} else {
					msg = String.format(L10nHelper.APP_LOCALE, TextFactory.getString(R.string.conf_sell_store), store.getSalePrice());
					buttons = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
				}
			} else {
				msg = String.format(L10nHelper.APP_LOCALE, TextFactory.getString(R.string.conf_buy_store), store.getSalePrice());
				buttons = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
			}
			break;
			
		case DIALOG_DESTROY:
			// A positive value is labelled as proceeds and any other value as a cost; Math.abs
			// drops the sign for display, e.g. -1200 shows a cost of 1200.
			int demolitionValue = store.getDemolitionValue();
			msg = TextFactory.getString(R.string.conf_demolition) + "\n";
			msg += ((demolitionValue > 0 ? TextFactory.getString(R.string.liquidation_proceeds) : TextFactory.getString(R.string.liquidation_cost)) + ": ");
			msg += String.format(L10nHelper.APP_LOCALE, L10nHelper.DOLLAR_FORMAT, Math.abs(demolitionValue));
			buttons = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
			break;
			
		default:
			return;
		}
		
		// The dialog id is passed so that onDialogResult can tell which confirmation came back.
		SimpleDialog d = new SimpleDialog(dialogId, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, fontSize);
		d.addButtons(R.drawable.dialog_btn, buttons, Color.BLACK, 1);
		d.addMessage(msg, Color.WHITE, true);
		
		d.setPosition(ScreenManager.screenWidth / 2, ScreenManager.screenHeight / 2);
		addModalInputReceiver(d, 10);
	}
	
	@Override
	public void onDialogResult(int dialogId, int result) {
		// The modal dialog is removed before any action, so an action that pops the scene or opens
		// a new dialog starts without it.
		removeModalInputReceiver();
		
		switch(dialogId) {
		case DIALOG_INVENTORY:
			// Result 0 is the first button, which is OK or Start in every dialog built here.
			if(result == 0) purchaseInventory();
			break;
			
		case DIALOG_EMPLOYEE_0:
		case DIALOG_EMPLOYEE_1:
		case DIALOG_EMPLOYEE_2:
			// Turns the dialog id back into the employee type index, e.g. 201 - 200 = 1.
			if(result == 0) hireEmployee(dialogId - DIALOG_EMPLOYEE_0);
			break;
			
		case DIALOG_SELL:
			if(result == 0) {
				// For the owner the dialog toggles the listing. Listing the store closes the
				// screen; cancelling refreshes the sell button's labels.
				if(isLocalPlayer) {
					// toggle for sale
					store.setForSale(!store.isForSale());
					
					if(store.isForSale()) {
						Director.popScene();
					} else {
						// update (sell button) labels
					
						String topLabel = TextFactory.getString((store.isForSale() ? R.string.choice_Cancel : R.string.sell));
						actionButton[ACTION_SELL].updateTopLabel(topLabel);
					
						String bottomLabel = (store.isForSale() ? TextFactory.getString(R.string.sale) : Utilities.formatDollarValue(store.getSalePrice(), true));
						actionButton[ACTION_SELL].updateBottomLabel(bottomLabel);
					}
					
				} else {
					// buy
					store.setForSale(false);
					// Buying clears the listing before ownership moves to the local player, and
					// the screen closes because isLocalPlayer and the enabled buttons no longer
					// match.
					store.transferOwnership(((GameScene)store.layer.scene).localPlayer);
					Director.popScene();
				}
			}
			break;
			
		case DIALOG_DESTROY:
			if(result == 0) {
				// The store is removed from its layer and the screen closes at once, since it
				// would otherwise show a store that no longer exists.
				store.layer.removeStructure(store);
				Director.popScene();
			}
			break;
			
		case DIALOG_SALE_EVENT:
			if(result == 0) {
				store.startSaleEvent();
				
				// After starting the event, the label switches to the time left and the button is
				// disabled, matching what the constructor does when an event is already running.
				actionButton[ACTION_SALE_EVENT].updateBottomLabel(Utilities.formatTime(store.getSaleEventTimeLeft()));
				actionButton[ACTION_SALE_EVENT].button.setEnabled(false);
			}
			break;
			
		case DIALOG_REPAIR:
			if(result == 0) makeRepairs();
			break;
		}
	}
	
	/**
	 * Runs three checks in order (vacancy for this type, the layer-wide employee cap, then cash
	 * for the hiring cost) and shows the first failure as an information dialog; only if all pass
	 * does it ask for confirmation.
	 */
	private void showEmployeeDialog(int t) {
		// cannot hire more employees of this type
		if(store.getEmployeeCount(t) >= store.data.employeeMaxCount[t]) {
			showVoidDialog(R.string.no_vacancy);
			return;
		}
		
		// cannot hire the player max of employees taking into account the total number of employees
		int maxEmployees = store.layer.getMaxEmployeeCount();
		// Counts employees of any type across the layer; the null argument is passed as shown,
		// with no owner filter of its own here.
		int empCount = store.layer.getEmployeeCount(EmployeeDictionary.EMPLOYEE_ANY, null);
		
		// The message is filled with the cap first and the current count second, e.g. 10 and 10.
		if(maxEmployees <= empCount) {
			showVoidDialog(String.format(TextFactory.getString(R.string.no_employees), maxEmployees, empCount));
			return;
		}
		
		// cannot hire a certain type of employee without enough money
		if(store.data.employeeHiringCost[t] > store.player.getCash()) {
			showVoidDialog(R.string.not_enough_cash);
			return;
		}
		
		String msg = String.format(L10nHelper.APP_LOCALE, 
				TextFactory.getString(R.string.conf_employee), 
				TextFactory.getEmployeeTitle(store.data.employeeTypeId[t], false),
				store.data.employeeHiringCost[t]);
		
		String buttons[] = new String[] { TextFactory.getString(R.string.choice_OK), TextFactory.getString(R.string.choice_Cancel) };
		
		SimpleDialog d = new SimpleDialog(DIALOG_EMPLOYEE[t], this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, fontSize);
		d.addButtons(R.drawable.dialog_btn, buttons, Color.BLACK, 1);
		d.addMessage(msg, Color.WHITE, true);
		
		d.setPosition(ScreenManager.screenWidth / 2, ScreenManager.screenHeight / 2);
		addModalInputReceiver(d, 10);
	}
	
	/**
	 * Resolves a string resource and shows it with a single OK button; the DIALOG_VOID id makes
	 * onDialogResult only close it.
	 */
	private void showVoidDialog(int id) {
		showVoidDialog(TextFactory.getString(id));
	}
	
	private void showVoidDialog(String msg) {
		String buttons[] = new String[] { TextFactory.getString(R.string.choice_OK) };
		
		SimpleDialog d = new SimpleDialog(DIALOG_VOID, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, fontSize);
		d.addButtons(R.drawable.dialog_btn, buttons, Color.BLACK, 0);
		d.addMessage(msg, Color.WHITE, true);
		
		d.setPosition(ScreenManager.screenWidth / 2, ScreenManager.screenHeight / 2);
		addModalInputReceiver(d, 10);
	}
	
	/**
	 * Buys stock and then refreshes every widget that depends on it: the stock bar and restock
	 * cost, sale price, demolition value, cash and total profit.
	 */
	private void purchaseInventory() {
		store.purchaseInventory(1.0f);
		
		// update objects
		
		// inventory panel
		inventoryPanel.setInventory(store.getInventory(), store.getInventoryUnitCost());
		
		// store purchase price / demolition price
		actionButton[ACTION_SELL].updateBottomLabel(store.getSalePrice());
		actionButton[ACTION_DESTROY].updateBottomLabel(store.getDemolitionValue());
		
		// cash
		updateCashCounter();
		
		// total profit
		infoPanel.updateTotalProfitCounter();
	}
	
	private void makeRepairs() {
		store.repair();
		
		// update objects
		
		// repair cost
		int repairCost = store.getRepairCost();
		actionButton[ACTION_REPAIR].updateBottomLabel(-repairCost);
		actionButton[ACTION_REPAIR].button.setEnabled((repairCost > 0));
		
		// store purchase price
		actionButton[ACTION_SELL].updateBottomLabel(store.getSalePrice());
		
		// cash
		updateCashCounter();
	}
	
	/**
	 * Hires one employee of type t, then refreshes cash, that row's count and the info panel
	 * fields each type affects.
	 */
	private void hireEmployee(int t) {
		store.hireEmployees(t, 1);
		
		// update objects
		
		// cash
		updateCashCounter();
		
		// employee count
		employeeButton[t].updateEmployeeCount();
		
		// Each type refreshes different store figures: type 2 the inventory, its cost and the
		// demolition value; type 0 the capacity; type 1 the average price.
		switch(t) {
		case 2:
			inventoryPanel.setInventory(store.getInventory(), store.getInventoryUnitCost());
			
			actionButton[ACTION_DESTROY].updateBottomLabel(store.getDemolitionValue());
			infoPanel.updateInventoryCostCounter();
			
			break;
		case 0:
			infoPanel.updateCapacityLabel();
			break;
		case 1:
			infoPanel.updateAvgPriceCounter();
			break;
		}
		
		actionButton[ACTION_SELL].updateBottomLabel(store.getSalePrice());
	}
	
	/**
	 * Refreshes both the main game scene's cash label and this screen's counter, which always
	 * shows the local player's cash.
	 */
	private void updateCashCounter() {
		gameScene.updateCashLabel();
		cashLabel.setString(Utilities.formatDollarValue(gameScene.localPlayer.getCash()));
	}
	
	/**************************************************************************************************
	 * 
	 * PRIVATE SUBCLASSES REPOSITORY
	 *  
	 **************************************************************************************************/
	
	private class InventoryPanel extends Node {
		
		/**
		 * Restock button, exposed so that the scene can test touches on it and disable it for
		 * other players.
		 */
		public Button button;
		private ProgressBar pbar;
		private Label percentLabel, costLabel;
		
		/**
		 * Stacks the title at the top, the button at the bottom, and the progress bar with its
		 * frame centred in the height between them; the panel width is the wider of the title and
		 * the frame.
		 */
		public InventoryPanel(int value, int max, int unitCost, int fontSize, float h) {
			super();
			
			// build resources
			
			// label
			Label label = new Label(TextFactory.getString(R.string.inventory), GameActivity.cartoonFont, fontSize, Color.WHITE);
			
			// button
			button = new Button(Utilities.scaleToFillWidth(R.drawable.btn_base_rect, (int)label.getWidth()));
			
			// frame
			int frameHeight = (int)((h - label.getHeight() - button.getHeight()) * 0.95f);
			// The frame takes 95% of the height left between the title and the button.
			Sprite frame = new Sprite(Utilities.scaleToFillHeight(R.drawable.pb_inventory_frame, frameHeight));
			
			// progress bar
			float scale = frame.getHeight() / 216.0f;
			// Both bar images are scaled with the same factor as the frame, so the bar lines up
			// inside it.
			Bitmap emptyBmp = Utilities.getScaledBitmap(R.drawable.pb_inventory_empty, scale);
			Bitmap fullBmp = Utilities.getScaledBitmap(R.drawable.pb_inventory_full, scale);
			
			pbar = new ProgressBar((float)value, 0, max, emptyBmp, fullBmp, 1);
			
			// percent label
			int percent = Math.round((float)value / (float)max * 100.0f);
			// Example: 30 of 120 gives 25%. The label's font size is 40% of the bar width, so it
			// fits across the bar.
			percentLabel = new Label(percent + "%", GameActivity.cartoonFont, (int)(0.4f * pbar.getWidth()), Color.WHITE);
			percentLabel.setPosition(0.55f * pbar.getWidth(), pbar.getHeight() / 2.0f);
			pbar.addChild(percentLabel);
			
			// set frame for the widget
			setSize(Math.max(label.getWidth(), frame.getWidth()), h);
			
			// label
			label.setAnchorPoint(0.5f, 0);
			// Top-centred; the button below is bottom-centred, so together they bracket the bar.
			label.setPosition(getWidth() / 2.0f, 0);
			addChild(label);
			
			// button
			button.setAnchorPoint(0.5f, 1);
			button.setPosition(getWidth() / 2.0f, getHeight());
			addChild(button);
			
			// progress bar
			float posY = label.getHeight() + (getHeight() - label.getHeight() - button.getHeight()) / 2.0f;
			
			// posY is the midpoint of the space between the title and the button, and the bar and
			// frame share it.
			pbar.setPosition(getWidth() / 2.0f, posY);
			addChild(pbar);
			
			// frame
			frame.setPosition(pbar.getX(), posY);
			addChild(frame, 1);
			
			// additional components...
			
			// restock cost
			int xCost = (max - value) * unitCost;
			// The restock cost is the missing units times the unit cost, e.g. (120 - 30) × 5 =
			// 450.
			String s = String.format(L10nHelper.APP_LOCALE, L10nHelper.DOLLAR_FORMAT, xCost);
			
			// The cost and the Order caption are children of the button, sized at a quarter of its
			// height, at 68% and 38% of its height.
			int xFontSize = (int)(0.25f * button.getHeight());
			costLabel = new Label(s, GameActivity.cartoonFont, xFontSize, Color.BLACK);
			costLabel.setPosition(0.5f * button.getWidth(), 0.68f * button.getHeight());
			button.addChild(costLabel);
			
			// order label
			label = new Label(TextFactory.getString(R.string.order), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			label.setPosition(0.5f * button.getWidth(), 0.38f * button.getHeight());
			button.addChild(label);
		}
		
		/**
		 * Refreshes the bar, percentage and restock cost; the maximum comes from the progress bar,
		 * not from a fresh read of the store's capacity.
		 */
		public void setInventory(int value, int unitCost) {
			pbar.setValue(value);
			
			int percent = Math.round((float)value / pbar.getMaxValue() * 100.0f);
			percentLabel.setString(percent + "%");
			
			// The bar maximum is used in floating point here, so the product is rounded back to
			// whole dollars.
			int xCost = Math.round((pbar.getMaxValue() - value) * unitCost);
			String s = String.format(L10nHelper.APP_LOCALE, L10nHelper.DOLLAR_FORMAT, xCost);
			costLabel.setString(s);
		}
		
	}
	
	/**
	 * One employee row that is itself the touch target; its index t selects the entries in the
	 * store's employee arrays and the dictionary's avatar and function text.
	 */
	private class EmployeeButton extends Button {
		
		private int employeeRole;
		private Label hireLabel, employeeCountLabel;
		
		public EmployeeButton(Bitmap bmp, int t) {
			super(bmp);
			
			employeeRole = t;
			
			// Fonts and the avatar scale with the button width relative to 337, so a narrower row
			// shrinks its text proportionally.
			float scale = getWidth() / 337.0f;
			
			// avatar
			Sprite avatar = new Sprite(Utilities.getScaledBitmap(EmployeeDictionary.avatarBitmapId[t], scale));
			float posX = 0.1f * getHeight();
			float posY = 0.13f * getHeight();
			
			avatar.setAnchorPoint(0, 1);
			avatar.setPosition(posX, getHeight() - posY);
			addChild(avatar);
			
			// title 
			float offY = 0.1f * getHeight();
			// Padding of offY at top and bottom, with the remaining height split into four bands:
			// title at the top, description at band one, salary at band two.
			float seg = (getHeight() - 2 * offY) / 4.0f;
			int xFontSize = (int)(18.0f * scale);
			
			String msg = TextFactory.getEmployeeTitle(store.data.employeeTypeId[t], false);
			Label title = new Label(msg, GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			title.setAnchorPoint(0, 0);
			title.setPosition(avatar.getX() + 1.1f * avatar.getWidth(), 0.75f * offY);
			addChild(title);
			
			// employee count
			posX = getWidth() - 1.5f * offY;
			
			msg = store.getEmployeeCount(t) + "/" + store.data.employeeMaxCount[t];
			employeeCountLabel = new Label(msg, GameActivity.cartoonFont, xFontSize, Color.BLACK); 
			
			employeeCountLabel.setAnchorPoint(1, 0);
			employeeCountLabel.setPosition(posX, 0.75f * offY);
			addChild(employeeCountLabel);
			
			// description
			int descFontSize = (int)(16.0f * scale);
			
			Label label = new Label(EmployeeDictionary.employeeFunction[t], GameActivity.sansNormalFont, descFontSize, Color.BLACK);
			
			label.setAnchorPoint(0, 0);
			label.setPosition(avatar.getX() + 1.2f * avatar.getWidth(), offY + seg);
			addChild(label);
			
			// salary
			msg = TextFactory.getString(R.string.salary) + String.format(L10nHelper.APP_LOCALE, " " + L10nHelper.DOLLAR_FORMAT, store.data.employeeSalary[t]) + " " + TextFactory.getString(R.string.per_day);
			label = new Label(msg, GameActivity.sansNormalFont, descFontSize, Color.BLACK);
			
			label.setAnchorPoint(0, 0);
			label.setPosition(avatar.getX() + 1.2f * avatar.getWidth(), offY + 2.0f * seg);
			addChild(label);
			
			// hire
			xFontSize = (int)(0.8f * xFontSize);
			
			// Must match the vacancy check in showEmployeeDialog, so that the label and the dialog
			// agree on a full row.
			boolean noVacancy = (store.getEmployeeCount(t) >= store.data.employeeMaxCount[t]);
			msg = (noVacancy ? TextFactory.getString(R.string.no_vacancy) : TextFactory.getString(R.string.hire_for) + String.format(L10nHelper.APP_LOCALE, " " + L10nHelper.DOLLAR_FORMAT, store.data.employeeHiringCost[t]));
			hireLabel = new Label(msg, GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			hireLabel.setAnchorPoint(1, 1);
			hireLabel.setPosition(employeeCountLabel.getX(), getHeight() - offY);
			addChild(hireLabel);
		}
		
		/**
		 * Rebuilds both the count and the hire label after a hire, using the same vacancy rule as
		 * the constructor.
		 */
		public void updateEmployeeCount() {
			String msg = store.getEmployeeCount(employeeRole) + "/" + store.data.employeeMaxCount[employeeRole];
			employeeCountLabel.setString(msg);
			
			boolean noVacancy = (store.getEmployeeCount(employeeRole) >= store.data.employeeMaxCount[employeeRole]);
			msg = (noVacancy ? TextFactory.getString(R.string.no_vacancy) : TextFactory.getString(R.string.hire_for) + String.format(L10nHelper.APP_LOCALE, " " + L10nHelper.DOLLAR_FORMAT, store.data.employeeHiringCost[employeeRole]));
			hireLabel.setString(msg);
		}
		
	}
	
	/**
	 * A square-free column of top label, button image and bottom label; the scene hit-tests the
	 * inner button, not this node.
	 */
	private class ActionButton extends Node {
		
		public Button button;
		private Label topLabel, bottomLabel;
		public int fontSize;
		
		/**
		 * The int form formats a dollar amount with formatDollarValue(b, true) and delegates to
		 * the string form.
		 */
		public ActionButton(int rid, String t, int b, float h) {
			this(rid, t, Utilities.formatDollarValue(b, true), h);
		}
		
		/**
		 * Example: h of 180 gives a 108 px button image and a font size of 25.
		 */
		public ActionButton(int rid, String t, String b, float h) {
			Bitmap btnBmp = Utilities.scaleToFillHeight(rid, (int)(0.6f * h));
			button = new Button(btnBmp);
			
			fontSize = (int)(0.14f * h);
			topLabel = new Label(t, GameActivity.cartoonFont, fontSize, Color.WHITE);
			bottomLabel = new Label(b, GameActivity.cartoonFont, fontSize, Color.WHITE);
			
			// The node is as wide as its widest part and exactly h tall, so the labels anchored at
			// the top and bottom never overlap the centred button.
			setSize(Math.max(Math.max(button.getWidth(), topLabel.getWidth()), bottomLabel.getWidth()), h);
			
			button.setPosition(getWidth() / 2.0f, getHeight() / 2.0f);
			addChild(button);
			
			topLabel.setAnchorPoint(0.5f, 0);
			topLabel.setPosition(getWidth() / 2.0f, 0);
			addChild(topLabel);
			
			bottomLabel.setAnchorPoint(0.5f, 1);
			bottomLabel.setPosition(getWidth() / 2.0f, getHeight());
			addChild(bottomLabel);
		}
		
		public void updateTopLabel(String t) {
			topLabel.setString(t);
		}
		
		public void updateBottomLabel(String s) {
			bottomLabel.setString(s);
		}
		
		public void updateBottomLabel(int k) {
			bottomLabel.setString(Utilities.formatDollarValue(k, true));
		}
		
	}
	
	/**
	 * The store's picture, name, figures and owner on the panel art; only four counters are kept
	 * as fields, so customers served and salary paid are fixed at what they were when the panel
	 * was built.
	 */
	private class InfoPanel extends Sprite {
		
		private Label capacityCounter, avgPurchaseCounter, inventoryCostCounter, totalProfitCounter;
		
		public InfoPanel(Bitmap bmp) {
			super(bmp);
			
			// add sprite picture to the panel
			Sprite image = new Sprite(store.getFinalBitmap());
			
			// The picture is anchored by its bottom-right corner near the top-right area, then
			// scaled down if wider than 35% of the panel.
			float maxImgWidth = 0.35f * getWidth();
			
			image.setAnchorPoint(1, 1);
			image.setPosition(getWidth() * 0.95f, getHeight() * 0.25f);
			addChild(image);
			
			// rescale to match maximum width
			if(image.getWidth() > maxImgWidth)
				image.setScale(maxImgWidth / image.getWidth());
			
			// data
			int xFontSize = (int)(0.8f * fontSize);
			// Text starts 7% in from the left and top; the name wraps at half the panel width.
			float posX = getWidth() * 0.07f;
			float posY = getHeight() * 0.07f;
			
			// name
			Label nameLabel = new Label(store.data.name, GameActivity.cartoonFont, xFontSize, Color.BLACK, 0.5f * getWidth(), Paint.Align.LEFT);
			
			nameLabel.setAnchorPoint(0, 0);
			nameLabel.setPosition(posX, posY);
			addChild(nameLabel);
			
			// Rows start at 30% of the height and step by 1.25 times the scene's fontSize; titles
			// are left-aligned and values are right-aligned to 93% of the width.
			posY = getHeight() * 0.3f;
			float rightEdge = getWidth() * 0.93f;
			int dataColor = Color.rgb(112, 68, 32);
			
			// base capacity
			Label tit = new Label(TextFactory.getString(R.string.store_capacity), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			capacityCounter = new Label(String.valueOf(store.getCapacity()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			capacityCounter.setAnchorPoint(1, 0);
			capacityCounter.setPosition(rightEdge, posY);
			addChild(capacityCounter);
			
			// average purchase price
			posY += 1.25f * fontSize;
			// Each following row repeats the same pattern: a brown title on the left and a black
			// value anchored at its right edge.
			tit = new Label(TextFactory.getString(R.string.avg_purchase), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			avgPurchaseCounter = new Label(Utilities.formatDollarValue(store.getUnitPrice()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			avgPurchaseCounter.setAnchorPoint(1, 0);
			avgPurchaseCounter.setPosition(rightEdge, posY);
			addChild(avgPurchaseCounter);
			
			// inventory cost
			posY += 1.25f * fontSize;
			tit = new Label(TextFactory.getString(R.string.inventory_cost), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			inventoryCostCounter = new Label(Utilities.formatDollarValue(store.getInventoryUnitCost()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			inventoryCostCounter.setAnchorPoint(1, 0);
			inventoryCostCounter.setPosition(rightEdge, posY);
			addChild(inventoryCostCounter);
			
			// customers served
			posY += 1.25f * fontSize;
			tit = new Label(TextFactory.getString(R.string.customers_served), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			// Not kept as a field, so this value never updates while the screen is open.
			Label customersServedCounter = new Label(String.valueOf(store.getTotalServed()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			customersServedCounter.setAnchorPoint(1, 0);
			customersServedCounter.setPosition(rightEdge, posY);
			addChild(customersServedCounter);
			
			// salary paid
			posY += 1.25f * fontSize;
			tit = new Label(TextFactory.getString(R.string.salary_paid), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			Label salaryPaidCounter = new Label(Utilities.formatDollarValue(store.getTotalSalaryPaid()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			salaryPaidCounter.setAnchorPoint(1, 0);
			salaryPaidCounter.setPosition(rightEdge, posY);
			addChild(salaryPaidCounter);
			
			// total profit
			posY += 1.25f * fontSize;
			tit = new Label(TextFactory.getString(R.string.total_profit), GameActivity.cartoonFont, xFontSize, dataColor);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			totalProfitCounter = new Label(Utilities.formatDollarValue(store.getTotalProfit()), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			totalProfitCounter.setAnchorPoint(1, 0);
			totalProfitCounter.setPosition(rightEdge, posY);
			addChild(totalProfitCounter);
			
			// owned by
			posY = getHeight() * 0.85f;
			tit = new Label(TextFactory.getString(R.string.owner), GameActivity.cartoonFont, xFontSize, Color.BLACK);
			
			tit.setAnchorPoint(0, 0);
			tit.setPosition(posX, posY);
			addChild(tit);
			
			// The owner is shown as a red Competitor or a black You, placed after the title with a
			// gap of 0.35 times the font size.
			Label ownerName = new Label(TextFactory.getString(isLocalPlayer ? R.string.you : R.string.competitor), GameActivity.cartoonFont, xFontSize, (isLocalPlayer ? Color.BLACK : Color.RED));
			
			ownerName.setAnchorPoint(0, 0);
			ownerName.setPosition(posX + tit.getWidth() + 0.35f * fontSize, posY);
			addChild(ownerName);
		}
		
		/**
		 * Called after hiring employee type 0, which is when hireEmployee expects the capacity to
		 * change.
		 */
		public void updateCapacityLabel() {
			capacityCounter.setString(String.valueOf(store.getCapacity()));
		}
		
		public void updateAvgPriceCounter() {
			avgPurchaseCounter.setString(Utilities.formatDollarValue(store.getUnitPrice()));
		}
		
		public void updateInventoryCostCounter() {
			inventoryCostCounter.setString(Utilities.formatDollarValue(store.getInventoryUnitCost()));
		}
		
		public void updateTotalProfitCounter() {
			totalProfitCounter.setString(Utilities.formatDollarValue(store.getTotalProfit()));
		}
		
	}
	
}
