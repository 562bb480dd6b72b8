package com.valritor.sp2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valritor.nuts.Action;
import com.valritor.nuts.BitmapPool;
import com.valritor.nuts.Node;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.MessageAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridPath;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;
import com.valritor.nuts.widgets.ProgressBar;

import java.util.Vector;

/**
 * <p>
 * A citizen who walks from store to store spending cash, may stay at a hotel,
 * and finally leaves through the train station.
 * </p>
 * 
 */
public class Shopper extends Person {

	/*
	 * Bitmap pool keys for the cash bar background and foreground bitmaps.
	 */
	private static final String CB_BG_KEY = "cashBarBg";
	private static final String CB_FG_KEY = "cashBarFg";

	/**
	 * Shows how much cash the shopper has left.
	 */
	private ProgressBar cashBar;

	private int cash;

	/*
	 * Shoppers spend a little time browsing around in the store, this timer
	 * Action fires when it is time to leave.
	 */
	private TimerAction departureAction;

	private Vector<Building> visitedBuildings = new Vector<Building>();

	private int prevCol, prevRow;

	public boolean justSpawned, alreadyTriedHotel, includeInCount;

	public Shopper(IsoLayer isoLayer, int col0, int row0, int id0) {
		super(isoLayer, col0, row0, id0);
	}

	@Override
	public void init(IsoLayer isoLayer, int col0, int row0, int id0) {

		super.init(isoLayer, col0, row0, id0);

		// Every reused instance is reset here, because init runs again for each spawn while the
		// object may be recycled.
		useOpportunisticPaths = true;
		justSpawned = true;
		includeInCount = true;
		alreadyTriedHotel = false;
		prevCol = col0;
		prevRow = row0;

		BitmapPool bmPool = isoLayer.bitmapPool;

		/*
		 * Create the little cash bar from shared solid-colour bitmaps kept in
		 * the bitmap pool.
		 */
		if (cashBar == null) {
			Bitmap bgBmp = bmPool.getBitmap(0, CB_BG_KEY);
			// The bar bitmaps are shared through the pool under fixed keys, so only the first
			// shopper allocates them. Their width comes from that first shopper's width.
			if (bgBmp == null) {
				// The height is 3 scaled pixels plus 1, so it is at least 1 pixel. For example, a
				// scale of 1.5 gives 4 + 1 = 5.
				bgBmp = Bitmap.createBitmap((int) getWidth(),
						(int) (3 * GameData.terrainScale) + 1,
						Bitmap.Config.ARGB_8888);
				bgBmp.eraseColor(Color.RED);
				bmPool.putBitmap(bgBmp, 0, CB_BG_KEY);
			}

			Bitmap fgBmp = bmPool.getBitmap(0, CB_FG_KEY);
			if (fgBmp == null) {
				fgBmp = Bitmap.createBitmap((int) getWidth(),
						(int) (3 * GameData.terrainScale) + 1,
						Bitmap.Config.ARGB_8888);
				fgBmp.eraseColor(Color.GREEN);
				bmPool.putBitmap(fgBmp, 0, CB_FG_KEY);
			}

			cashBar = new ProgressBar(0, 0, 1, bgBmp, fgBmp, 0);
			cashBar.setAnchorPoint(0.5f, 1.0f);
			cashBar.setPosition(getWidth() / 2, 0);
		}
		node2d.addChild(cashBar);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		cash = 0;
		// cleanup() relies on init having created cashBar earlier.
		cashBar.setValue(0);
		visitedBuildings.removeAllElements();
	}

	public void setWalletSize(int newSize) {
		cashBar.setRange(0, newSize);
	}

	public void setCash(int newCash0) {
		cash = newCash0;
		cashBar.setValue(cash);
	}

	public void addCash(int howMuch) {
		// Cash stays between 0 and the wallet size set by setWalletSize. For example, with a
		// maximum of 100, 90 + 30 stores 100.
		setCash(Utilities.clamp(cash + howMuch, 0, (int) cashBar.getMaxValue()));
	}

	public final int availableCash() {
		return cash;
	}

	@Override
	public void onActionComplete(Action action, Node source) {
		super.onActionComplete(action, source);
		if (action.equals(moveAction)) {
			// Moving toward a store, hotel, or final destination
			if (!hasMorePathPoints) {
				int col = getFirstCol();
				int row = getFirstRow();
				IsoObject destTile = layer.grid.getGridData(col,
						row);
				if (destTile instanceof Building
						&& destTile.isCenterTile(col, row)) {
					/*
					 * Arrived at the train station: leave the game.
					 */
					if (layer.grid.isRailwayStation(col, row)) {
						layer.removePerson(this);
						return;
						// Regular village store
					} else if (destTile instanceof Store) {
						Store s = (Store) destTile;
						// A store with no room counts as a refusal: incoming is cancelled,
						// happiness drops by 3, and the shopper moves on.
						if (s.getAvailableCapacity() > 0) {
							/*
							 * The store was waiting for me, so normally I can
							 * go in!
							 */
							s.notifyArrival(false);
							if (s instanceof Hotel)
								includeInCount = false;
							visitedBuildings.addElement(s);
							// One TimerAction is reused per shopper; it is removed before init so
							// it never runs twice on the node.
							if (departureAction == null)
								departureAction = new TimerAction(s
										.getShoppingTime() * 1000, 0, this);
							else {
								node2d.removeAction(departureAction);
								departureAction
										.init(s.getShoppingTime() * 1000, 0,
												this);
							}
							node2d.addAction(departureAction);
							/*
							 * The store is full: lower happiness and go for
							 * the next shop.
							 */
						} else {
							s.cancelIncoming(false);
							layer.changeHappinessBy(GameData.HAPPINESS_BUSY_STORE, s.getPlayer());
							goToNextStore(layer.grid.getTrainStationCrossTile());
						}
					}
					// We are not in front of a valid building, look for the
					// next store.
				} else {
					goToNextStore(layer.grid.getTrainStationCrossTile());
				}
			}
			// Done spending time in the store, exit building and proceed to
			// the next shop
		} else if (action.equals(departureAction)) {
			IsoObject destTile = layer.grid.getGridData(col, row);
			if (destTile instanceof Store
					&& destTile.isCenterTile(col, row)) {
				Store store = (Store) destTile;
				store.notifyDeparture(false);
				// A hotel stay refills the wallet and clears the visited list
				if (store instanceof Hotel) {
					// The wallet is refilled before makePurchase, so the hotel is charged a full
					// wallet. The visited list is also cleared so earlier stores become eligible
					// again.
					setCash((int) cashBar.getMaxValue());
					visitedBuildings.removeAllElements();
					store.makePurchase(cash);
				} else {
					// Maybe the shopper will turn into a robber?
					if (Math.random() < ((GameScene)layer.scene).robberProbability) {
						// A shopper who turns robber returns immediately and skips payment and any
						// further routing.
						layer.turnIntoRobber(this, store);
						return;
					}
					// Pay for whatever the store sold
					int amount = store.makePurchase(cash);
					if (amount > 0)
						addCash(-amount);
				}
			}
			// Has cash: look for another store to spend it in
			if (cash > 0)
				findSaleAndGoToStore();
			// Out of cash: go to a hotel, or leave if impossible
			else
				findHotelAndGoToExit();
		} else if (action.equals(pathNotFoundMessage)) {
			// got destination info from the message action
			PathFindingRequest pfr = (PathFindingRequest) ((MessageAction) action)
					.getMessage();
			// Without request data the destination cannot be identified, so the message is
			// ignored.
			if (pfr == null)
				return;

			GridTile t = layer.grid.get(pfr.destCol, pfr.destRow);
			if (t instanceof Hotel
					&& ((Hotel) t).isCenterTile(pfr.destCol, pfr.destRow)) {
				// Hotel unreachable: head for the exit instead
				alreadyTriedHotel = true;
				findHotelAndGoToExit();
			} else if (pfr.nextStoreSearch
					|| (pfr.destCol == Grid.stationCrossCol && pfr.destRow == Grid.stationCrossRow)) {
				// Give up, this shopper is out of the game
				layer.removePerson(this);
			} else if (t instanceof Store) {
				visitedBuildings.add((Store) t);
				if (cash > 0)
					findSaleAndGoToStore();
				else
					findHotelAndGoToExit();
			}
		}
	}

	private void findHotelAndGoToExit() {
		/*
		 * No longer counted as a shopper.
		 */
		includeInCount = false;

		// On the way to a hotel or the exit, the shopper makes no detours to nearby stores.
		useOpportunisticPaths = false;

		if (!alreadyTriedHotel) {
			alreadyTriedHotel = true;
			Hotel hotel = layer.getAvailableHotel();
			if (hotel != null) {
				goToBuilding(hotel, layer.grid.getTrainStationCrossTile());
				return;
			}
		}
		// Give up, head for the train station exit
		goToNewTarget(Grid.stationCrossCol, Grid.stationCrossRow);
	}

	private void findSaleAndGoToStore() {
		Store store = layer.getNextSaleStore(this);
		if (store != null) {
			useOpportunisticPaths = false;
			goToBuilding(store, null);
		} else {
			useOpportunisticPaths = true;
			goToNextStore(layer.grid.getTrainStationCrossTile());
		}

	}

	@Override
	public boolean redirectIfGoingTo(GridTile tile) {
		boolean redirected = super.redirectIfGoingTo(tile);
		if (redirected) {
			if (tile instanceof Store)
				((Store) tile).cancelIncoming(false);
			if (cash > 0)
				goToNextStore(layer.grid.getTrainStationCrossTile());
			else
				goToNewTarget(Grid.stationCrossCol, Grid.stationCrossRow);
		}
		return redirected;
	}

	@Override
	public boolean hasVisited(Building b) {
		return visitedBuildings.contains(b);
	}

	@Override
	public void removeFromVisitedList(Building b) {
		visitedBuildings.remove(b);
	}

	/**
	 * The opportunistic path finder: if the shopper has cash left and is
	 * walking toward a destination, check if a store is close and that it would
	 * make sense.
	 * 
	 * @return true if an opportunistic path is found
	 */
	private synchronized boolean obtainOpportunisticPath(int col0, int row0) {

		GridTile nextTile = layer.grid.get(col0, row0);

		if (nextTile instanceof Store) {
			final Store nextStore = (Store) nextTile;

			// It's a valid building instance with room for me...
			if (nextStore.isRegularStore() && nextStore.isWalkable(col0, row0)
					&& !nextStore.isWaitingToBeDestroyed()
					&& !hasVisited(nextStore)
					&& nextStore.getAvailableCapacity() > 0) {
				/*
				 * There is an unvisited store with room right next to this
				 * shopper: go there instead.
				 */

				final int nextCol = nextStore.getCrossCol();
				final int nextRow = nextStore.getCrossRow();
				// This assumes an active path with at least one point; it is only reached while
				// moving.
				TilePosition pathDest = path.points.lastElement();

				// Is next tile the end of the path? continue
				if (pathDest.col == nextCol && pathDest.row == nextRow) {
					// Returning true when the store is already the destination stops setPosition
					// from checking the other sides.
					return true;
					// Nope, normal destination differs from next store
				} else {

					// Stop!
					node2d.removeAction(moveAction);

					/*
					 * Cancel incoming onto the intended store.
					 */
					GridTile prevStoreTile = layer.grid.get(pathDest.col,
							pathDest.row);
					// The old destination's incoming count is released before the new store's is
					// raised, so the shopper is counted in only one store.
					if (prevStoreTile instanceof Store)
						((Store) prevStoreTile).cancelIncoming(false);

					// Signal the store of the incoming
					nextStore.notifyIncoming(false);

					// Find new path
					path = layer.grid.getPathFromCache(getFirstCol(),
							getFirstRow(), nextCol, nextRow);
					if (path == null) {
						path = new GridPath();
						/*
						 * Direct two-point path from the current tile to the
						 * store's cross tile.
						 */
						path
								.addPoint(layer.grid.getTilePosition(
										getFirstCol(), getFirstRow()));
						path
								.addPoint(layer.grid
										.getTilePosition(nextCol, nextRow));

						layer.grid.addToPathCache(path);
					}
					// Restarting at index 0 makes the shopper walk the new path from its first
					// point.
					currentTargetIndex = 0;
					moveToNextPathPoint();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check if there are buildings close to this shopper where intermediate
	 * shopping might be considered.
	 */
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// Only lookup opportunistic paths when shoppers are moving and visible
		// and have cash.
		if (useOpportunisticPaths && node2d.visible && cash > 0) {
			// The neighbour checks run only when the tile changes, not at every pixel step.
			if (prevCol == col && prevRow == row) {
				// No new info.
			} else {
				prevCol = col;
				prevRow = row;
				// The order west, north, east, south decides which adjacent store wins; the first
				// match stops the chain.
				if (obtainOpportunisticPath(col - 1, row))
					;
				else if (obtainOpportunisticPath(col, row - 1))
					;
				else if (obtainOpportunisticPath(col + 1, row))
					;
				else if (obtainOpportunisticPath(col, row + 1))
					;
			}
		}
	}

}
