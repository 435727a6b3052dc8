/*
 * Immutable holder for one parsed status line, with one shared all-zero instance that marks the
 * absence of info.
 */
package com.mivorio.dev542547.app943782;

/**
 * The values of a SHOUTcast v1 status line (/7.html), in the order the server sends them.
 * {@link #empty()} is the shared "no stream info" marker and is compared by identity.
 */
public class StreamInfo {
	/**
	 * Use empty() and compare with ==; a StreamInfo built separately with the same zeros is not
	 * the marker.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the source is connected (online). */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is kept as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	/** The song title now playing; "" when the server sent none. */
	public String getSongTitle() {
		return songTitle;
	}
}
