/*
 * Opens the billing screen through GameActivity.manageSubs, directly on the click's thread with no
 * background step.
 */
package com.valritor.sp2;

import android.view.View;

class ManageSubsClickListener implements View.OnClickListener {
	final GameActivity activity;
	@Override
	public void onClick(View arg0) {
		activity.manageSubs();
	}
	
	ManageSubsClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
}
