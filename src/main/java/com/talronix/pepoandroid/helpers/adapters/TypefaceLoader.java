/*
 * Loads typefaces from the app's assets by path and keeps each one in a static cache shared by all
 * callers.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceLoader
{
	private static Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(final Context context, final String typeFaceName)
	{
		Typeface typeFace = typefaceCache.get(typeFaceName);
		if (typeFace == null)
		{
			/*
	        Typeface data was not cached yet, cache it now
	        */
			try
			{
				typeFace = Typeface.createFromAsset(context.getAssets(), typeFaceName);
			} catch (Exception ex)
			{
				// A failed load returns null and is not cached, so the next call tries the asset
				// again.
				return typeFace;
			}
			typefaceCache.put(typeFaceName, typeFace);
		}

		return typeFace;
	}
}
