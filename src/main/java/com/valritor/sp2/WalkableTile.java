/*
 * Creates a plain-node iso object on one grid cell, 40 by 20 scaled pixels, registers it in the
 * layer grid with managed depth, and reports every tile as walkable.
 */
package com.valritor.sp2;

import com.valritor.nuts.Node;
import com.valritor.nuts.isometry.IsoObject;

public class WalkableTile extends IsoObject {
     
     public WalkableTile(IsoLayer layer, int x, int y) {
          super(layer.isoSpace, new Node(), false);
          
          node2d.setSize(40f * GameData.terrainScale, 20f * GameData.terrainScale);
          setSizeTiles(1, 1);
          setNodeAttachPoint(0.5f, 0.5f);

          setGridPosition(x, y);
          
          layer.grid.setGridData(this);
          setManagedDepth(true);
     }

     @Override
     public boolean isWalkable(int tileX, int tileY) {
          return true;
     }


}
