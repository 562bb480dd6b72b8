/*
 * Starts ACRA crash reporting, configured by the class annotation, when Android creates the
 * application object.
 */
package com.valritor.sp2;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        // Runs before super.onCreate so reporting is already active.
        ACRA.init(this);
        super.onCreate();
    }
}
