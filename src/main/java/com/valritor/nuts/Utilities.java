/*
 * Static helpers for an Android app: plane geometry, clamping and rounding, shallow Vector copies,
 * string cleanup, time and money formatting, text wrapping by measured width, and bitmap loading
 * and resizing. Every resource-loading method decodes through NoDensityLoader with
 * MainActivity.context's resources, so that context must be set before any of them runs. Several
 * of these methods also read ScreenManager's scale factor or screen size. The resource scalers
 * share one pattern: decode, work out a scale, and resize only when the scale differs from 1,
 * rounding each side with round.
 */
package com.valritor.nuts;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

public class Utilities
{
	/**
	 * One generator shared by every caller, created when the class loads.
	 */
	public static Random random = new Random();

	public static float distanceBetween(float x1, float y1, float x2, float y2)
	{
		float x = x1 - x2;
		float y = y1 - y2;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Shallow copy: the new Vector holds the same element references, so a change inside an
	 * element shows through both, but adding or removing elements does not.
	 */
	public static Vector copy(Vector original)
	{
		Vector v = new Vector();
		for (int i=0;i<original.size();i++)
		{
			v.addElement(original.elementAt(i));
		}
		return v;
	}

	/**
	 * Concatenates v1 then v2 into a new Vector, keeping order and duplicates; the elements are
	 * shared, not cloned.
	 */
	public static Vector merge(Vector v1, Vector v2)
	{
		Vector v = new Vector();
		int i=0;
		for (i=0;i<v1.size();i++)
		{
			v.addElement(v1.elementAt(i));
		}
		for (i=0;i<v2.size();i++)
		{
			v.addElement(v2.elementAt(i));
		}
		return v;
	}

	/**
	 * Sorts the character codes of both strings and compares them position by position, so case,
	 * spaces and punctuation all count: "listen" and "silent" match, "Listen" and "silent" do not.
	 * Two empty strings give true.
	 */
	public static boolean isAnagram(String a, String b)
	{
		int l = a.length();
		if (l != b.length())
		{
			return false;
		}

		int[] x = new int[l];
		int[] y = new int[l];

		int i=0;
		for (i = 0; i < l; i++)
		{
			x[i] = a.charAt(i);
			y[i] = b.charAt(i);
		}

		Arrays.sort(x, 0, l);
		Arrays.sort(y, 0, l);

		for (i = 0; i < l; i++)
		{
			if (x[i] != y[i])
			{
				return false;
			}
		}

		return true;
	}

	public static String replacePattern(String source, String pattern, String replacement)
	{
		// An empty pattern would be found at the same index forever, so the loop below could never
		// advance.
		if (pattern.length() == 0)
		{
			return source;
		}

		StringBuffer sb = new StringBuffer();

		int lastindex = 0;
		int currindex = 0;

		lastindex = 0;
		// Matches are taken left to right without overlap, because the search resumes just past
		// each match; "aaa" with pattern "aa" and replacement "b" gives "ba".
		while ((currindex = source.indexOf(pattern, lastindex)) >= 0)
		{
			sb.append(source.substring(lastindex, currindex));
			sb.append(replacement);
			lastindex = currindex + pattern.length();
		}
		sb.append(source.substring(lastindex));

		return sb.toString();
	}

	public static String onlyDigits(String s)
	{
		StringBuffer digits = new StringBuffer();
		int l = s.length();
		for (int i=0;i<l;i++)
		{
			char c = s.charAt(i);
			// isDigit also accepts digits from non-Latin scripts, not only 0 to 9.
			if (Character.isDigit(c))
			{
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/**
	 * getConfig can return null for some bitmap formats, so ARGB_8888 is the fallback. The copy is
	 * mutable so it can be drawn on, as mergeBitmaps does.
	 */
	public static Bitmap copyBitmap(Bitmap source)
	{
		Bitmap.Config c = source.getConfig();
		if (c == null)
		{
			c = Bitmap.Config.ARGB_8888;
		}
		return source.copy(c, true);
	}

	public static Bitmap getScaledBitmap(int resource)
	{
		return getScaledBitmap(resource, ScreenManager.scaleFactor, ScreenManager.scaleFactor);
	}

	public static Bitmap getScaledBitmap(int resource, float scale)
	{
		return getScaledBitmap(resource, scale, scale);
	}

	public static Bitmap getScaledBitmap(int resource, float scaleX, float scaleY)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		// At scale 1 the decoded bitmap is returned as is, with no resampled copy.
		if ((scaleX != 1.0f) || (scaleY != 1.0f))
		{
			b = getScaledBitmap(b, round(b.getWidth() * scaleX), round(b.getHeight() * scaleY));
		}
		return b;
	}

	public static Bitmap getScaledBitmap(int resource, int newWidth, int newHeight)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		return getScaledBitmap(b, newWidth, newHeight);
	}

	public static Bitmap scaleToFullScreen(int resource)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		float scale = 1.0f;
		// Taking the larger ratio makes the image cover the whole screen, overflowing on one axis:
		// an 800x600 image on a 1280x720 screen gives ratios 1.6 and 1.2, so it scales by 1.6 to
		// 1280x960.
		float scaleW = ScreenManager.screenWidth / (float)b.getWidth();
		float scaleH = ScreenManager.screenHeight / (float)b.getHeight();
		scale = Math.max(scaleW, scaleH);
		if (scale != 1.0f)
		{
			b = Bitmap.createScaledBitmap(b, round(b.getWidth() * scale), round(b.getHeight() * scale), true);
		}

		return b;
	}

	public static Bitmap scaleToFillWidth(int resource, int desiredWidth)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		// Height follows the same ratio, keeping the aspect: 200x100 with desiredWidth 300 scales
		// by 1.5 to 300x150.
		float scale = desiredWidth / (float)b.getWidth();
		if (scale != 1.0f)
		{
			b = Bitmap.createScaledBitmap(b, round(b.getWidth() * scale), round(b.getHeight() * scale), true);
		}

		return b;
	}

	public static Bitmap scaleToFillHeight(int resource, int desiredHeight)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		float scale = desiredHeight / (float)b.getHeight();
		if (scale != 1.0f)
		{
			b = Bitmap.createScaledBitmap(b, round(b.getWidth() * scale), round(b.getHeight() * scale), true);
		}

		return b;
	}

	/**
	 * Returns source itself when the size already matches, so callers must not assume they get a
	 * distinct bitmap.
	 */
	public static Bitmap getScaledBitmap(Bitmap source, int newWidth, int newHeight)
	{
		int oldWidth = source.getWidth();
		int oldHeight = source.getHeight();
		if ((newWidth != oldWidth) || (newHeight != oldHeight))
		{
			source = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
		}

		return source;
	}

	public static Bitmap getScaledBitmapNotExceedingBounds(int resource, float scale, float boundsWidth, float boundsHeight)
	{
		Resources r = MainActivity.context.getResources();
		Bitmap b = NoDensityLoader.decodeFromResource(r, resource);
		float scaleW = boundsWidth / (float)b.getWidth();
		float scaleH = boundsHeight / (float)b.getHeight();
		// The requested scale is lowered only as far as needed to fit both bounds, and never
		// raised to fill them. A 100x50 image at scale 2 in 150x200 bounds gets ratios 1.5 and 4,
		// so it scales by 1.5 to 150x75.
		scale = Math.min(Math.min(scale, scaleW), scaleH);
		if (scale != 1.0f)
		{
			b = getScaledBitmap(b, round(b.getWidth() * scale), round(b.getHeight() * scale));
		}

		return b;
	}

	/**
	 * The result has the background's size; topBitmap is drawn at the top-left corner, and
	 * whatever lies beyond the background's edges is clipped.
	 */
	public static Bitmap mergeBitmaps(Bitmap topBitmap, Bitmap background)
	{
		Bitmap result = copyBitmap(background);
		Canvas c = new Canvas(result);
		c.drawBitmap(topBitmap, 0, 0, null);
		return result;
	}

	public static Bitmap toGrayScale(Bitmap original)
	{
		Bitmap grayBW = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
        Canvas c = new Canvas(grayBW);
        Paint p = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 makes the filter map each pixel's color to a gray level while leaving alpha
        // unchanged.
        cm.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        p.setColorFilter(cf);
        c.drawBitmap(original, 0, 0, p);
        return grayBW;
	}

	/**
	 * Corners are copied at their original size, the top and bottom edges stretch only
	 * horizontally, the left and right edges only vertically, and the middle both ways. For a
	 * 30x30 source with 10x10 corners and a 100x40 target, the top edge's source span 9 to 20 is
	 * drawn across 9 to 90.
	 */
	public static Bitmap scale9Slice(Bitmap source, int newWidth, int newHeight, int cornerWidth, int cornerHeight)
	{
		// A target smaller than two corners is enlarged so that the corners cannot overlap and the
		// edge rects cannot invert.
		if (newWidth < cornerWidth*2) { newWidth = cornerWidth*2; }
		if (newHeight < cornerHeight*2) { newHeight = cornerHeight*2; }

		Bitmap.Config c = source.getConfig();
		if (c == null)
		{
			c = Bitmap.Config.ARGB_8888;
		}

		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, c);

		Canvas canvas = new Canvas(scaledBitmap);

		Rect src = new Rect();
		Rect dst = new Rect();

		//Top Left.
		src.set(0, 0, cornerWidth, cornerHeight);
		// Rect right and bottom are exclusive, so corners are cornerWidth x cornerHeight and the
		// right and bottom pieces end exactly at the bitmap edge. The edge and middle rects start
		// at cornerWidth-1 and cornerHeight-1, overlapping the top-left pieces by one pixel.
		dst.set(0, 0, cornerWidth, cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Top Right.
		src.offsetTo(source.getWidth()-cornerWidth, 0);
		// offsetTo moves a rect but keeps its size, so the same cornerWidth x cornerHeight rects
		// serve all four corners.
		dst.offsetTo(newWidth-cornerWidth, 0);
		canvas.drawBitmap(source, src, dst, null);

		//Bottom Left.
		src.offsetTo(0, source.getHeight()-cornerHeight);
		dst.offsetTo(0, newHeight-cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Bottom Right.
		src.offsetTo(source.getWidth()-cornerWidth, source.getHeight()-cornerHeight);
		dst.offsetTo(newWidth-cornerWidth, newHeight-cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Top.
		src.set(cornerWidth-1, 0, source.getWidth()-cornerWidth, cornerHeight);
		dst.set(cornerWidth-1, 0, newWidth-cornerWidth, cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Bottom.
		src.offsetTo(cornerWidth-1, source.getHeight()-cornerHeight);
		dst.offsetTo(cornerWidth-1, newHeight-cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Left.
		src.set(0, cornerHeight-1, cornerWidth, source.getHeight()-cornerHeight);
		dst.set(0, cornerHeight-1, cornerWidth, newHeight-cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		//Right.
		src.offsetTo(source.getWidth()-cornerWidth, cornerHeight-1);
		dst.offsetTo(newWidth-cornerWidth, cornerHeight-1);
		canvas.drawBitmap(source, src, dst, null);

		//Middle.
		src.set(cornerWidth-1, cornerHeight-1, source.getWidth()-cornerWidth, source.getHeight()-cornerHeight);
		dst.set(cornerWidth-1, cornerHeight-1, newWidth-cornerWidth, newHeight-cornerHeight);
		canvas.drawBitmap(source, src, dst, null);

		return scaledBitmap;
	}

	/**
	 * Returns one entry per display line, and a blank input line becomes an empty entry. A line
	 * broken at a space keeps that space at its end.
	 */
	static Vector<String> wrapText(String text, Typeface typeface, float textSize, float maxWidth)
	{
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);

		String[] untrimmedParagraphs = text.split("\n");
		Vector<String> uncleanedLines = new Vector<String>();

		//execute in a loop to handle \n characters properly
		for (int i=0; i<untrimmedParagraphs.length; i++)
		{
			// Trimming first means a line of only spaces counts as blank.
			untrimmedParagraphs[i] = untrimmedParagraphs[i].trim();
			//blank line
			if (untrimmedParagraphs[i].length()==0)
			{
				uncleanedLines.add("");
			}
			while (untrimmedParagraphs[i].length() > 0)
			{
				//how many characters are needed to achieve the width?
				int numCharsRequired = paint.breakText(untrimmedParagraphs[i], true, maxWidth, null);
				//we have more string than space on the line
				if (numCharsRequired < untrimmedParagraphs[i].length())
				{
					//work backwards to find a break point
					int breakAt = numCharsRequired - 1;
					//look for a break point
					while (breakAt >= 0 && untrimmedParagraphs[i].charAt(breakAt) != ' ')
					{
						breakAt--;
					}
					//we didn't find a break point so just chop off the end
					if (breakAt < 0)
					{
						// With no space in the part that fits, a single long word is cut at the
						// width limit.
						breakAt = numCharsRequired;
					}
					else
					{
						// The break falls just after the space. If 8 characters of "hello world"
						// fit, breakAt walks back from 7 to the space at 5 and becomes 6, giving
						// the line "hello " and the remainder "world".
						breakAt++;
					}
					uncleanedLines.add(untrimmedParagraphs[i].substring(0,breakAt));
					//adjust the string we are reading from
					untrimmedParagraphs[i] = untrimmedParagraphs[i].substring(breakAt);
					untrimmedParagraphs[i] = untrimmedParagraphs[i].trim();
				}
				else
				{
					uncleanedLines.add(untrimmedParagraphs[i]);
					//we have room here to spare, so lets bail
					untrimmedParagraphs[i] = "";
				}
			}
		}
		return uncleanedLines;
	}

	/**
	 * Converts milliseconds to minutes and zero-padded seconds, dropping any fraction of a second:
	 * 125500 gives 2:05. Minutes are not capped at 59, so 3600000 gives 60:00.
	 */
	public static String formatTime(int ms)
	{
		int mins = ms / 60000;
		ms -= mins * 60000;
		int secs = ms / 1000;
		return new StringBuilder().append(mins).append(":").append((secs < 10) ? "0" : "").append(secs).toString();
	}

	public static String formatDollarValue(int val)
	{
		return formatDollarValue(val, false);
	}

	/**
	 * The sign is placed before L10nHelper.DOLLAR_FORMAT, and the result is used as the format
	 * pattern for the absolute value under the app locale. A plus appears only for a positive
	 * value with showTag, a minus for every negative value, and zero gets neither.
	 */
	public static String formatDollarValue(int val, boolean showTag)
	{
		StringBuilder sb = new StringBuilder();
		if ((val > 0) && showTag)
		{
			sb.append('+');
		}
		if (val < 0)
		{
			sb.append('-');
		}
		sb.append(L10nHelper.DOLLAR_FORMAT);
		return String.format(L10nHelper.APP_LOCALE, sb.toString(), Math.abs(val));
	}

	/**
	 * The min test runs first, so if min exceeds max, any value below min returns min.
	 */
	public static int clamp(int val, int min, int max)
	{
		if (val < min)
		{
			return min;
		}

		if (val > max)
		{
			return max;
		}

		return val;
	}

	public static float clampf(float val, float min, float max)
	{
		if (val < min)
		{
			return min;
		}

		if (val > max)
		{
			return max;
		}

		return val;
	}

	/**
	 * distanceBetween squared, without the square root; enough for comparing distances.
	 */
	public static float distanceSquare(float x1, float y1, float x2, float y2)
	{
		x1 -= x2;
		y1 -= y2;
		return x1 * x1 + y1 * y1;
	}

	/**
	 * max is inclusive: with min 0 and max 5, index 4 goes to 5 and index 5 wraps to 0. Only a
	 * step past max wraps, so an index below min simply increments.
	 */
	public static int incWithWrap(int ndx, int min, int max)
	{
		ndx++;
		if (ndx > max)
		{
			return min;
		}
		return ndx;
	}

	/**
	 * Packs the components into 0xRRGGBB with the alpha bits left 0. The values are not masked, so
	 * each must be 0 to 255; rgb(255, 128, 0) is 0xFF8000.
	 */
	public static int rgb(int r, int g, int b)
	{
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Adds 0.5 and truncates toward zero, so for non-negative input 2.5 gives 3 and 2.49 gives 2.
	 */
	public static int round(float v)
	{
		return (int)(v + 0.5f);
	}
}
