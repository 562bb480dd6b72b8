// Stand-in for the billing/subscription wrapper's start activity, which no registry serves.
// It is only the Activity base of the game's MainActivity: it sets no content view of its own
// and records the application context for MainApplication.context.
package com.buongiorno.wrapper;

import android.app.Activity;
import android.os.Bundle;

public class SuperStartActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.context = getApplicationContext();
	}
}
