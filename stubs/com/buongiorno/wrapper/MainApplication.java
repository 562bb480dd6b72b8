// Stand-in for the billing/subscription wrapper's application holder, which no registry serves.
// Holds the application context, set when SuperStartActivity is created.
package com.buongiorno.wrapper;

import android.content.Context;

public class MainApplication {

	public static Context context;
}
