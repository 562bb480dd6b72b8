/*
 * A building that hires repairman walkers, keeps their count, saves it in its JSON and offers a
 * hiring dialog. hireRepairmen clamps a request to the employee maximum and spawns each repairman
 * at (crossCol, crossRow) linked to this workshop. It bills only when asked. The dialog's answer
 * returns through onDialogResult, which hires one at a time. Loading from JSON hires without
 * billing, so the saved count is rebuilt as live walkers.
 */
package com.valritor.sp2;

import android.graphics.Color;

import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Workshop extends Building implements Dialog.DialogCallback {
     
     private int repairmenCount;

     @Override
     public JSONObject toJSON() {
          JSONObject json = super.toJSON();
          if(json == null)
               return json;
          
          try {
               // Saved under clerk_count, the same key initFromJSON reads back, so both must
               // change together.
               json.put("clerk_count", repairmenCount);
          } catch(JSONException e) {
               if(GameActivity.DEBUG_MODE) {
                    System.out.println("ERROR in Workshop.toJSON: " + e.toString());
               }
          }
          
          return json;
     }
     
     @Override
     public void initFromJSON(JSONObject json) throws JSONException {
          super.initFromJSON(json);
          if(json == null)
               return;
          // getInt throws JSONException when the key is absent; bill is false, so restored walkers
          // neither cost cash nor count toward the goal.
          hireRepairmen(json.getInt("clerk_count"), false);
     }
     

     public Workshop(IsoLayer layer, int col, int row, int structureId, boolean isMirror, boolean isSettled, int status, Player player) {
          super(layer, col, row, structureId, isMirror, isSettled, status, player);
     }

     public void hireRepairmen(int numRepairmenToHire, boolean bill) {
          // Clamps the target total and hires the difference: with 2 hired, a request of 5 and a
          // maximum of 4, clamp(7, 0, 4) = 4, so 2 are hired; a zero or negative request hires
          // none.
          numRepairmenToHire = Utilities.clamp(repairmenCount + numRepairmenToHire, 0, data.employeeMaxCount[0]) - repairmenCount;
          for(int i = 0; i < numRepairmenToHire; i++) {
               Repairman repairman = ((Repairman)layer.addPerson(crossCol, crossRow, PeopleDictionary.REPAIRMAN));
               repairman.setWorkshop(this);
               repairman.goToNextRepairableStore();

               repairmenCount++;
               // Each billed hire deducts the cost, adds one to the employee goal and refreshes
               // the cash label.
               if(bill) {
                    GameScene gameScene = (GameScene)layer.scene;
                    gameScene.increasePlayerCash(player, -data.employeeHiringCost[0]);
                    gameScene.changeGoalValueBy(Goal.GOAL_EMPLOYEES, EmployeeDictionary.EMPLOYEE_REPAIRMAN, 1, player);
                    gameScene.updateCashLabel();
               }
          }
     }

     public void showHiringDialog() {
          String message = String.format(TextFactory.getString(R.string.conf_workshop), repairmenCount, data.employeeMaxCount[0]
                    - repairmenCount);
          message = message + " " + Utilities.formatDollarValue(data.employeeHiringCost[0]);
          String[] buttons;
          int defaultChoice;
          // With room left the buttons are Hire and Cancel, defaulting to Cancel; when full, only
          // OK appears, at index 0.
          if(repairmenCount < data.employeeMaxCount[0]) {
               buttons = new String[] {TextFactory.getString(R.string.choice_hire), TextFactory.getString(R.string.choice_Cancel)};
               defaultChoice = 1;
          } else {
               buttons = new String[] {TextFactory.getString(R.string.choice_OK)};
               defaultChoice = 0;
          }
          int fontSize = (int)(16 * ScreenManager.scaleFactor);
          SimpleDialog dlg = new SimpleDialog(0, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, fontSize);
          dlg.addHeader(data.name, Color.BLACK, GameActivity.dialogHeaderNSD);
          dlg.addButtons(R.drawable.dialog_btn, buttons, Color.BLACK, defaultChoice);
          dlg.addMessage(message, Color.WHITE, true);
          
          if(repairmenCount < data.employeeMaxCount[0]) {
               // Hire is disabled when cash is below one hire's cost.
               dlg.getButton(0).setEnabled(player.getCash() >= data.employeeHiringCost[0]);
               
          }
          
          GameScene scene = (GameScene)layer.scene;
          ControlLayer controlLayer = scene.getControlLayer();
          dlg.setPosition(controlLayer.getWidth() / 2f, controlLayer.getHeight() / 2f);
          
          scene.addModalInputReceiver(dlg, controlLayer, 10);
     }
     
     @Override
     public void onDialogResult(int dialogId, int choice) {
          layer.scene.removeModalInputReceiver();
          // Index 0 means Hire only while room remains and means OK when full, so the count check
          // keeps an OK press from hiring.
          if(choice == 0 && repairmenCount < data.employeeMaxCount[0]) {
               hireRepairmen(1, true);
          }
     }
}
