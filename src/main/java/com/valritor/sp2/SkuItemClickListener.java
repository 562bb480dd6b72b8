/*
 * Marks the tapped row as selected and stores its item as the activity's selected SKU. The cast
 * requires every item in the list's adapter to be a SkuDetail.
 */
package com.valritor.sp2;

import android.view.View;
import android.widget.AdapterView;

import com.buongiorno.wrapper.billing.SkuDetail;

class SkuItemClickListener implements AdapterView.OnItemClickListener {
	final GameActivity activity;
	
	SkuItemClickListener(GameActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		view.setSelected(true);
		activity.setSelectedSkuDetail((SkuDetail)parent.getItemAtPosition(position));
	}
}
