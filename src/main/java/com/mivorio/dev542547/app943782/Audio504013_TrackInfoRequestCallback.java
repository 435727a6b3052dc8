/*
 * The listener a tag loader reports to for one item: it copies the TrackInfo into the owner's
 * track info fields and switches from dialog 3 to dialog 2.
 */
package com.mivorio.dev542547.app943782;

/** Receives the tags that {@link Audio504013} asks for its track-info dialog. */
final class Audio504013_TrackInfoRequestCallback implements MetadataCallback {
	/** Reference to the containing class. */
	final Audio504013 owner;
	final AudioItem item;

	Audio504013_TrackInfoRequestCallback(Audio504013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audio504013.resetTrackInfo(owner);
		// The title always comes from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year blank instead of showing stale values.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A file track has no stream status, so that section is always blanked here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504013.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled and the view refreshed.
		Audio504013.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}


}
