/*
 * Decodes resource bitmaps at their stored pixel size. A static initializer picks one loader from
 * the API level: below 4, a plain decodeResource; otherwise decoding with inScaled off, then
 * clearing the bitmap's density so drawing does not rescale it either. decodeFromResource
 * delegates to that single instance.
 */
package com.valritor.nuts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public abstract class NoDensityLoader {

	abstract Bitmap decode(Resources resources, int id);
	
	public final static NoDensityLoader instance;
	static {
		int apiLevel = Integer.parseInt(Build.VERSION.SDK);
		instance = apiLevel < 4 ? new OldSchoolLoader() : new NewSchoolLoader();
	}
	
	public static Bitmap decodeFromResource(Resources resources, int id) {
		return instance.decode(resources, id);
	}
	
	private static class OldSchoolLoader extends NoDensityLoader {
		@Override
		Bitmap decode(Resources resources, int id) {
			return BitmapFactory.decodeResource(resources, id, null);
		}
	}
	
	private static class NewSchoolLoader extends NoDensityLoader {
		@Override
		Bitmap decode(Resources resources, int id) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);
			bitmap.setDensity(0);
			return bitmap;
		}
	}
}
