package com.valritor.sp2;

/**
 * Store variant differing only in its capacity multiplier.
 */
public class Hotel extends Store
{
	public Hotel(IsoLayer map, int mapX, int mapY, int size, boolean first, boolean second, int buildingID, Player owner)
	{
		super(map, mapX, mapY, size, first, second, buildingID, owner);
		
		// Set after the super call so it replaces whatever value Store assigns.
		capacityMultiplier = 1f;
	}
}
