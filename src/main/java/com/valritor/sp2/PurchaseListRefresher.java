/*
 * A Runnable posted to the UI thread by retrievePurchases; it shows the fetched purchases by
 * passing them to GameActivity.refreshList, which replaces the adapter.
 */
package com.valritor.sp2;

import android.widget.ListView;

import java.util.ArrayList;

class PurchaseListRefresher implements Runnable {
	final GameActivity activity;
	final ListView listView;
	final ArrayList list;
	
	PurchaseListRefresher(GameActivity activity, ListView listView,	ArrayList list) {
		this.activity = activity;
		this.listView = listView;
		this.list = list;
	}
	
	@Override
	public void run() {
		activity.refreshList(listView, list);			
	}
}
