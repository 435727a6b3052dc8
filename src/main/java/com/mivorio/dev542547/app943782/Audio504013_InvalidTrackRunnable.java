/*
 * Replaces the owner's progress dialog with its track info dialog, which then shows only the
 * item's title and description, by writing the owner's shared fields directly.
 */
package com.mivorio.dev542547.app943782;

/** Shows {@link Audio504013}'s track-info dialog with only the title and description. */
final class Audio504013_InvalidTrackRunnable implements Runnable {
	
	Audio504013_InvalidTrackRunnable(Audio504013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/** Reference to the containing class. */
	final Audio504013 owner;
	final AudioItem item;

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description, with all other fields blank.
		owner.removeDialog(3);
		Audio504013.resetTrackInfo(owner);
		// Here the dialog is prepared before the fields are set.
		Audio504013.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album, year and stream status are set to "", so nothing from an earlier track
		// shows.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504013.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
