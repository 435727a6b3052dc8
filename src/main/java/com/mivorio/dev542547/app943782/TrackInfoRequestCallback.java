/*
 * Fills the owning screen's track-info fields from an item and its file tags once they arrive,
 * then shows that screen's dialog 2.
 */
package com.mivorio.dev542547.app943782;

final class TrackInfoRequestCallback implements MetadataCallback {
final Audio504012 owner;
    final AudioItem item;

    TrackInfoRequestCallback(Audio504012 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The old dialog is removed before the fields are refilled and dialog 2 is shown.
		owner.removeDialog(3);
		Audio504012.resetTrackInfo(owner);

		// The title always comes from the item, never from the tags.
		owner.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings, so values from an
		// earlier track never show.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, so no stream status from an earlier item shows for this one.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504012.refreshTrackInfoView(owner);

		// Set before the dialog is shown, to mark that the info dialog is up.
		owner.showingTrackInfo = true;
		Audio504012.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
