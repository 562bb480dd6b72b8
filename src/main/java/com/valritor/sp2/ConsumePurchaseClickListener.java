/*
 * Consumes the purchase for the SKU the user last selected. The click does nothing until a SKU is
 * chosen. Then it passes that SKU's title and product id to GameActivity.consumePurchase on a
 * background thread, which refreshes the given list afterwards.
 */
package com.valritor.sp2;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

class ConsumePurchaseClickListener implements View.OnClickListener{
	final GameActivity activity;
	final ListView listView;

	@Override
	public void onClick(View arg0){
		
		if(activity.getSelectedSkuDetail() != null)
		{
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					activity.consumePurchase("YOUR_APP_ID", 
							activity.getSelectedSkuDetail().title, 
							activity.getSelectedSkuDetail().productId, 
							listView);
				}
			});	
		}
	}
	
	ConsumePurchaseClickListener(GameActivity activity, ListView listView)
	{
		this.activity = activity;
		this.listView = listView;
	}
}
