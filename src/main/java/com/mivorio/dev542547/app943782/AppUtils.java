/*
 * Gives the app-name string resource as a token and turns any such token back into text with the
 * context's getString.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;

/**
 * The app's title, used in share text when nothing else is known. The token is its string
 * resource.
 */
public class AppUtils {

	public static int getTitleRes(Context ctx) {
		return R.string.app_name;
	}

	public static String getTitle(Context ctx, int token) {
		return ctx.getString(token);
	}
}
