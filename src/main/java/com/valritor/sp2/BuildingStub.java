package com.valritor.sp2;

import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.isometry.IsoObject;

public class BuildingStub extends IsoObject{
	// Lightweight structure holding only position and entrance data
	
	public IsoLayer layer;
	public StructureDictionary.StructureData data;

    // Correct position for the entrance to a building. col & row refer to the grid space only, without iso coords.
	public int getCrossCol() {
		return crossCol;
	}
	
	public int getCrossRow() {
		return crossRow;
	}

    public final boolean hasRowEntrance() {
        return rowEntrance;
    }

    public final boolean hasColEntrance() {
        return colEntrance;
    }
	
	public BuildingStub(int structureId, IsoLayer layer) {
		super(layer.isoSpace, false);
		
		this.layer = layer;
		// The structure's data is looked up by id; setMirror and setCrossTile read it, so it must
		// be present for this id.
		this.data = StructureDictionary.dictionary.get(structureId);
	}
	
	// Whether the structure is mirrored (width and height swapped)
	protected boolean isMirror = false;
	public boolean isMirror() { 
		return isMirror;
	}

    private boolean rowEntrance;

    private boolean colEntrance;

	// The special tile in this building that links the grid and iso coordinates
	protected int crossCol;
	protected int crossRow;
	// Note:
	// col & row define the top left tile the sprite occupies.
    // widthTiles is a sprite-based value.
    // heightTiles is a sprite-based value.
	// crossCol/crossRow defines the anchor tile on entrances.
	// rowEntrance/colEntrance defines on which sides the entrance connects to a road.
	
	protected boolean isBlocked() {
		// Check we're on the map
		if (!layer.grid.isVisibleInIso(col, row, widthTiles, heightTiles)) {
			return true;
		}
		
		// Check whether the grid is clear at the position
		long time = System.currentTimeMillis();
		// Every footprint tile must be unblocked; the first blocked or recent ghost tile ends the
		// check.
		for (int j=row; j<row+heightTiles; j++) {
			for (int i=col; i<col+widthTiles; i++) {
				if (layer.grid.isBlocked(i, j)) {
					return true;
				} else {
					// Check on the temporary stuff
					GridTile gt = layer.grid.get(i, j);
					if (gt instanceof GhostTile) {
						// Ghost tiles block placement for 30 seconds after their creation time,
						// then count as free.
						if (time - ((GhostTile)gt).getCreateTime() < 30000L) {
							return true;
						}
					}
				}
			}
		}
		
		// Don't allow buildings directly next to other buildings
		for (int i=row; i < row+heightTiles; i++) {
			if (layer.grid.get(col-1, i) instanceof Building) {
				return true;
			}
			if (layer.grid.get(col+widthTiles, i) instanceof Building) {
				return true;
			}
		}
		for (int i=col; i < col+widthTiles; i++) {
			if (layer.grid.get(i, row-1) instanceof Building) {
				return true;
			}
			if (layer.grid.get(i, row+heightTiles) instanceof Building) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isAttached() {
        // Road to the left or right of the entrance row
		if (rowEntrance) {
			if (layer.grid.get(col-1, crossRow) instanceof RoadTile) {
				return true;
			}
			if (layer.grid.get(col+widthTiles, crossRow) instanceof RoadTile) {
				return true;
			}
		}
        // Road above or below the entrance column
		if (colEntrance) {
			if (layer.grid.get(crossCol, row-1) instanceof RoadTile) {
				return true;
			}
			if (layer.grid.get(crossCol, row+heightTiles) instanceof RoadTile) {
				return true;
			}
		}
		
		return false;
	}
	
	protected void setCrossTile() {
		if (isMirror) {
			// Mirrored: entrance offsets are swapped
			crossCol = col + data.entranceRow;
			crossRow = row + data.entranceCol;
			rowEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_COL);
			colEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_ROW);
		} else {
			crossCol = col + data.entranceCol;
			crossRow = row + data.entranceRow;
			rowEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_ROW);
			colEntrance = (data.entranceType == StructureDictionary.ENTRANCE_BOTH || data.entranceType == StructureDictionary.ENTRANCE_COL);
		}
	}

	// Both position and cross point
	public void setGridPosition(int col, int row) { 
		super.setGridPosition(col,row);
		
		// The cross tile is derived from col and row, so it is recomputed whenever the position
		// changes.
		setCrossTile();
	}
	
	
	// Sets up the mirror and tile positions for this structure
	public void setMirror(boolean isMirror) {
        // Store the orientation
		this.isMirror = isMirror;

        // Swap dimensions in relation to isMirror
		if (isMirror) {
			// Mirrored footprints use the data's height as width and the width as height.
			setSizeTiles(data.heightTiles, data.widthTiles);
		} else {
			setSizeTiles(data.widthTiles, data.heightTiles);
		}
		// The cross tile depends on both orientation and position; recompute after either changes.
		setCrossTile();
	}
}
