/*
 * On click, runs GameActivity.retriveSkuDetails on a background thread. That method fetches SKU
 * details there and posts a SkuListRefresher to the UI thread to fill the given list view.
 */
package com.valritor.sp2;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

class RetrieveSkuDetailsClickListener implements View.OnClickListener {
	
	final GameActivity activity;
	final ListView listView;
	
	RetrieveSkuDetailsClickListener(GameActivity activity, ListView listView)
	{
		this.activity = activity;
		this.listView = listView;
	}
	
	@Override
	public void onClick(View view) {
		AsyncTask.execute(new Runnable() {
			
			@Override
			public void run() {
				activity.retriveSkuDetails("YOUR_APP_ID", listView);
				
			}
		});		
	} 
	
}
