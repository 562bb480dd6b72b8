/*
 * Starts a purchase for the selected SKU. Nothing happens until a SKU is chosen. Then
 * dvwaa_2.setInfo receives the SKU's product id and type, and BillingActivity_ is started for a
 * result with request code 0.
 */
package com.valritor.sp2;

import android.content.Intent;
import android.view.View;

import com.buongiorno.wrapper.MainApplication;
import com.buongiorno.wrapper.StartActivity;
import com.buongiorno.wrapper.billing.BillingActivity_;
import com.buongiorno.wrapper.billing.dvwaa_2;

class PurchaseClickListener implements View.OnClickListener {
	final GameActivity activity;
	
	@Override
	public void onClick(View view) {

		if(activity.getSelectedSkuDetail() != null)
		{
			// The intent is built from MainApplication.context, but it is still started from the
			// activity through StartActivity.
			Intent intent = new Intent(MainApplication.context, BillingActivity_.class);
			dvwaa_2.setInfo(3, "YOUR_APP_ID", activity.getSelectedSkuDetail().productId, activity.getSelectedSkuDetail().type, "YOUR_DEVELOPER_KEY");
			StartActivity.startActivityForResult(activity, intent, 0);				
		}
	}
	
	PurchaseClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
}
