/*
 * Stand-in for the ad network. The app's banner calls come here; there is no ad SDK, so no ad is
 * ever loaded or shown.
 */
package com.mivorio.dev542547.app943782;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the banner layout is left empty and hidden.
 */
public class AdManager {

	/** Hides the ad layout, which may be null. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/** The user came back to the screen; nothing to refresh. */
	public static void refresh() {
	}
}
