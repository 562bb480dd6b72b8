// Stand-in for the billing/subscription wrapper's utilities, which no registry serves.
// exit ends the app's process.
package com.buongiorno.wrapper.util;

import android.os.Process;

public class Utils {

	public static void exit(int status) {
		Process.killProcess(Process.myPid());
	}
}
