package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.UserInputReceiver;
import com.valritor.nuts.Utilities;

/**
 * Owner of toolbar buttons and in-game controls (e.g. FF button).
 *
 */
public class ControlLayer extends Node implements UserInputReceiver {

	// keeps track of a EVENT_DOWN received on one of the buttons in this layer
	private boolean hasTouchFocus = false;

	// ignore all touch events if true
	private boolean isInputLocked = false;

	private GameScene gameScene;

	private Button buttonBuilding;
	private Button buttonRoad;
	private Button buttonDemolish;
	private Button buttonMove;

	private Button buttonConfirm;
	private Button buttonFlip;
	private Button buttonCancel;

	private Button buttonFF;
	private Bitmap[] ffBm = new Bitmap[3]; // referenced from buttonFF

	private float buttonY;
	private float marginX;
	private float stepX;

	// hint arrow and label
	private Sprite hintArrow;
	private Label hintLabel;

	private Sprite demolitionWarning;

	/**
	 * Toolbar order follows which modes the scene allows, so Road and Move may be absent and later
	 * buttons shift left into their slots.
	 */
	public ControlLayer(GameScene gameScene) {
		this.gameScene = gameScene;

		setSize(ScreenManager.screenWidth, ScreenManager.screenHeight);
		setAnchorPoint(0, 0);
		setPosition(0, 0);

		float scale = GameData.buttonScale;

		// create buttons
		buttonBuilding = new Button(Utilities.getScaledBitmap(R.drawable.btn_store, scale));
		// Spacing is derived from the store button, so all toolbar buttons are assumed to share
		// its size; e.g. a 100px button gives a 103px step, 3px left margin and 3px top offset.
		stepX = 1.03f * buttonBuilding.getWidth();
		marginX = 0.03f * buttonBuilding.getWidth();
		buttonY = 0.03f * buttonBuilding.getHeight();

		buttonBuilding.setAnchorPoint(0, 0);
		buttonBuilding.setPosition(marginX, buttonY);
		addChild(buttonBuilding);

		float x = marginX + stepX;

		// show road button if map editor active | active modality available on map
		if (GameData.isMapEditor || gameScene.canBuildRoad()) {
			buttonRoad = new Button(Utilities.getScaledBitmap(R.drawable.btn_road, scale));
			buttonRoad.setAnchorPoint(0, 0);
			buttonRoad.setPosition(x, buttonY);
			addChild(buttonRoad);

			x += stepX;
		}

		buttonDemolish = new Button(Utilities.getScaledBitmap(R.drawable.btn_destroy, scale));
		buttonDemolish.setAnchorPoint(0,0);
		buttonDemolish.setPosition(x, buttonY);
		addChild(buttonDemolish);

		x += stepX;

		// show move button if map editor active | active modality available on map
		if (GameData.isMapEditor || gameScene.canMoveObjects()) {
			buttonMove = new Button(Utilities.getScaledBitmap(R.drawable.btn_move, scale));
			buttonMove.setAnchorPoint(0, 0);
			buttonMove.setPosition(x, buttonY);
			addChild(buttonMove);
		}

		// confirmation buttons are initially hidden
		buttonConfirm = new Button(Utilities.getScaledBitmap(R.drawable.btn_confirm, scale));
		buttonConfirm.setAnchorPoint(0, 0);
		buttonConfirm.visible = false;
		addChild(buttonConfirm);

		buttonFlip = new Button(Utilities.getScaledBitmap(R.drawable.btn_rotate, scale));
		buttonFlip.setAnchorPoint(0, 0);
		buttonFlip.visible = false;
		addChild(buttonFlip);

		buttonCancel = new Button(Utilities.getScaledBitmap(R.drawable.btn_back, scale));
		buttonCancel.setAnchorPoint(0, 0);
		buttonCancel.visible = false;
		addChild(buttonCancel);

		// Positions the hidden confirm row now; Flip is invisible here, so Cancel takes the second
		// slot until activateConfirmButtons realigns.
		alignConfirmButtons();

		// speed-up button
		ffBm[0] = Utilities.getScaledBitmap(R.drawable.btn_ff_1, scale);
		ffBm[1] = Utilities.getScaledBitmap(R.drawable.btn_ff_2, scale);
		ffBm[2] = Utilities.getScaledBitmap(R.drawable.btn_ff_3, scale);

		buttonFF = new Button(ffBm[0]); // initial state
		buttonFF.setAnchorPoint(0,0);
		// Bottom-right corner, inset by 10% of its width and by the same top offset as the
		// toolbar.
		buttonFF.setPosition(
			getWidth() - (buttonFF.getWidth() * 1.1f),
			getHeight() - buttonFF.getHeight() - buttonY
		);
		addChild(buttonFF);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Set while a button action runs so a re-entrant touch during that work is ignored;
		// returning false passes the event on.
		if (isInputLocked) return false;

		int eventAction = event.getAction();
		float x = scene.toSceneX(event.getX());
		float y = scene.toSceneY(event.getY());
		Button targetButton;

		switch (eventAction) {
			// a button has to receive the EVENT_DOWN to keep the touch focus in this layer;
			// the actual receiver is resolved again on EVENT_UP.

			case MotionEvent.ACTION_DOWN:
				// Only a DOWN that lands on one of these buttons claims the gesture; otherwise the
				// event falls through to layers below.
				hasTouchFocus = buttonsReceivedDownEvent(x, y);
				if (hasTouchFocus) return true;
				break;

			case MotionEvent.ACTION_UP:
				// give touch focus to all buttons again and resolve receiver
				hasTouchFocus = false;
				// The UP position is tested again, so lifting off a different button triggers that
				// one, and lifting off all buttons triggers nothing.
				targetButton = getUpEventButton(x, y);
				if (targetButton == null) return false;

				if (targetButton.equals(buttonBuilding)) {
					isInputLocked = true;
					removeHint();
					// switch scene
					Director.pushScene(new StructureSelectorScene(gameScene.localPlayer, gameScene.getIsoLayer()));
					isInputLocked = false;
					return true;
				}

				// ROAD button
				if (buttonRoad != null && targetButton.equals(buttonRoad)) {
					isInputLocked = true;
					activateConfirmButtons(true, false);
					gameScene.startNewRoad();
					isInputLocked = false;
					return true;
				}

				if (targetButton.equals(buttonDemolish)) {
					isInputLocked = true;
					// Demolish shows Confirm and Cancel but never Flip.
					activateConfirmButtons(true, false);
					showDemolitionWarning();
					gameScene.startDemolitionMode();
					isInputLocked = false;
					return true;
				}

				// MOVE button
				if (buttonMove != null && targetButton.equals(buttonMove)) {
					isInputLocked = true;
					activateConfirmButtons(true, true);
					gameScene.startMoveMode();
					isInputLocked = false;
					return true;
				}

				// CONFIRM button
				if (targetButton.equals(buttonConfirm)) {
					isInputLocked = true;
					// The toolbar is restored only when the scene accepts the confirm; on a false
					// return the confirm state stays open.
					if (gameScene.onConfirmReceived()) {
						activateConfirmButtons(false, false);
						hideDemolitionWarning();
					}
					isInputLocked = false;
					return true;
				}

				if (targetButton.equals(buttonFlip)) {
					isInputLocked = true;
					gameScene.flipNewStructure();
					isInputLocked = false;
					return true;
				}

				if (targetButton.equals(buttonCancel)) {
					isInputLocked = true;
					activateConfirmButtons(false, false);
					hideDemolitionWarning();
					gameScene.onCancelReceived();
					isInputLocked = false;
					return true;
				}

				// FF button
				if (targetButton.equals(buttonFF)) {
					isInputLocked = true;
					float acc = gameScene.getTimeAccelerator();
					// Cycles 1x -> 2x -> 3x -> 1x. Exact float comparison means any other
					// accelerator value leaves both the speed and the bitmap unchanged.
					if (acc == 1) {
						buttonFF.setBitmap(ffBm[1]);
						gameScene.setTimeAccelerator(2f);
					}
					else if (acc == 2) {
						buttonFF.setBitmap(ffBm[2]);
						gameScene.setTimeAccelerator(3f);
					}
					else if (acc == 3) {
						buttonFF.setBitmap(ffBm[0]);
						gameScene.setTimeAccelerator(1f);
					}
					isInputLocked = false;
					return true;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				// no events should be consumed by the control layer,
				// unless when a touch started here
				if (hasTouchFocus) return true;
				break;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	/**
	 * Maps the right subset of visible buttons to the Confirmation state and active selector depending on needs.
	 * @param active if true the Confirm state will be activated
	 * @param showCenterButton when going into confirm state, the Flip button is shown as well
	 */
	public void activateConfirmButtons(boolean active, boolean showCenterButton) {
		// toolbar buttons
		buttonBuilding.visible = !active;
		if (buttonRoad != null) buttonRoad.visible = !active;
		buttonDemolish.visible = !active;
		if (buttonMove != null) buttonMove.visible = !active;

		// confirm buttons
		buttonConfirm.visible = active;
		// Flip needs both flags, so it shows only in confirm state when showCenterButton is
		// requested.
		buttonFlip.visible = active && showCenterButton;
		buttonCancel.visible = active;

		// Realigning must follow the visibility update, since alignConfirmButtons skips Flip's
		// slot when it is hidden.
		if (active) alignConfirmButtons();
	}

	/**
	 * displays at once the semi-transparent red warning box and text
	 */
	private void showDemolitionWarning() {
		// Built once and reused; later calls only reattach the cached sprite.
		if (demolitionWarning == null) {
			// Text
			float h = buttonBuilding.getHeight() * 0.5f;
			String text = TextFactory.getString(R.string.demolition);

			// Full layer width and 1.1 times the button height, so it covers the toolbar strip
			// behind the buttons.
			Bitmap bm = Bitmap.createBitmap(
				(int) getWidth(),
				(int) (buttonBuilding.getHeight() * 1.1f),
				Bitmap.Config.ARGB_4444
			);
			bm.eraseColor(Color.RED);

			demolitionWarning = new Sprite(bm);
			demolitionWarning.setAnchorPoint(0,0);
			demolitionWarning.setPosition(0,0);
			demolitionWarning.setOpacity(192);

			Label txt = new Label(text, GameActivity.cartoonFont, (int) h, Color.YELLOW, Color.BLACK);
			txt.setPosition(demolitionWarning.getWidth() / 2, demolitionWarning.getHeight() / 2);
			demolitionWarning.addChild(txt);
		}
		// Child index -1 puts it under the buttons so they remain visible and touchable.
		addChild(demolitionWarning, -1); // put underneath
	}

	private void hideDemolitionWarning() {
		if (demolitionWarning != null) {
			removeChild(demolitionWarning);
		}
	}

	public void showHint() {
		// hint arrow
		if (hintArrow == null) {
			Bitmap bm = Utilities.getScaledBitmap(R.drawable.arrow_hint, GameData.buttonScale);
			hintArrow = new Sprite(bm);
			hintArrow.setAnchorPoint(0, 0);
			// Placed below the store button, starting at its horizontal centre.
			hintArrow.setPosition(
					buttonBuilding.getX() + buttonBuilding.getWidth() * 0.5f,
					buttonBuilding.getY() + buttonBuilding.getHeight() * 1.1f
			);
		}
		addChild(hintArrow);

		// hint label
		if (hintLabel == null) {
			String text = GameActivity.sharedInstance.getString(R.string.first_hint);
			hintLabel = new Label(
				text, GameActivity.cartoonFont,
				(int) (30 * GameData.buttonScale), Color.WHITE, Color.BLACK,
				getWidth(),
				Paint.Align.LEFT
			);
			hintLabel.setAnchorPoint(0,0.5f);
			// The label sits right of the arrow, with its vertical centre (anchor y 0.5) level
			// with the arrow's middle.
			hintLabel.setPosition(
				hintArrow.getX() + hintArrow.getWidth() * 1.2f,
				hintArrow.getY() + hintArrow.getHeight() * 0.5f
			);
		}
		addChild(hintLabel);

	}

	/**
	 * Removes the building hint arrow and label from the toolbar.
	 * The arrow's removal is stored as a flag in the preferences.
	 */
	public void removeHint() {
		if (hintArrow != null) {
			removeChild(hintArrow);
			hintArrow = null;
			// The preference is written only when an arrow was actually shown, not on every call.
			GameActivity.prefEditor.putBoolean("hint_shown", true);
			GameActivity.prefEditor.commit();
		}
		if (hintLabel != null) {
			removeChild(hintLabel);
			hintLabel = null;
		}
	}

	/**
	 * Aligns horizontally active confirm buttons with current toolbar margins and spacing.
	 */
	private void alignConfirmButtons() {
		// align Confirm, Flip, Back
		float x = marginX;
		buttonConfirm.setPosition(x, buttonY);
		x += stepX;

		// Visibility must already be set by the caller, otherwise the hidden Flip would still take
		// a slot.
		if (buttonFlip.visible) {
			buttonFlip.setPosition(x, buttonY);
			x += stepX;
		}

		buttonCancel.setPosition(x, buttonY);
	}

	/**
	 * Every button is tested and the last match wins, so the later checks in this list take
	 * priority over earlier ones on overlap.
	 */
	private Button getUpEventButton(float x, float y) {
		Button res;

		res = null;
		if (buttonBuilding.receivedUpEventAt(x, y)) res = buttonBuilding;
		if (buttonRoad != null && buttonRoad.receivedUpEventAt(x, y)) res = buttonRoad;
		if (buttonDemolish.receivedUpEventAt(x, y)) res = buttonDemolish;
		if (buttonMove != null && buttonMove.receivedUpEventAt(x, y)) res = buttonMove;
		if (buttonConfirm.receivedUpEventAt(x, y)) res = buttonConfirm;
		if (buttonFlip.receivedUpEventAt(x, y)) res = buttonFlip;
		if (buttonCancel.receivedUpEventAt(x, y)) res = buttonCancel;
		if (buttonFF.receivedUpEventAt(x, y)) res = buttonFF;

		return res;
	}

	/**
	 * Returns on the first hit; the result only says whether a button got the press, not which
	 * one.
	 */
	private boolean buttonsReceivedDownEvent(float x, float y) {
		// left->right, just like buttons in the layer are added
		if (buttonBuilding.receivedDownEventAt(x, y)) return true;
		if (buttonRoad != null && buttonRoad.receivedDownEventAt(x, y)) return true;
		if (buttonDemolish.receivedDownEventAt(x, y)) return true;
		if (buttonMove != null && buttonMove.receivedDownEventAt(x, y)) return true;
		if (buttonConfirm.receivedDownEventAt(x, y)) return true;
		if (buttonFlip.receivedDownEventAt(x, y)) return true;
		if (buttonCancel.receivedDownEventAt(x, y)) return true;
		if (buttonFF.receivedDownEventAt(x, y)) return true;

		return false;
	}

	/**
	 * Attach and position the carousel supplied by the game scene.
	 */
	public void addGoalCarousel(GoalCarousel carousel) {
		// align to top left..
		carousel.setAnchorPoint(0,1);
		// Uses the horizontal margin as the top inset too, so it matches the toolbar's left edge.
		carousel.setPosition(marginX, getHeight() - marginX);
		addChild(carousel);
	}

	public void addCashLabel(Label label) {
		label.setAnchorPoint(1, 0);
		// Anchored bottom-right with a quarter-height inset from the right edge and bottom.
		float margin = label.getHeight() * 0.25f;
		label.setPosition(getWidth() - margin, margin);
		addChild(label);
	}

	public void addHappinessLabel(Label label) {
		label.setAnchorPoint(1, 0);
		float margin = label.getHeight() * 0.25f;
		// Placed one and a half label heights up, so it stacks right above a cash label of the
		// same height.
		float y = label.getHeight() * 1.5f;
		label.setPosition(getWidth() - margin, y);
		addChild(label);
	}

}
