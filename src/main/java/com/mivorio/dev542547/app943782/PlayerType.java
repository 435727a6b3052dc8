/*
 * It has one constant, so PodcastPreferences can only return STREAM.
 */
package com.mivorio.dev542547.app943782;

/**
 * The playback preference of the podcast settings. STREAM is first, so its ordinal 0 is the
 * PLAYER_TYPE extra the screens send.
 */
public enum PlayerType {
	STREAM
}
