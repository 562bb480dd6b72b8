/*
 * Shows a full-screen menu background with a modal dialog offering a download button and an exit
 * button; either choice closes the app, the download one after opening the market. Touches are
 * swallowed and the back key also exits, so the scene offers no other way out.
 */
package com.valritor.sp2;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valritor.nuts.Scene;
import com.valritor.nuts.ScreenManager;
import com.valritor.nuts.Sprite;
import com.valritor.nuts.Utilities;
import com.valritor.nuts.dialogs.Dialog;
import com.valritor.nuts.dialogs.SimpleDialog;

public class PromoScene extends Scene implements Dialog.DialogCallback{
	public PromoScene(){
		Sprite bg=new Sprite(Utilities.scaleToFullScreen(R.drawable.main_menu_bg));
		bg.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight/2);
		addChild(bg);
		
		Resources res=GameActivity.sharedInstance.getResources();
		String[] btnLabels=new String[]{
				res.getString(R.string.demo_download),
				res.getString(R.string.demo_exit)
		};
		String msg=res.getString(R.string.demo_text);
		int labelTextSize=(int) (22*ScreenManager.scaleFactor);
		SimpleDialog d=new SimpleDialog(0, this, GameActivity.dialogBgNSD, GameActivity.cartoonFont, labelTextSize);
		d.addHeader(res.getString(R.string.demo_header), 0xff000000, GameActivity.dialogHeaderNSD);
		d.addButtons(R.drawable.dialog_btn, btnLabels, 0xff000000, 1);
		d.addMessage(msg, 0xffffffff, true);

		d.setPosition(ScreenManager.screenWidth/2, ScreenManager.screenHeight/2);
		
		// Made the scene's modal input receiver; onDialogResult removes it before acting on the
		// choice.
		addModalInputReceiver(d, 10);
	}
	
	@Override
	public void onDialogResult(int dialogId, int btnId){
		removeModalInputReceiver();
		
		switch(btnId){
		case 0:	//purchase
			GameActivity.goToMarket();
			GameActivity.sharedInstance.onExit();
			break;
		case 1:	//cancel
			GameActivity.sharedInstance.onExit();
			break;
		}
	}
	
	@Override public boolean onTouchEvent(MotionEvent event){
		if(super.onTouchEvent(event)){return true;}
		
		// Returns true even when no child handled the touch, so nothing beneath the dialog
		// receives it.
		return true;
	}
	
	@Override public boolean onKeyDown(int code, KeyEvent event){
		if(super.onKeyDown(code, event)){return true;}
		// Back exits directly, without going through the dialog.
		if(code==KeyEvent.KEYCODE_BACK){
			GameActivity.sharedInstance.onExit();
			return true;
		}
		// Keys other than back are left unhandled.
		return false;
	}
}
