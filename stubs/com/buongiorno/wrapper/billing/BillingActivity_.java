// Stand-in for the billing/subscription wrapper's billing screen, which no registry serves.
// A billing service is not rebuilt: this screen sells nothing and closes at once, unpaid.
package com.buongiorno.wrapper.billing;

import android.app.Activity;
import android.os.Bundle;

public class BillingActivity_ extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
