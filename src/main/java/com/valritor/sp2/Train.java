/*
 * Drives one reusable train sprite through a timed cycle. A timer fires, the train slides from the
 * tunnel row to the station, its two door sprites open and shoppers spawn. It then waits until
 * startDepartureSequence closes the doors and sends it out toward the outside row. The phase field
 * records the step, and onActionComplete advances it as each timer, movement or right-door action
 * reports back. initTrainSchedule must run first to set the count and create the reusable timer.
 * Each finished visit decrements trainCount and either rearms the timer or asks the layer to check
 * for the end of the day.
 */
package com.valritor.sp2;

import android.graphics.Bitmap;

import com.valritor.nuts.Action;
import com.valritor.nuts.ActionCallback;
import com.valritor.nuts.Node;
import com.valritor.nuts.SoundFactory;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.actions.IsoAccelerateToAction;
import com.valritor.nuts.actions.MoveToAction;
import com.valritor.nuts.actions.TimerAction;
import com.valritor.nuts.isometry.IsoObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Train extends IsoObject implements ActionCallback {
     
     private IsoLayer layer;
     private GameScene gameScene;
     
     /**
      * Door sprites are children of the train sprite, so they move with it; each door has a closed
      * position (X, Y) and an open position (OpenX, OpenY) in scaled pixels.
      */
     private Sprite leftDoor;
     private float leftDoorX;
     private float leftDoorY;
     private float leftDoorOpenX;
     private float leftDoorOpenY;
     
     private Sprite rightDoor;
     private float rightDoorX;
     private float rightDoorY;
     private float rightDoorOpenX;
     private float rightDoorOpenY;
     
     /**
      * These actions are created on first use and re-initialised with init afterwards, so each
      * field is reused for every train visit.
      */
     private IsoAccelerateToAction trainAction;
     private MoveToAction leftDoorAction;
     private MoveToAction rightDoorAction;
     private TimerAction timerAction;
     
     /**
      * Milliseconds between trains after the first; initTrainSchedule converts it from seconds.
      */
     private int trainInterval;
     private int trainCount;
     
     /**
      * Given in grid steps and multiplied by the grid step in the constructor; for example, a grid
      * step of 20 makes both speeds 200 world units.
      */
     private float tunnelSpeed = 10f;
     private float outsideSpeed = 10f;
     
     private float tunnelY;
     private float stationY;
     private float outsideY;
     
     private float railX;
     /**
      * Rows along the fixed rail column: the train enters at -20, stops at -3 and leaves toward
      * 13, where it also starts out parked and hidden.
      */
     private final int tunnelRow = -20;
     private final int stationRow = -3;
     private final int outsideRow = 13;
     private final int railCol = 11;
     
     /**
      * 0 is idle or arriving, 1 doors opening, 2 waiting, 3 doors closing, 4 departing; the value
      * stays 0 until the arrival movement completes.
      */
     private int phase = 0;
     /**
      * Only ever set to true in this class; it blocks new arrivals, shopper spawning and rearming
      * of the timer.
      */
     private boolean stopped = false;

     public Train(IsoLayer layer) {
          super(layer.isoSpace, false);
          this.layer = layer;
          this.gameScene = (GameScene)layer.scene;
          
          Bitmap bmp;
          Bitmap leftdoorBmp;
          Bitmap rightdoorBmp;
          
          // Bitmaps and door offsets share terrainScale so the doors line up with the scaled train
          // image.
          float scale = GameData.terrainScale;
          bmp = Utilities.getScaledBitmap(R.drawable.train, scale);
          leftdoorBmp = Utilities.getScaledBitmap(R.drawable.train_door_left, scale);
          rightdoorBmp = Utilities.getScaledBitmap(R.drawable.train_door_right, scale);
          
          this.node2d = new Sprite(bmp);
          
          leftDoor = new Sprite(leftdoorBmp);
          leftDoor.setAnchorPoint(0f, 0f);
          leftDoorX = 107 * GameData.terrainScale;
          leftDoorY = 51 * GameData.terrainScale;
          leftDoorOpenX = 73 * GameData.terrainScale;
          leftDoorOpenY = 69 * GameData.terrainScale;
          leftDoor.setPosition(leftDoorX, leftDoorY);
          node2d.addChild(leftDoor);
          
          rightDoor = new Sprite(rightdoorBmp);
          rightDoor.setAnchorPoint(0f, 0f);
          rightDoorX = 147 * GameData.terrainScale;
          rightDoorY = 36 * GameData.terrainScale;
          rightDoorOpenX = 179 * GameData.terrainScale;
          rightDoorOpenY = 20 * GameData.terrainScale;
          rightDoor.setPosition(rightDoorX, rightDoorY);
          node2d.addChild(rightDoor);
          
          setSizeTiles(1, 13);
          node2d.setAnchorPoint(0f, 1f);
          setNodeAttachPoint(0.5f, 1f);
          
          float grid_step = layer.isoSpace.getGridStep();
          tunnelSpeed *= grid_step;
          outsideSpeed *= grid_step;
          tunnelY = tunnelRow * grid_step;
          stationY = stationRow * grid_step;
          outsideY = outsideRow * grid_step;
          
          railX = railCol * grid_step;
          
          // Starts parked at the outside row and hidden until the first arrival.
          setGridPosition(railCol, outsideRow);
          node2d.visible = false;
          
          
     }
     
     public final int getTrainCount() {
          return trainCount;
     }
     
     public void initTrainSchedule(int interval, int count) {
          // For example, an interval of 30 gives 30000 ms, and the first train then waits 60000
          // ms.
          trainInterval = interval * 1000 /*convert to ms*/;
          this.trainCount = count;
          gameScene.updateTrainCount(count);
          
          // First train arrival: make interval between now and first train twice
          // as long as usual:
          if(timerAction == null) {
               this.timerAction = new TimerAction(trainInterval * 2, 0, this);
          } else {
               this.timerAction.init(trainInterval * 2, 0, this);
          }
          // The timer reports to onActionComplete, which starts the arrival.
          node2d.addAction(timerAction);
          
          gameScene.updateTrainCountdown(getTimeLeft());
     }
     
     /**
      * Get the game time (seconds) left until the next train arrives.
      * 
      * @return 0 if no trains scheduled, or game time until next arrival.
      */
     public int getTimeLeft() {
          // hasAction is checked so a finished or removed timer reads 0 rather than stale time;
          // integer division truncates, so 59999 ms reads as 59.
          if(timerAction != null && node2d.hasAction(timerAction)) {
               return timerAction.getTimeLeft() / 1000;
          } else {
               return 0;
          }
     }
     
     public void startArrivalSequence() {
          // Ignored unless the train is idle, so a second trigger during a visit has no effect.
          if(phase != 0)
               return;
          
          // Moves to the tunnel row before becoming visible so the old parked position is never
          // drawn.
          this.setGridPosition(railCol, tunnelRow);
          
          node2d.visible = true;
          
          if(trainAction == null) {
               // Starts at tunnelSpeed and slows to 0 at the station row; its completion reaches
               // onActionComplete with phase still 0.
               this.trainAction = new IsoAccelerateToAction(this, railX, tunnelY, railX, stationY, tunnelSpeed, 0, this);
          } else {
               this.trainAction.init(this, railX, tunnelY, railX, stationY, tunnelSpeed, 0, this);
          }
          
          node2d.addAction(trainAction);
          SoundFactory.playSound(GameActivity.SOUND_TRAIN);
     }
     
     public void startDepartureSequence() {
          if(phase != 2)
               return;
          
          if(leftDoorAction == null) {
               // Reverses the opening moves over 2000 ms; only the right door carries the
               // callback, so one completion advances the phase.
               this.leftDoorAction = new MoveToAction(leftDoorOpenX, leftDoorOpenY, leftDoorX, leftDoorY, 2000, null);
          } else {
               this.leftDoorAction.init(leftDoorOpenX, leftDoorOpenY, leftDoorX, leftDoorY, 2000, null);
          }
          leftDoor.addAction(leftDoorAction);
          
          if(rightDoorAction == null) {
               this.rightDoorAction = new MoveToAction(rightDoorOpenX, rightDoorOpenY, rightDoorX, rightDoorY, 2000, this);
          } else {
               this.rightDoorAction.init(rightDoorOpenX, rightDoorOpenY, rightDoorX, rightDoorY, 2000, this);
          }
          rightDoor.addAction(rightDoorAction);
          // In phase 3 the right door's completion starts the departure.
          phase++;
     }
     
     public boolean noMoreTrains() {
          // trainCount drops only when a visit ends, so this stays false while the last train is
          // still on screen.
          return trainCount <= 0 && phase == 0;
     }
     
     public void stopTrainService() {
          stopped = true;
          // In phases 1 to 4 the visit is allowed to finish; stopped then suppresses shoppers and
          // the next timer.
          if(phase == 0) {
               // Train is not at the station: cancel any pending arrival, and hide a train that
               // was on its way in, as when it is idle.
               node2d.removeAllActions();
               node2d.visible = false;
          }
     }
     
     public void triggerImmediateArrival() {
          // If out of service, or in the middle of an arrival sequence,
          // or there aren't any trains left, don't do anything
          if(stopped)
               return;
          if(phase != 0)
               return;
          if(trainCount <= 0)
               return;
          
          // If no action set, or no action running on train, trigger arrival now
          if(trainAction == null || !node2d.hasAction(trainAction)) {
               node2d.removeAction(timerAction);
               startArrivalSequence();
          }
          
     }
     
     @Override
     public void onActionComplete(Action action, Node node) {
          // Timer completions are recognised by identity; every other callback comes from
          // trainAction or the right door and is routed by phase.
          if(action.equals(timerAction)) {
               startArrivalSequence();
          } else {
               switch(phase) {
                    case 0:
                         // Arrival has finished: both doors open over 2000 ms, and only the right
                         // door reports back.
                         if(leftDoorAction == null) {
                              this.leftDoorAction = new MoveToAction(leftDoorX, leftDoorY, leftDoorOpenX, leftDoorOpenY, 2000, null);
                         } else {
                              this.leftDoorAction.init(leftDoorX, leftDoorY, leftDoorOpenX, leftDoorOpenY, 2000, null);
                         }
                         leftDoor.addAction(leftDoorAction);
                         
                         if(rightDoorAction == null) {
                              this.rightDoorAction = new MoveToAction(rightDoorX, rightDoorY, rightDoorOpenX, rightDoorOpenY, 2000, this);
                         } else {
                              this.rightDoorAction.init(rightDoorX, rightDoorY, rightDoorOpenX, rightDoorOpenY, 2000, this);
                         }
                         rightDoor.addAction(rightDoorAction);
                         phase++;
                         break;
                    case 1:
                         // Doors are open
                         if(!stopped) {
                              this.gameScene.spawnShoppers();
                         }
                         phase++;
                         
                         break;
                    case 2:
                         // Waiting at the station until startDepartureSequence is called
                         break;
                    case 3:
                         // departure start:
                         if(trainAction == null) {
                              // Leaves from rest at the station and speeds up to outsideSpeed
                              // toward the outside row.
                              this.trainAction = new IsoAccelerateToAction(this, railX, stationY, railX, outsideY, 0, outsideSpeed, this);
                         } else {
                              this.trainAction.init(this, railX, stationY, railX, outsideY, 0, outsideSpeed, this);
                         }
                         node2d.addAction(trainAction);
                         phase++;
                         break;
                    case 4:
                         // Back to idle and hidden with one train fewer; for example, a count of 1
                         // becomes 0 and no timer is rearmed.
                         phase = 0;
                         node2d.visible = false;
                         trainCount--;
                         gameScene.updateTrainCount(trainCount);
                         
                         if(trainCount > 0) {
                              if(!stopped) {
                                   // Start timer until next train
                                   this.timerAction.init(trainInterval, 0, this);
                                   node2d.addAction(timerAction);
                              }
                         } else if(!stopped) {
                              // No more trains, so check for day end condition:
                              layer.checkForDayEnd();
                         }
                         break;
               }
          }
          
     }
     
     /**
      * Holds the two schedule values for saving; fromJSON's optInt yields 0 for a missing key, and
      * toJSON only logs a failed put in debug mode.
      */
     public static class TrainSchedule {
          public int trainInterval;
          public int trainCount;
          
          public JSONObject toJSON() {
               JSONObject json = new JSONObject();
               try {
                    json.put("train_count", trainCount);
                    json.put("train_interval", trainInterval);
               } catch(JSONException e) {
                    if(GameActivity.DEBUG_MODE) {
                         System.out.println("ERROR in TrainSchedule.toJSON: " + e.toString());
                    }
               }
               
               return json;
          }
          
          public static TrainSchedule fromJSON(JSONObject json) {
               TrainSchedule trainSchedule = new TrainSchedule();
               trainSchedule.trainCount = json.optInt("train_count");
               trainSchedule.trainInterval = json.optInt("train_interval");
               return trainSchedule;
          }
     }
}
