package com.mivorio.dev542547.app943782;

/**
 * A callback that fills in the track info from the received metadata and
 * shows the track info dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio504002 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio504002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.mivorio.dev542547.app943782.MetadataCallback#onTrackInfo
	 * (com.mivorio.dev542547.app943782.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		owner.removeDialog(3);
		Audio504002.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank instead
		// of reporting an error.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504002.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		// Fields are filled and the view refreshed before the dialog is prepared and shown.
		Audio504002.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
