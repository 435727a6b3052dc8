/*
 * Static helpers that find a theme style, wrap a context in it, and read colours from the wrapped
 * context. getInactiveColor works from the result of getActiveColor.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, taken from the toolbar theme (R.attr.toolbar_theme).
 */
public class ThemeUtils {

	/**
	 * Returns the style resource a theme attribute points to, or 0 if the theme lacks it.
	 */
	public static int getThemeResId(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, a chain of references is followed to its final resource id.
		if (ctx.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context obtainTheme(Context ctx, int styleRes) {
		return new ContextThemeWrapper(ctx, styleRes);
	}

	/**
	 * The foreground (primary text) colour of the themed context.
	 */
	public static int getActiveColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * The active colour at 40% of its alpha, for shuffle and repeat when off.
	 */
	public static int getInactiveColor(Context themed, int active) {
		// Integer arithmetic: an opaque colour's alpha of 255 becomes 255 * 2 / 5 = 102, and an
		// alpha of 0 stays 0.
		return ColorUtils.setAlphaComponent(active, Color.alpha(active) * 2 / 5);
	}

	/**
	 * Resolves a colour attribute (a colour or a colour state list) to ARGB; 0 if absent.
	 */
	public static int resolveColor(Context ctx, int attr) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
		// A colour state list yields its default colour. The TypedArray must be recycled after
		// reading, so the value is copied into color first.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
