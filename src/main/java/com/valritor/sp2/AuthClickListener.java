/*
 * Runs dvwaa_2.doAuthActions with the owning activity on a background thread, so the click returns
 * at once; any exception from that call is caught and ignored.
 */
package com.valritor.sp2;

import android.os.AsyncTask;
import android.view.View;

import com.buongiorno.wrapper.billing.dvwaa_2;

class AuthClickListener implements View.OnClickListener{
final GameActivity activity;
	
	AuthClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {

		
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				try {
					dvwaa_2.doAuthActions(activity.getCurrentActivity());
				} catch (Exception e) 	{
				}
			}
		});		
		
	}

}
