package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valritor.nuts.Action;
import com.valritor.nuts.Label;
import com.valritor.nuts.Node;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;
import com.valritor.nuts.widgets.FadingPopup;

import java.util.Vector;

/**
 * <p>
 * A person who has robbed a store and runs off with its cash until captured
 * by the police.
 * </p>
 * 
 */
public class Robber extends Person {

	/**
	 * Police that have already tried to chase this robber. Access goes through synchronized
	 * methods, and cleanup() clears the list.
	 */
	private Vector<Police> triedBy = new Vector<Police>();

	private int cash;

	private Store robbedStore;

	public Robber(IsoLayer isoLayer, int col0, int row0, int id0) {
		super(isoLayer, col0, row0, id0);
	}

	public Store getRobbedStore() {
		return robbedStore;
	}

	public void setRobbedStore(Store robbedStore) {
		this.robbedStore = robbedStore;
	}

	public final int getCash() {
		return cash;
	}

	public final void setCash(int cash) {
		this.cash = cash;
	}

	@Override
	public void cleanup() {
		// The state is reset after super.cleanup(), so this instance can be reused for another
		// person.
		super.cleanup();
		triedBy.removeAllElements();
		cash = 0;
		robbedStore = null;
	}

	@Override
	public void onActionComplete(Action action, Node source) {
		super.onActionComplete(action, source);
		if (action.equals(moveAction)) {
			// These checks run only when the last path point is reached, not at every step.
			if (!hasMorePathPoints) {
				IsoObject destTile = layer.grid.getGridData(col,
						row);
				if (destTile instanceof Building
						&& destTile.isCenterTile(col, row)) {

					// Only the railway station removes the robber; the sound plays for any
					// building centre the robber arrives at.
					if (layer.grid.isRailwayStation(col, row)) {
						// Reached the train station: leave the game
						layer.removePerson(this);
					}

					SoundFactory.playSound(GameActivity.SOUND_THIEF_ESCAPE);
				}
			}
		} else if (action.equals(pathFoundMessage)) {
			// Restart the normal music
			SoundFactory.playMusic();
		} else if (action.equals(pathNotFoundMessage)) {
			// Unable to find a path, just disappear
			layer.removePerson(this);
		}
	}

	public float getTimeTo(TilePosition tp) {
		if (path == null)
			return Float.POSITIVE_INFINITY;
		// A negative distance means tp does not lie ahead on the current path, so the time is
		// reported as infinite. With no path the result is also infinite.
		int dist = path.getTilesTo(layer.grid.getTilePosition(col, row), tp);
		if (dist < 0)
			return Float.POSITIVE_INFINITY;
		// The time is the number of tiles times grid step divided by runSpeed. For example, 4
		// tiles with a step of 32 at speed 64 gives 2.
		return (dist * layer.isoSpace.getGridStep() / runSpeed);
	}

	public synchronized void tryChasingBy(Police cop) {
		triedBy.add(cop);
	}

	public synchronized boolean wasTriedBy(Police cop) {
		return triedBy.contains(cop);
	}

	public boolean isRunning() {
		return node2d.hasAction(moveAction);
	}

	public void captureBy(Player player) {
		GameScene scene = (GameScene) node2d.scene;

		// The captured cash goes to the player
		int capturedCash = getCash();

		// This robber was just captured
		scene.changeGoalValueBy(Goal.GOAL_THIEVES, 1, player);

		// Update the player's cash, increase by the amount and notify
		scene.changeGoalValueBy(Goal.GOAL_CASH, capturedCash, player);
		// The cash label is refreshed only for the local player; other players' cash changes
		// silently.
		player.addCash(capturedCash);
		if (player.equals(scene.localPlayer))
			scene.updateCashLabel();

		// Show feedback with a fading popup
		Label label = new Label("$" + capturedCash, GameActivity.sansBoldFont,
				(int) (20 * GameData.terrainScale), Color.YELLOW, Color.BLACK);
		Bitmap bmp = scene.getIsoLayer().bitmapPool.createBitmap(
				R.drawable.indicator_reward, GameData.bubbleScale);
		Sprite bubble = new Sprite(bmp);
		FadingPopup popup = new FadingPopup(bubble, label, 2000);
		// Bottom center of the icon is the position
		popup.setPosition(node2d.getSceneX(), node2d.getSceneY());
		popup.setAnchorPoint(0.5f, 1);
		layer.addFadingPopup(popup);

		// The robbed store's status indicator 7 is cleared before the robber is removed, and the
		// reference is dropped.
		if (robbedStore != null) {
			robbedStore.clearStatusIndicator(Structure.StatusIndicator.STATUS_ROBBERY);
			robbedStore = null;
		}
		layer.removePerson(this);
		SoundFactory.playSound(GameActivity.SOUND_THIEF_CAUGHT);
	}

}
