/*
 * A Store subtype that passes its placement arguments unchanged to Store, then sets
 * capacityMultiplier to 1.
 */
package com.valritor.sp2;

public class Cinema extends Store {
	
	public Cinema(IsoLayer layer, int col, int row, int structureId, boolean isMirror, boolean isSettled, int status, Player owningPlayer) {
		super(layer, col, row,structureId, isMirror, isSettled, status, owningPlayer);
        capacityMultiplier = 1;
	}
}
