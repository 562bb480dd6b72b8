package com.valritor.sp2;

import android.graphics.Bitmap;

import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.Node;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A RoadTile is shown in "placement" mode (semi-transparent, red or yellow
 * depending on whether the square is blocked) while it is not settled onto the
 * grid. Once settled, it is registered with the grid, drawn fully opaque, and
 * its bitmap is chosen from the neighbouring road tiles.
 */

/**
 * A road tile that the player may place on the game grid.
 */
public class RoadTile extends IsoObject implements JSONSerializable {

	/**
	 * Settled means placed on the grid (opaque), unsettled means still being
	 * placed (semi-transparent).
	 */
	private boolean settled;

	private IsoLayer layer;

	private Sprite tileSprite;

	private Sprite arrowSprite;

	private static final char[] sides = { 'w', 'n', 'e', 's' };

	public RoadTile(IsoLayer isoLayer, int col0, int row0, boolean isSettled) {
		super(isoLayer.isoSpace, false);
		layer = isoLayer;
		settled = isSettled;
		Bitmap bmp = isoLayer.bitmapPool.createBitmap(getPlacementBitmapId(
				col0, row0), GameData.terrainScale);
		tileSprite = new Sprite(bmp);
		// Node2d is created here, so everything that touches it (size, sprites, the attach point)
		// has to come after this line.
		node2d = new Node();
		node2d.setSize(tileSprite.getWidth(), tileSprite.getHeight());
		// The sprite is centred in a node sized to its own bitmap; the focus arrow later uses the
		// same centre.
		tileSprite.setPosition(node2d.getWidth() / 2, node2d.getHeight() / 2);
		node2d.addChild(tileSprite);
		setSizeTiles(1, 1);
		setNodeAttachPoint(0.5f, 0.5f);
		this.setGridPosition(col0, row0);
		// A tile loaded as settled skips placement mode: it registers with the grid at once and
		// picks its road bitmap from its neighbours.
		if (isSettled) {
			isoLayer.grid.setGridData(this);
			this.setManagedDepth(true);
			this.setBitmapByLocation();
		} else {
			// 192 of 255 gives the semi-transparent placement look; settle() restores 255.
			tileSprite.setOpacity(192);
		}
	}

	public void settle() {
		if (!settled) {
			// Registration has to come before setBitmapByLocation so that neighbours see this tile
			// as a RoadTile when they recompute their own bitmaps.
			layer.grid.setGridData(this);
			tileSprite.setOpacity(255);
			this.setBitmapByLocation();
			if (arrowSprite != null) {
				node2d.removeChild(arrowSprite);
				arrowSprite = null;
			}
			this.setManagedDepth(true);
			settled = true;
		}
	}

	public boolean isSettled() {
		return settled;
	}

	private int getPlacementBitmapId(int col0, int row0) {
		return (layer.grid.isBlocked(col0, row0) ? R.drawable.tile_placement_red
				: R.drawable.tile_placement_yellow);
	}

	@Override
	public void setGridPosition(int col0, int row0) {
		// A repeated position, or one that is not visible in iso space, leaves the tile where it
		// is.
		if (col0 == col && row0 == row)
			return;
		if (!layer.grid.isVisibleInIso(col0, row0, 1, 1))
			return;
		super.setGridPosition(col0, row0);

		// While the tile is being placed, the red or yellow placement bitmap follows the blocked
		// state of the new square.
		if (!settled) {
			// Double-check the placement bitmap
			Bitmap bmp = layer.bitmapPool.createBitmap(getPlacementBitmapId(
					col, row), GameData.terrainScale);
			tileSprite.setBitmap(bmp);
		}
	}

	public void addFocusArrow() {
		if (arrowSprite == null) {
			Bitmap bmp = layer.bitmapPool
					.createBitmap(R.drawable.green_arrow,
							GameData.terrainScale);
			arrowSprite = new Sprite(bmp);
			arrowSprite.setAnchorPoint(0.5f, 1);
			arrowSprite.setPosition(node2d.getWidth() / 2,
					node2d.getHeight() / 2);
			node2d.addChild(arrowSprite);
			// Z order 1 keeps the tile with its arrow above its siblings; removeFocusArrow sets it
			// back to 0.
			node2d.setZOrder(1);
		}
	}

	public void removeFocusArrow() {
		if (arrowSprite != null) {
			node2d.removeChild(arrowSprite);
			arrowSprite = null;
			node2d.setZOrder(0);
		}
	}

	public void setBitmapByLocation() {
		this.setBitmapByLocation(true);
	}

	/**
	 * Set the bitmap of this road tile automatically based on its placement
	 * (i.e. are the surrounding tiles also road tiles?).
	 */
	public void setBitmapByLocation(boolean updateNeighbors) {
		GridTile tile;
		// The resource name lists the road neighbours in the fixed order w, n, e, s, so the same
		// set of neighbours always gives the same name. For example, roads to the west and east
		// give "rd_we", and no road neighbours give "rd_".
		StringBuffer sb = new StringBuffer();
		if ((tile = layer.grid.get(this.getFirstCol() - 1, this.getFirstRow())) instanceof RoadTile) {
			sb.append(sides[0]);
			if (updateNeighbors)
				((RoadTile) tile).setBitmapByLocation(false);
		}
		if ((tile = layer.grid.get(this.getFirstCol(), this.getFirstRow() - 1)) instanceof RoadTile) {
			sb.append(sides[1]);
			if (updateNeighbors)
				((RoadTile) tile).setBitmapByLocation(false);
		}
		if ((tile = layer.grid.get(this.getFirstCol() + 1, this.getFirstRow())) instanceof RoadTile) {
			sb.append(sides[2]);
			if (updateNeighbors)
				((RoadTile) tile).setBitmapByLocation(false);
		}
		if ((tile = layer.grid.get(this.getFirstCol(), this.getFirstRow() + 1)) instanceof RoadTile) {
			sb.append(sides[3]);
			if (updateNeighbors)
				((RoadTile) tile).setBitmapByLocation(false);
		}
		String resName = "rd_" + sb.toString();
		int resId = GameActivity.sharedInstance.getResources().getIdentifier(resName,
				"drawable", GameActivity.sharedInstance.getPackageName());
		Bitmap bmp = layer.bitmapPool.createBitmap(resId,
				GameData.terrainScale);
		tileSprite.setBitmap(bmp);
	}

	@Override
	public boolean isWalkable(int col0, int row0) {
		// Any position on the tile is walkable unless the tile is marked for removal.
		return !markedForRemoval;
	}
	
	@Override
	public TilePosition getCenterTile() {
		return layer.grid.getTilePosition(col, row);
	}

	@Override
	public boolean isCenterTile(int col0, int row0) {
		return (col0 == col && row0 == row);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("col", col);
			// JSON only stores the position; settled state and bitmap are rebuilt when the tile is
			// loaded.
			obj.put("row", row);
		} catch (JSONException e) {
			if (GameActivity.DEBUG_MODE)
				System.out.println("ERROR in RoadTile.toJSON: " + e.toString());
		}
		return obj;
	}

}
