/*
 * Holds the app-wide locale and the String.format patterns for dollar amounts. setLocale changes
 * them only for French locales, moving the dollar sign after the number; any other language leaves
 * the current values in place.
 */
package com.valritor.nuts;

import java.util.Locale;

public class L10nHelper {
	public static Locale APP_LOCALE = Locale.US;
	
	public static String DOLLAR_FORMAT = "$%,d";		// comma as a thousands-separator
	public static String DOLLAR_FORMAT_COMPACT = "$%d"; // no thousands-separator
	
	public static void setLocale(Locale locale) {
		if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			L10nHelper.APP_LOCALE = locale;
			L10nHelper.DOLLAR_FORMAT = "%,d$";
			L10nHelper.DOLLAR_FORMAT_COMPACT = "%d$";
		}
	}
}
