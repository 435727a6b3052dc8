package com.mivorio.dev542547.app943782;

/**
 * A Runnable that shows the track info dialog with only the item's own
 * title and description.
 */
final class TrackInfoDisplayRunnable implements Runnable {

	final Audio504002 owner;
	final AudioItem item;

	TrackInfoDisplayRunnable(Audio504002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio504002.resetTrackInfo(owner);
		// Here the dialog is prepared before the fields are filled, the reverse of the order in
		// TrackInfoMetadataCallback.
		Audio504002.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// Only the title and description come from the item; every other field is blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504002.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
