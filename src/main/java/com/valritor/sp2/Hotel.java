/*
 * Builds a Store that passes all constructor arguments to Store, then sets capacityMultiplier to
 * 1.
 */
package com.valritor.sp2;

public class Hotel extends Store
{
	public Hotel(IsoLayer layer, int col, int row, int structureId, boolean isMirror, boolean isSettled, int status, Player owner)
	{
		super(layer, col, row, structureId, isMirror, isSettled, status, owner);
		
		// Set after super returns, so it replaces any value the Store constructor assigned.
		capacityMultiplier = 1f;
	}
}
