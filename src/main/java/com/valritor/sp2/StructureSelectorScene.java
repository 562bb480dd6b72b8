/*
 * Builds a full-screen picker for choosing a structure to place. It shows a background scaled to
 * the screen, group buttons that switch between per-category carousels of structure tiles, an exit
 * button and a cash/XP counter. Each carousel is created and filled the first time its group is
 * activated, and after that its visibility is only toggled. The active group and each carousel's
 * scroll position are kept in static fields, so they carry over to the next instance of the scene.
 * Touch events go to the buttons, a sliding description panel or the active carousel, and flags
 * keep each gesture tied to whatever it started on; the carousel reports tile taps back through
 * onCarouselTileTap.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Button;
import com.valritor.nuts.Director;
import com.valritor.nuts.L10nHelper;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.MoveToAction;
import com.valritor.nuts.widgets.Carousel;
import com.valritor.sp2.StructureDictionary.StructureData;

import java.util.Arrays;

public class StructureSelectorScene extends Scene implements
		Carousel.CarouselCallback {

	private static final int GROUP_COUNT = 3;
	private static final Typeface titleFont = Typeface.create(Typeface.SERIF,
			Typeface.ITALIC);
	private static final Typeface labelFont = GameActivity.cartoonFont;
	private static final Typeface costFont = Typeface.create(
			Typeface.SANS_SERIF, Typeface.BOLD);

	/**
	 * Static so the next instance of the scene reopens the group that was last shown; the
	 * constructor passes it to activateStructureSelector.
	 */
	private static int activeSelector = 0;
	/**
	 * One saved scroll offset per group, written in exitScene and applied when that group's
	 * carousel is first created.
	 */
	private static float[] scrollPosition = new float[GROUP_COUNT];

	private float bgScale;

	private GameScene gameScene;

	private Player player;
	private IsoLayer layer;

	private Button[] groupButton = new Button[GROUP_COUNT];
	private Button exitButton;

	private Carousel[] structureSelector = new Carousel[GROUP_COUNT];

	private Bitmap structureTileBitmap;
	private Bitmap listArrowBitmap;
	private Bitmap infoBgBitmap;
	private Bitmap infoBtnBitmap;

	private float selectorX;
	private float selectorY;

	private StructureDescriptionPanel descPanel;

	private boolean downOnButton;
	private boolean downOnPanel;
	private boolean hadPanel;

	public StructureSelectorScene(Player localPlayer, IsoLayer layer) {
		player = localPlayer;
		this.layer = layer;

		gameScene = (GameScene) layer.scene;

		Bitmap bg;
		// With aggressive caching the scaled background is shared through the global pool: it is
		// loaded and stored on the first miss and reused afterwards.
		if (GameActivity.AGGRESSIVE_CACHE) {
			bg = GameActivity.globalBitmapPool
					.getBitmap(R.drawable.selector_bg);
			if (bg == null) {
				bg = Utilities.scaleToFullScreen(R.drawable.selector_bg);
				GameActivity.globalBitmapPool.putBitmap(bg,
						R.drawable.selector_bg);
			}
		} else {
			bg = Utilities.scaleToFullScreen(R.drawable.selector_bg);
		}

		// Scale factor for all artwork and font sizes, relative to a 480-pixel-tall background;
		// for example, a 960-pixel background gives 2.0, so LABEL_SIZE becomes 36.
		bgScale = bg.getHeight() / 480.0f;

		Sprite bgImage = new Sprite(bg);
		bgImage.setAnchorPoint(0, 0);
		bgImage.setPosition(0, 0);
		addChild(bgImage);

		Bitmap btnStore = Utilities.getScaledBitmap(R.drawable.btn_store,
				bgScale);
		groupButton[0] = new Button(btnStore);
		Bitmap btnOther = Utilities.getScaledBitmap(R.drawable.btn_other,
				bgScale);
		groupButton[1] = new Button(btnOther);
		Bitmap btnDecor = Utilities.getScaledBitmap(R.drawable.btn_decor,
				bgScale);
		groupButton[2] = new Button(btnDecor);

		// Also used as the height of the cash/XP counter background, so the counter matches the
		// exit button.
		final int EXIT_SIZE = (int) (groupButton[0].getHeight() * 1.2f);
		Bitmap backBitmap = Utilities.scaleToFillHeight(R.drawable.btn_back,
				EXIT_SIZE);
		exitButton = new Button(backBitmap);

		// Button i is placed at groupStartX + i * groupGap; with 100-pixel-wide buttons the x
		// values are 90, 230 and 370, and the exit button mirrors the first one from the right
		// edge.
		float groupY = groupButton[0].getHeight() * 1.1f;
		float groupStartX = groupButton[0].getWidth() * 0.9f;
		float groupGap = groupButton[0].getWidth() * 1.4f;

		for (int i = 0; i < GROUP_COUNT; i++) {
			groupButton[i].setPosition(groupStartX + i * groupGap, groupY);
			addChild(groupButton[i]);
		}

		exitButton.setPosition(ScreenManager.screenWidth - groupStartX, groupY);
		addChild(exitButton);

		String storeText = GameActivity.sharedInstance.getResources().getString(
				R.string.stores);
		String otherText = GameActivity.sharedInstance.getResources().getString(
				R.string.other);
		String decorText = GameActivity.sharedInstance.getResources().getString(
				R.string.decor);

		final int LABEL_SIZE = (int) (18 * bgScale);

		Label storeLabel = new Label(storeText, labelFont, LABEL_SIZE,
				Color.WHITE, Color.BLACK);
		Label otherLabel = new Label(otherText, labelFont, LABEL_SIZE,
				Color.WHITE, Color.BLACK);
		Label decorLabel = new Label(decorText, labelFont, LABEL_SIZE,
				Color.WHITE, Color.BLACK);

		// All three labels share one y, offset from the button's y by just over half the button
		// height, and are centred horizontally on their buttons.
		float labelY = groupButton[0].getY()
				- groupButton[0].getHeight() * 0.52f;

		storeLabel.setAnchorPoint(0.5f, 1);
		storeLabel.setPosition(groupButton[0].getX(), labelY);
		addChild(storeLabel);
		otherLabel.setAnchorPoint(0.5f, 1);
		otherLabel.setPosition(groupButton[1].getX(), labelY);
		addChild(otherLabel);
		decorLabel.setAnchorPoint(0.5f, 1);
		decorLabel.setPosition(groupButton[2].getX(), labelY);
		addChild(decorLabel);

		Bitmap counterBitmap = Utilities.scaleToFillHeight(
				R.drawable.selector_counter_bg, EXIT_SIZE);
		Sprite counterBg = new Sprite(counterBitmap);
		counterBg.setAnchorPoint(1, 0.5f);
		counterBg.setPosition(
				exitButton.getX() - exitButton.getWidth() * 0.5f,
				exitButton.getY() - exitButton.getHeight() * 0.05f);
		addChild(counterBg);

		// Cash and XP are read once here and are not updated while the scene is open.
		String cashText = Utilities.formatDollarValue(gameScene.localPlayer
				.getCash());
		Label cashLabel = new Label(cashText, GameActivity.cartoonFont,
				LABEL_SIZE, Color.WHITE);
		cashLabel.setPosition(counterBg.getWidth() * 0.5f,
				counterBg.getHeight() * 0.28f);
		counterBg.addChild(cashLabel);

		String xpText = "XP: " + GameData.getPlayerXP();
		Label xpLabel = new Label(xpText, GameActivity.cartoonFont, LABEL_SIZE,
				Color.WHITE);
		xpLabel.setPosition(counterBg.getWidth() * 0.5f,
				counterBg.getHeight() * 0.75f);
		counterBg.addChild(xpLabel);

		structureTileBitmap = Utilities.getScaledBitmap(R.drawable.selector_tile,
				bgScale);
		listArrowBitmap = Utilities.getScaledBitmap(R.drawable.selector_arrow,
				bgScale);
		infoBgBitmap = Utilities.getScaledBitmap(R.drawable.new_item_popup_bg,
				bgScale);
		infoBtnBitmap = Utilities
				.getScaledBitmap(R.drawable.btn_info, bgScale);

		// Carousel origin, used in activateStructureSelector; the carousel width leaves this
		// margin on both sides.
		selectorX = groupButton[0].getWidth() * 0.15f;
		selectorY = groupButton[0].getY() + groupButton[0].getHeight() * 0.75f;

		// Must run after the tile bitmaps and selectorX/selectorY are set, because the carousel's
		// size and position and its tiles depend on them.
		activateStructureSelector(activeSelector);

		// Hide the "decor" group
		groupButton[2].visible = false;
		decorLabel.visible = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (super.onTouchEvent(event))
			return true;

		final int action = event.getAction();
		final float x = toSceneX(event.getX());
		final float y = toSceneY(event.getY());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Any new press while the panel is open closes it. hadPanel makes onCarouselTileTap
			// ignore a tile tap in this same gesture, and a press inside the panel swallows the
			// whole gesture through downOnPanel.
			if (descPanel != null) {
				hadPanel = true;
				downOnPanel = descPanel.containsPoint(x, y);
				descPanel.hide();
				descPanel = null;
				if (downOnPanel)
					return true;
			}

			// A press on a button is recorded so that moves are ignored and the carousel never
			// sees this gesture.
			if (exitButton.receivedDownEventAt(x, y)) {
				downOnButton = true;
				return true;
			}
			for (int i = 0; i < GROUP_COUNT; i++) {
				if (groupButton[i].receivedDownEventAt(x, y)) {
					downOnButton = true;
					return true;
				}
			}

			// A press that hit nothing else goes to the visible carousel, which starts its own
			// drag or tap tracking.
			return structureSelector[activeSelector].onTouchEvent(event);
		case MotionEvent.ACTION_MOVE:
			if (downOnPanel || downOnButton)
				return true;
			return structureSelector[activeSelector].onTouchEvent(event);
		case MotionEvent.ACTION_UP:
			if (downOnPanel) {
				downOnPanel = false;
				hadPanel = false;
				return true;
			}

			if (exitButton.receivedUpEventAt(x, y)) {
				downOnButton = false;
				hadPanel = false;
				exitScene();
				return true;
			}
			for (int i = 0; i < GROUP_COUNT; i++) {
				if (groupButton[i].receivedUpEventAt(x, y)) {
					downOnButton = false;
					hadPanel = false;
					activateStructureSelector(i);
					return true;
				}
			}

			// The carousel gets the release only if the press did not start on a button, so
			// pressing a button and releasing over a tile does not pick that tile.
			if (!downOnButton)
				structureSelector[activeSelector].onTouchEvent(event);

			// Reset only after the carousel has handled the release, because any tile tap it
			// reports during that call still has to see hadPanel.
			hadPanel = false;
			downOnButton = false;
			return true;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (super.onKeyDown(keyCode, event))
			return true;

		// Back leaves through exitScene, like the exit button, so scroll positions are saved.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitScene();
			return true;
		}

		return false;
	}

	/**
	 * Creates given structure selector if it doesn't exist and brings it
	 * forward. Populates it with structures.
	 * 
	 * @param group
	 *            index of the selector group
	 */
	private void activateStructureSelector(int group) {
		// Deactivate existing selectors
		for (int i = 0; i < GROUP_COUNT; i++) {
			if (structureSelector[i] != null) {
				structureSelector[i].visible = false;
			}
		}

		// Activate (or create) new selector
		if (structureSelector[group] == null) {
			// Width is the screen minus selectorX on each side, and height is one tile; the group
			// index is passed as the carousel's identifier.
			structureSelector[group] = new Carousel(group, this,
					ScreenManager.screenWidth - selectorX * 2,
					structureTileBitmap.getHeight(), false);
			structureSelector[group].setAnchorPoint(0, 0);
			structureSelector[group].setPosition(selectorX, selectorY);

			populateStructureSelector(group);
			addArrows(structureSelector[group]);

			// Applied after the tiles and arrows have been added, restoring the offset saved by
			// exitScene, or 0 the first time.
			structureSelector[group]
					.setScrollPosition(scrollPosition[group]);

			addChild(structureSelector[group]);
		} else {
			structureSelector[group].visible = true;
		}

		// Updated last and kept statically, so it also decides which group the next instance
		// opens.
		activeSelector = group;
	}

	/**
	 * Populates specified selector with tiles from the dictionary
	 * 
	 * @param category
	 *            structure category shown by the selector
	 */
	private void populateStructureSelector(int category) {

		// Keys of the order map, sorted ascending, set the display order and map to dictionary
		// keys; for example, keys {5, 1, 3} list their structures in the order 1, 3, 5.
		Object[] keys = StructureDictionary.order.keySet().toArray();
		int[] order = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			order[i] = (Integer) keys[i];
		}
		Arrays.sort(order);

		int count = order.length;
		for (int i = 0; i < count; i++) {
			final Integer structureIndex = StructureDictionary.order
					.get(order[i]);
			final StructureData data = StructureDictionary.dictionary
					.get(structureIndex);
			// Only structures of this category are listed, and fixed structures are left out.
			if (data.category == category && !data.isFixedStructure) {

				// A maxCount of 0 means no limit; with maxCount 2 and two already counted on the
				// layer for this player, maxReached is true.
				boolean maxReached = (data.maxCount != 0 && data.maxCount <= layer
						.getStructureCount(data.id, player, true));
				StructureTile tile = new StructureTile(structureIndex, data,
						maxReached);
				structureSelector[category].addTile(tile);

				// A tile needs enough cash, enough XP and room under the limit to be enabled; the
				// map editor enables every tile. Disabled tiles are still shown, at half opacity.
				boolean enabled = (data.cost <= player.getCash()
						&& GameData.getPlayerXP() >= data.minXP && !maxReached);
				tile.setEnabled(GameData.isMapEditor || enabled);
			}
		}
	}

	private void addArrows(Carousel selector) {
		Sprite leftArrow = new Sprite(listArrowBitmap);
		leftArrow.mirrorX = true;
		leftArrow.setPosition(leftArrow.getWidth(), selector.getHeight() / 2);
		leftArrow.setOpacity(127);
		// Drawn at z-order 2 so the arrows appear over the tiles, at half opacity (127 of 255);
		// the left arrow reuses the same bitmap mirrored.
		selector.addChild(leftArrow, 2);

		Sprite rightArrow = new Sprite(listArrowBitmap);
		rightArrow.setPosition(selector.getWidth() - rightArrow.getWidth(),
				selector.getHeight() / 2);
		rightArrow.setOpacity(127);
		selector.addChild(rightArrow, 2);

		selector.setScrollArrows(leftArrow, rightArrow);
	}

	private void exitScene() {
		// Store the current scroll position for each selector
		for (int i = 0; i < GROUP_COUNT; i++) {
			// Carousels that were never created keep the position saved earlier.
			if (structureSelector[i] != null) {
				scrollPosition[i] = structureSelector[i].getScrollPosition();
			}
		}

		Director.popScene();
	}

	@Override
	public void onCarouselTileTap(int index, Node tile, float x, float y) {

		final StructureTile structure = (StructureTile) tile;

		// The info button's hit area is widened by 10 scaled pixels so the small icon is easier to
		// hit.
		if (structure.infoButton.containsPoint(x, y,
				ScreenManager.scaleFactor * 10)) {

			// Any panel already open slides out and removes itself while the new one slides in.
			if (descPanel != null) {
				descPanel.hide();
			}

			descPanel = new StructureDescriptionPanel(
					structure.structureBitmap, structure.structureId);
			addChild(descPanel, 1000);
			descPanel.show();
		} else {
			// Check if we're in the middle of hiding the description panel
			if (!hadPanel && structure.isEnabled()) {
				// The scene is popped and scroll positions saved before the game scene starts
				// placing the chosen structure.
				exitScene();
				gameScene.startNewStructure(structure.structureId);
			}
		}
	}

	/**
	 * Tile for one structure, showing its picture, name, price and, when needed, the reason it
	 * cannot be bought, plus an info button that opens the description panel.
	 */
	private class StructureTile extends Sprite {

		int structureId;
		Bitmap structureBitmap;

		Sprite infoButton;

		private boolean enabled = true;

		public StructureTile(int structureId, StructureData data,
				boolean maxReached) {
			super(structureTileBitmap);
			this.structureId = structureId;
			setAnchorPoint(0, 0);

			// The picture is scaled like the rest of the art but kept within 60% of the tile
			// width, with no height limit.
			structureBitmap = Utilities.getScaledBitmapNotExceedingBounds(
					data.bitmapId, bgScale, getWidth() * 0.6f, Float.MAX_VALUE);
			Sprite photo = new Sprite(structureBitmap);
			photo.setAnchorPoint(0.5f, 1);
			photo.setPosition(getWidth() / 2f, getHeight() * 0.45f);
			addChild(photo);

			Label tileLabel = new Label(data.name, titleFont,
					(int) (bgScale * 20), Color.BLACK, getWidth() * 0.85f,
					Paint.Align.CENTER);
			tileLabel.setAnchorPoint(0.5f, 0);
			tileLabel.setPosition(getWidth() / 2f, getHeight() * 0.5f);
			addChild(tileLabel);

			Label priceLabel = new Label(String.format(L10nHelper.APP_LOCALE,
					L10nHelper.DOLLAR_FORMAT_COMPACT, data.cost), costFont,
					(int) (bgScale * 24), Color.RED, Color.BLACK);
			priceLabel.setAnchorPoint(0.5f, 0);
			priceLabel.setPosition(getWidth() / 2f, getHeight() * 0.7f);
			addChild(priceLabel);

			// When both apply, the XP requirement is shown instead of the limit message; either
			// reason appears directly under the price label.
			if (data.minXP > GameData.getPlayerXP()) {
				Label reasonLabel = new Label(
						String.format(TextFactory.getString(R.string.earn_xp),
								data.minXP), titleFont, (int) (bgScale * 16),
						Color.BLACK, getWidth() * 0.85f, Paint.Align.CENTER);
				reasonLabel.setAnchorPoint(0.5f, 0);
				reasonLabel.setPosition(getWidth() / 2f, priceLabel.getY()
						+ priceLabel.getHeight());
				addChild(reasonLabel);
			} else if (maxReached) {
				Label reasonLabel = new Label(
						TextFactory.getString(R.string.max_number_short),
						titleFont, (int) (bgScale * 16), Color.BLACK,
						getWidth() * 0.85f, Paint.Align.CENTER);
				reasonLabel.setAnchorPoint(0.5f, 0);
				reasonLabel.setPosition(getWidth() / 2f, priceLabel.getY()
						+ priceLabel.getHeight());
				addChild(reasonLabel);
			}

			infoButton = new Sprite(infoBtnBitmap);
			infoButton.setAnchorPoint(1, 0);
			// The info button sits in the corner at the tile's right edge, inset by 3% of the tile
			// width from both the edge and the y origin.
			float buttonX = getWidth() * 0.03f;
			infoButton.setPosition(getWidth() - buttonX, buttonX);
			addChild(infoButton);
		}

		public void setEnabled(boolean value) {
			// Disabled tiles are drawn at half opacity; onCarouselTileTap reads the flag before
			// allowing placement.
			setOpacity(value ? 255 : 127);
			enabled = value;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * Sliding panel with a structure's title, picture and description. It is created off-screen
	 * and moved in by show(); hide() moves it out and removes it from its parent.
	 */
	private class StructureDescriptionPanel extends Sprite implements
			ActionCallback {

		private boolean isHiding = false;

		public StructureDescriptionPanel(Bitmap icon, int structureId) {
			super(infoBgBitmap);

			// Get the data
			StructureData data = StructureDictionary.dictionary
					.get(structureId);
			// Without dictionary data the panel keeps only its background bitmap.
			if (data == null)
				return;

			// Add the title
			Label titleLabel = new Label(data.name, GameActivity.cartoonFont,
					(int) (20 * bgScale), Color.rgb(95, 56, 19));
			titleLabel.setAnchorPoint(1, 1);
			titleLabel.setPosition(getWidth() * 0.95f, getHeight() * 0.27f);
			addChild(titleLabel);

			// Add the photo
			Sprite photo = new Sprite(icon);
			photo.setAnchorPoint(0, 1);
			photo.setPosition(getWidth() * 0.04f, getHeight() * 0.87f);
			addChild(photo);

			final float TEXT_MARGIN = getWidth() * 0.05f;

			String descriptionText = TextFactory.getStructureDescription(
					data.id);

			// When no description text exists, one is built from the stats: three employee entries
			// joined by ", ", such as "Title: 2, Title: 1, Title: 3", then lines for the average
			// purchase and the capacity in customers.
			if (descriptionText.length() == 0) {
			
				// Organize stats into strings
				for (int i = 0; i < 3; i++) {
					descriptionText += TextFactory.getEmployeeTitle(
							data.employeeTypeId[i], true)
							+ ": " + data.employeeMaxCount[i];

					if (i != 2)
						descriptionText += ", ";
				}
				descriptionText += "\n"
						+ TextFactory.getString(R.string.average_purchase)
						+ " "
						+ Utilities.formatDollarValue(data.baseUnitPrice);
				descriptionText += "\n"
						+ TextFactory.getString(R.string.store_capacity) + " "
						+ data.baseCapacity + " "
						+ TextFactory.getString(R.string.customers);
			}
			Label descLabel = new Label(descriptionText,
					GameActivity.sansNormalFont, (int) (18 * bgScale),
					Color.BLACK, getWidth() * 0.7f, Paint.Align.LEFT);
			descLabel.setAnchorPoint(0, 0.5f);
			descLabel.setPosition(photo.getX() + photo.getWidth() + TEXT_MARGIN,
					getHeight() * 0.61f);
			addChild(descLabel);

			// Hide the panel for now, so it can slide in later
			setAnchorPoint(1, 0);
			// Right-anchored at the screen's right edge and 10 pixels past the screen height, so
			// it starts out of view.
			setPosition(ScreenManager.screenWidth, ScreenManager.screenHeight
					+ 10);
		}

		public void show() {
			// Moves only vertically, over 500 time units, to screenHeight minus 1.05 panel
			// heights, leaving a small gap below it; no callback is attached, so showing never
			// removes the panel.
			addAction(new MoveToAction(getX(), getY(), getX(),
					ScreenManager.screenHeight - getHeight() * 1.05f, 500, null));
		}

		public void hide() {
			// The flag stops repeated calls from queueing more slide-outs; this panel is the
			// callback, so it removes itself when the move ends.
			if (!isHiding) {
				isHiding = true;
				addAction(new MoveToAction(getX(), getY(), getX(),
						ScreenManager.screenHeight + 10, 500, this));
			}
		}

		@Override
		public void onActionComplete(Action action, Node target) {
			// Only hide() attaches this callback; the parent check covers a panel that has already
			// been detached.
			Node parent = getParent();
			if (parent != null)
				parent.removeChild(this);
		}
	}
}
