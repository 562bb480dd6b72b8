package com.valritor.sp2;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.actions.MessageAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.grid.GridPath;
import com.valritor.nuts.grid.GridTile;
import com.valritor.nuts.grid.TilePosition;
import com.valritor.nuts.isometry.IsoObject;

import java.util.Vector;

/**
 * A patrolling officer tied to one station. It walks between stores, chases robbers found through
 * an intercept search on the work queue, and captures any robber whose first tile it steps onto.
 */
public class Police extends Person {
	private PoliceStation station;

	private Robber activeTarget;
	private Robber candidateTarget;

	private Vector<Building> visitedBuildings=new Vector<Building>();
	private boolean isIdle=true;
	
	public Police(IsoLayer layer, int col, int row, int id){
		super(layer, col, row, id);
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		visitedBuildings.removeAllElements();
		station=null;
		activeTarget=null;
		candidateTarget=null;
	}
	
	public void setStation(PoliceStation station){
		this.station=station;
	}

	public final PoliceStation getStation(){
		return station;
	}
	
	public void returnToStation(){
		if(station!=null){
			setRunMode(false);
			goToNewTarget(station.getCrossCol(), station.getCrossRow());
		}
	}
	
	/**
	 * Only an idle officer is started here. Any later startPatrol call clears isIdle, so later
	 * calls do nothing.
	 */
	public void kickStart(){
		if(isIdle){
			startPatrol();
		}	
	}
	
	public void startPatrol(){
		isIdle=false;
		setRunMode(false);
		proceedToNextBuilding();
	}
	
	@Override
	public boolean redirectIfGoingTo(GridTile tile) {
		boolean redirected=super.redirectIfGoingTo(tile);
		if(redirected){
			lookForNextTarget();
		}
		return redirected;
	}

	private void proceedToNextBuilding(){
		int stationCol=station.getCrossCol();
		int stationRow=station.getCrossRow();
		// At the station the next store search starts from tile (13, 11); anywhere else it starts
		// from the station's cross tile.
		if(row==stationRow && col==stationCol){	//we're at the station
			goToNextStore(layer.grid.getTilePosition(Grid.stationCrossCol, Grid.stationCrossRow));
		}else{
			goToNextStore(layer.grid.getTilePosition(stationCol, stationRow));
		}
	}
	
	public boolean isChasing(){
		return activeTarget!=null || candidateTarget!=null;
	}
	
	/**
	 * Clearing the active target stops the current move and looks for another robber. If only the
	 * candidate matches, patrol resumes only when no move is running or the path has no points
	 * left.
	 */
	public synchronized void stopChasing(Robber r){
		if(!isChasing()){return;}
		if(r.equals(activeTarget)){
			activeTarget=null;
			node2d.removeAction(moveAction);
			lookForNextTarget();
		}
		if(r.equals(candidateTarget)){
			candidateTarget=null;
			if(!node2d.hasAction(moveAction) || !hasMorePathPoints){
				startPatrol();
			}
		}
	}
	
	private void lookForNextTarget(){
		//find the next candidate if there is one
		for(int i=0; i<layer.robbers.size(); i++){
			if(startChase(layer.robbers.elementAt(i))){
				return;
			}
		}
		//at this point, there's no more targets
		if(!node2d.hasAction(moveAction) || !hasMorePathPoints){
			startPatrol();
		}
	}
	
	public boolean startChase(Robber r){
		// A robber is tried by the same officer only once, and only while the officer has neither
		// an active nor a candidate target. A true result means the search was queued; it does not
		// mean the chase succeeded.
		if(!isChasing() && !r.wasTriedBy(this)){
			isIdle=false;
			r.tryChasingBy(this);
			
			candidateTarget=r;
			// The start tile is taken from the sprite's center, not its origin corner.
			int col=layer.isoSpace.getTileColFromIso(getIsoX()+width/2.0F);
			int row=layer.isoSpace.getTileRowFromIso(getIsoY()+height/2.0F);
			
			// A fresh task for each chase, so a search still queued or running keeps its own values.
			pathFinderTask=new InterceptPathFinderTask(col, row, r, this);
			((GameActivity) GameActivity.sharedInstance).workQueue.execute(pathFinderTask);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);

		Robber r;
		for(int i=0; i<layer.robbers.size(); i++){
			r=layer.robbers.elementAt(i);
			// The index is stepped back after each capture because captureRobber can remove the
			// robber from layer.robbers. Without that, the next element would be skipped.
			if(r.getFirstCol()==col && r.getFirstRow()==row){
				captureRobber(r);
				i--;
			}
		}
	}
	
	@Override
	public void onActionComplete(Action action, Node node) {
		super.onActionComplete(action, node);
		if(action.equals(pathFoundMessage)){
			if(((TimerAction) action).getId()==MSG_CHASE_PATH_FOUND){
				// Timer id 1 marks a found intercept path. The candidate becomes the active target
				// only if the chase was not aborted while the message was pending.
				if(candidateTarget!=null){	//sometimes we're given the message, but chase was aborted
					activeTarget=candidateTarget;
					candidateTarget=null;
					setRunMode(true);
				}else{
					lookForNextTarget();
				}
			}
		}else if(action.equals(pathNotFoundMessage)){
			PathFindingRequest req=(PathFindingRequest) ((MessageAction) action).getMessage();
			if(req==null){
				return;
			}else{
				GridTile currTarget=layer.grid.get(req.destCol, req.destRow);
				// If no path to a store's center exists, that store is marked visited so patrol
				// moves on to another one.
				if(currTarget instanceof Store){
					Building b=(Building) currTarget;
					if(b.isCenterTile(req.destCol, req.destRow)){
						visitedBuildings.add((Store) b);
						startPatrol();
						return;
					}
				}
				if(req.nextStoreSearch){
					//train station or police station?
					if(req.defaultDest.equals(layer.trainStation.getCenterTile())){
						setPosition(layer.trainStation.getCenterX()-width/2.0F, layer.trainStation.getCenterY()-height/2.0F);
					}else if(req.defaultDest.equals(station.getCenterTile())){
						//we reset the store list so we don't endlessly go back and forth at the station
						setPosition(station.getCenterX()-width/2.0F, station.getCenterY()-height/2.0F);
						visitedBuildings.removeAllElements();
					}
					startPatrol();
					return;
				}else{
					//must go to station
					setPosition(station.getCenterX()-width/2.0F, station.getCenterY()-height/2.0F);
					//we reset the store list so we don't endlessly go back and forth at the station
					visitedBuildings.removeAllElements();
					startPatrol();
					return;
				}
			}
		}else if(action.equals(chaseFailedMessage)){
			// A failed intercept hands the robber back to the layer to send another officer.
			if(candidateTarget!=null){
				layer.sendOfficer(candidateTarget);
			}
			candidateTarget=null;
			lookForNextTarget();
		}else if(action.equals(moveAction) && !hasMorePathPoints){
			//completed journey, so if active target is set, this means we can expect capturing
			if(activeTarget!=null){
				captureRobber(activeTarget);
			}else{
				IsoObject obj=layer.grid.getGridData(col, row);
				// Arrival counts only on a building's center tile. Reaching the station resets the
				// visited stores; reaching a store adds it.
				if(obj instanceof Building && ((Building) obj).isCenterTile(col, row)){	//we need to be on the center tile
					if(obj.equals(station)){
						visitedBuildings.removeAllElements();
					}
					if(obj instanceof Store){
						Building b=(Building) obj;
						visitedBuildings.addElement((Store) b);
					}
				}
				
				if(candidateTarget==null){
					startPatrol();
				}else{
					setRunMode(false);
				}
			}
		}
	}
	
	private void captureRobber(Robber r){
		stopChasing(r);
		r.captureBy(station.getPlayer());
	}
	
	@Override
	public boolean hasVisited(Building b){
		// Once 10 stores are on the list, every building reports as visited.
		if(visitedBuildings.size()>=10){	//treat as visited so the police don't get stuck
			return true;
		}
		return visitedBuildings.contains(b);
	}
	
	@Override
	public void removeFromVisitedList(Building b){
		visitedBuildings.remove(b);
	}
	
	private InterceptPathFinderTask pathFinderTask;
	private class InterceptPathFinderTask implements Runnable{
		private ActionCallback callback;
		private int startCol, startRow;
		private Robber robber;

		public InterceptPathFinderTask(int col, int row, Robber r, ActionCallback cb){
			init(col, row, r, cb);
		}
		
		public void init(int col, int row, Robber r, ActionCallback cb){
			startCol=col;
			startRow=row;
			robber=r;
			callback=cb;
		}
		
		@Override
		public void run() {
			if(robber==null){
				return;
			}
			GridPath p2=robber.getPath();
			if(p2==null){
				//the robber may have just stopped.
				return;
			}
			GridPath p1;
			Vector<TilePosition> points2=p2.points;
			float time1, time2;

			//intersect is computed when path cost for both objects are same
			for(int j=robber.getCurrentPathPointIndex(); j<points2.size()-1; j++){
				TilePosition currTarget2=points2.elementAt(j);
				p1=layer.grid.findShortestPath(startCol, startRow, currTarget2.col, currTarget2.row, false, false);
				if(p1==null){
					//not found
					break;
				}
				time2=robber.getTimeTo(currTarget2);
				// Example: a path of 5 tiles with grid step 32 and run speed 64 gives (5-1)*32/64
				// = 2 time units.
				time1=(p1.length-1)*layer.isoSpace.getGridStep()/runSpeed;
				
				float dt=Math.abs(time2-time1);
				//below uses max available speed of pursuer, but this cannot always be achieved. Be careful of actual speed used here.
				float step=((time2<time1)? robber.runSpeed : runSpeed)*dt;
				if(step<=layer.isoSpace.getGridStep()){
					// Handed over under the lock the game thread holds while it walks the path.
					synchronized(Police.this){
						// A newer chase has replaced this one; only its result is used.
						if(pathFinderTask!=this){
							return;
						}
						node2d.removeAction(moveAction);
						path=p1;
						path.compress();
						// An index of -1 keeps cost calculations from using the old target index.
						currentTargetIndex=-1;	//so costs don't use this value
						hasMorePathPoints=hasNextPathPoint();
					}
					if(pathFoundMessage==null){
						// The 50 timer carries id 1 for success. It fires through the callback on
						// the node's action loop, not on this worker thread.
						pathFoundMessage=new TimerAction(50, MSG_CHASE_PATH_FOUND, callback);
					}else{
						node2d.removeAction(pathFoundMessage);
						pathFoundMessage.init(50, MSG_CHASE_PATH_FOUND, callback);
					}
					node2d.addAction(pathFoundMessage);
					return;
				}
			}
			
			//if we reach here, signal police has halted
			//we can't interfere anymore because we would simply miss it
			if(chaseFailedMessage==null){
				// Id 0 marks failure: the officer cannot reach any remaining point of the robber's
				// path in time.
				chaseFailedMessage=new TimerAction(50, 0, callback);
			}else{
				node2d.removeAction(chaseFailedMessage);
				chaseFailedMessage.init(50, 0, callback);
			}
			node2d.addAction(chaseFailedMessage);
		}
	}
	private TimerAction chaseFailedMessage;
}
