/*
 * On click, runs GameActivity.retrievePurchases on a background thread, so the billing call does
 * not block the click. That method then posts the list update to the UI thread.
 */
package com.valritor.sp2;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

class RetrievePurchasesClickListener implements View.OnClickListener {
	
	final GameActivity activity;
	final ListView listView;
	
	RetrievePurchasesClickListener(GameActivity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}
	
	@Override
	public void onClick(View view){
		
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				
				activity.retrievePurchases("YOUR_APP_ID", listView);
			}
		});
	}
}
