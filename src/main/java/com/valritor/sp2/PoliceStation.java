/*
 * Keeps a count of officers for this building. Hiring spawns Police at the cross tile and ties
 * each one to this station; when the hire is paid for, it also charges the owner, updates the
 * employee goal and starts a patrol. The count is saved to and restored from JSON, and a modal
 * dialog hires one officer per press.
 */
package com.valritor.sp2;

import com.valritor.nuts.JSONSerializable;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PoliceStation extends Building implements JSONSerializable, Dialog.DialogCallback{	
	private int officerCount;
	
	public final int getOfficerCount(){
		return officerCount;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject json=super.toJSON();
		if(json==null){return json;}
		try {
			// Saved under clerk_count, the key that initFromJSON reads back.
			json.put("clerk_count", officerCount);
		} catch (JSONException e) {
			if(GameActivity.DEBUG_MODE){
				System.out.println("ERROR in PoliceStation.toJSON: "+e.toString());
			}
		}
		return json;
	}
	
	@Override
	public void initFromJSON(JSONObject json) throws JSONException {
		super.initFromJSON(json);
		if(json==null){return;}
		int c=json.getInt("clerk_count");
		// Restoring goes through hireOfficers without payment, so officers are respawned at the
		// cross tile and counted, but they are not told to start patrolling here.
		hireOfficers(c, false);
	}
	
	public PoliceStation(IsoLayer layer, int col, int row, int structureId, boolean isMirror, boolean isSettled, int status, Player owner) {
		super(layer, col, row, structureId, isMirror, isSettled, status, owner);
	}

	public int hireOfficers(int countToHire, boolean payRequired){
		// Trims the request so the total stays between 0 and the max: with 3 officers, a max of 5
		// and a request of 4, clamp(7,0,5)=5 gives 2 to hire.
		countToHire=Utilities.clamp(officerCount+countToHire, 0, data.employeeMaxCount[0])-officerCount;
		Police p;
		for(int i=0; i<countToHire; i++){
			// Cash is checked before each hire, so a paid run that runs out of money returns how
			// many officers were hired so far.
			if(payRequired && data.employeeHiringCost[0]>player.getCash()){
				return i;
			}
			p=(Police) layer.addPerson(crossCol, crossRow, PeopleDictionary.POLICE);
			p.setStation(this);
			officerCount++;
			if(payRequired){
				GameScene scene=(GameScene) layer.scene;
				//charge money here like a boss
				scene.increasePlayerCash(player, -data.employeeHiringCost[0]);
				//update goals
				scene.changeGoalValueBy(Goal.GOAL_EMPLOYEES, EmployeeDictionary.EMPLOYEE_POLICE, 1, this.player);
				scene.updateCashLabel();
				p.startPatrol();
			}
		}
		return countToHire;
	}
	
	public void showHiringDialog() {
		String msg=String.format(TextFactory.getString(R.string.conf_police_station), officerCount, data.employeeMaxCount[0]-officerCount)+" "+Utilities.formatDollarValue(data.employeeHiringCost[0]);
		String[] btns;
		if(officerCount<data.employeeMaxCount[0]){
			btns=new String[]{TextFactory.getString(R.string.choice_hire), TextFactory.getString(R.string.choice_Cancel)};
		}else{
			btns=new String[]{TextFactory.getString(R.string.choice_OK)};
		}
		int btnId=0;
		if(officerCount<data.employeeMaxCount[btnId]){
			btnId=1;
		}
		int labelTextSize=(int) (16*ScreenManager.scaleFactor);
		SimpleDialog d=new SimpleDialog(0, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, labelTextSize);
		d.addHeader(data.name, 0xff000000, GameActivity.dialogHeaderNSD);
		d.addButtons(R.drawable.dialog_btn, btns, 0xff000000, btnId);
		d.addMessage(msg, 0xffffffff, true);
		if(officerCount<data.employeeMaxCount[0]){
			// The hire button is shown but disabled when the owner cannot pay for one officer.
			d.getButton(0).setEnabled(player.getCash()>=data.employeeHiringCost[0]);
		}
		
		GameScene scene=(GameScene) layer.scene;
		ControlLayer ctr=scene.getControlLayer();

		d.setPosition(ctr.getWidth()/2.0F, ctr.getHeight()/2.0F);
		scene.addModalInputReceiver(d, ctr, 10);
	}

	@Override
	public void onDialogResult(int dialogId, int btnId) {
		layer.scene.removeModalInputReceiver();
		switch(btnId){
		case 0:	//hire
			// When the station is full the only button is OK, which also reports id 0, so this
			// check keeps it from hiring.
			if(officerCount<data.employeeMaxCount[0]){
				hireOfficers(1, true);
			}
			break;
		case 1:	//cancel
			break;
		}
	}
}
