/*
 * Picks a bundled font asset path for a card style and builds a Typeface from the app assets.
 */
package com.callelio.nativstore.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.callelio.nativstore.model.AppInfo;

public final class FontLoader {
	public static Typeface loadTypeface(Context context, String path) {
		return Typeface.createFromAsset(context.getAssets(), path);
	}

	public static String fontPath(AppInfo.CardStyle style) {
		// Light is also the result for any style not matched below; a null style throws in the
		// switch.
		String path = "fonts/fa-light-300.ttf";

		switch (style) {
			case TYPE_LIGHT:
				path = "fonts/fa-light-300.ttf";
				break;
			case TYPE_REGULAR:
				path = "fonts/fa-regular-400.ttf";
				break;
			case TYPE_SOLID:
				path = "fonts/fa-solid-900.ttf";
				break;
			case TYPE_BRANDS:
				path = "fonts/fa-brands-400.ttf";
				break;
		}
		return path;
	}
}
