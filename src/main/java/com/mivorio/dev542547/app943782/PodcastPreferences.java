/*
 * Reads the podcast player type from the default shared preferences. The stored string must match
 * an enum name exactly. A missing or unknown value falls back to STREAM instead of throwing, as
 * valueOf would.
 */
package com.mivorio.dev542547.app943782;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the default shared preferences.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "podcast_player_type";

	private PodcastPreferences() {
	}

	/** The stored player type by name; STREAM when nothing or an unknown name is stored. */
	public static PlayerType getPlayerType(Context ctx) {
		String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_PLAYER_TYPE, null);
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
