/*
 * Puts a one-tile isometric object on a layer's grid cell when constructed and stores the caller's
 * timestamp; it reports no cell as blocking.
 */
package com.valritor.sp2;

import com.valritor.nuts.Node;
import com.valritor.nuts.isometry.IsoObject;

public class GhostTile extends IsoObject {
		public final long getCreateTime() {
			return timestamp;
		}

        private long timestamp;

		public GhostTile(IsoLayer relatedLayer, int col, int row, long timestamp) {

            super(relatedLayer.isoSpace, new Node(), false);

            this.timestamp = timestamp;

			// Keeps a 2:1 footprint; terrainScale 2 gives 80 by 40.
			node2d.setSize(GameData.terrainScale * 40.0f, GameData.terrainScale * 20.0f);
    		setSizeTiles(1, 1);
            setNodeAttachPoint(0.5f, 0.5f);

            // place the ghost on the given grid cell
			setGridPosition(col, row);

			relatedLayer.grid.setGridData(this);

            setManagedDepth(true);
        }

		@Override
		public boolean isBlocking(int col, int row) {
			return false;
		}
	}
