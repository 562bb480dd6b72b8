/*
 * Drives a Person that shuttles between its workshop and stores needing repair.
 * goToNextRepairableStore asks the layer for a repairable store of the workshop's player and paths
 * there, or else returns to the workshop or waits at its center. onActionComplete handles three
 * events: arrival at the end of a path, a failed path search, and the departure timer. Arrival and
 * path failure lead to a repair and a 30000 delay; the timer leads back to
 * goToNextRepairableStore, closing the loop. Nothing moves until setWorkshop has been called.
 */
package com.valritor.sp2;

import com.valritor.nuts.Action;
import com.valritor.nuts.Node;
import com.valritor.nuts.actions.MessageAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.isometry.IsoObject;

public class Repairman extends Person {
    private Workshop workshop;
    /**
     * Most recent departure timer, replaced by every scheduleDeparture; onActionComplete compares
     * against it to recognise the departure event.
     */
    private TimerAction departureAction;

    public Repairman(IsoLayer layer, int col, int row, int id)
    {
        super(layer, col, row, id);
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
        // Dropping the workshop makes returnToWorkshop and goToNextRepairableStore do nothing
        // afterwards.
        workshop = null;
    }

    public void setWorkshop(Workshop workshop)
    {
        this.workshop = workshop;
    }

    public final Workshop getWorkshop()
    {
        return workshop;
    }

    public void returnToWorkshop()
    {
        if (workshop != null)
        {
            goToNewTarget(workshop.getCrossCol(), workshop.getCrossRow());
        }
    }

    @Override
    public boolean redirectIfGoingTo(GridTile tile)
    {
        // Extra handling runs only when the superclass actually redirected away from the tile.
        boolean redirected = super.redirectIfGoingTo(tile);

        if (redirected)
        {
            // if tile is a Store
            // cancel any incoming repairs on that store
            if (tile instanceof Store)
            {
                ((Store)tile).cancelIncoming(true);
            }

            // look for another store to repair
            goToNextRepairableStore();
        }

        return redirected;
    }

    public void goToNextRepairableStore()
    {
        if (workshop != null)
        {
            // A null result means no store of this player currently needs repair.
            Store nextStore = layer.getRepairableStore(workshop.getPlayer());
            // if nothing to do
            if (nextStore == null)
            {
                // look for a place to wait
                int col = getFirstCol();
                int row = getFirstRow();
                // if standing in the center of the workshop...
                if (workshop.isCenterTile(col, row))
                {
                    // wait
                    if (GameActivity.DEBUG_MODE)System.out.println("RM: no target, waiting at the workshop");
                    // A shorter wait than the 30000 used after reaching a destination, so idle
                    // repairmen recheck for work sooner.
                    scheduleDeparture(10000);
                }
                else
                {
                    // else go to workshop
                    if (GameActivity.DEBUG_MODE)System.out.println("RM: no target, returning to the workshop");
                    returnToWorkshop();
                }
            }
            else
            {
                if (GameActivity.DEBUG_MODE)System.out.println(String.format("RM: going to [%1$d, %2$d]", nextStore.getCrossCol(), nextStore.getCrossRow()));
                // The workshop's center tile and two true flags go to the goToNewTarget overload
                // along with the store's cross tile.
                goToNewTarget(nextStore.getCrossCol(), nextStore.getCrossRow(), workshop.getCenterTile(), true, true);
            }
        }
    }

    private void scheduleDeparture(int delay)
    {
        departureAction = new TimerAction(delay, 0, this);
        node2d.addAction(departureAction);
    }

    @Override
    public void onActionComplete(Action action, Node source)
    {
        super.onActionComplete(action, source);
        if (action.equals(moveAction))
        {
            // arrived at the destination, wait before departing
            if (!hasMorePathPoints)
            {
                // repair store
                int col = getFirstCol();
                int row = getFirstRow();
                IsoObject object = layer.grid.getGridData(col, row);
                // Repair happens only when standing on a store's center tile; arriving at the
                // workshop just waits.
                if (object instanceof Store && object.isCenterTile(col, row))
                {
                    Store store = (Store)object;
                    store.notifyArrival(true);
                    store.repair();
                }
                // The delay applies whether or not a store was repaired.
                scheduleDeparture(30000);
            }
        }
        // path not found
        else if (action.equals(pathNotFoundMessage))
        {
            Person.PathFindingRequest request = (Person.PathFindingRequest)((MessageAction)action).getMessage();
            // Without a request the method returns before scheduling a departure, so no further
            // timer event arrives.
            if (request == null) return;

            GridTile stop = layer.grid.get(request.destCol, request.destRow);
            // check if the destination is a store
            if (stop instanceof Store && ((Store)stop).isCenterTile(request.destCol, request.destRow))
            {
                Store store = (Store)stop;
                // move person to the center of the tile
                setPosition(store.getCenterX() - width / 2.0f, store.getCenterY() - height / 2.0f);
                // repair this store
                store.notifyArrival(true);
                store.repair();
            }
            else
            {
                // Any destination that is not a store center sends the repairman to the workshop
                // center instead.
                setPosition(workshop.getCenterX() - width / 2.0f, workshop.getCenterY() - height / 2.0f);
            }

            scheduleDeparture(30000);
        }
        // scheduled departure from repair point
        else if (action.equals(departureAction))
        {
            IsoObject object = layer.grid.getGridData(col, row);
            if (object instanceof Store && object.isCenterTile(col, row))
            {
                Store store = (Store)object;
                // The store is repaired again on leaving, then told of the departure to pair with
                // the earlier notifyArrival.
                store.repair();
                store.notifyDeparture(true);
            }
            // Picking the next target here keeps the repair cycle going indefinitely.
            goToNextRepairableStore();
        }
    }
}
