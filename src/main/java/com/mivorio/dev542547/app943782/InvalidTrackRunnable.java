/*
 * Runs on behalf of Audio504012 to show its track-info view for one item. It removes dialog 3,
 * clears and prepares the owner's track-info state, and fills only the title and description from
 * the item. It then refreshes the view, marks the info as shown and shows dialog 2.
 */
package com.mivorio.dev542547.app943782;

final class InvalidTrackRunnable implements Runnable {
final Audio504012 owner;
    final AudioItem item;

    InvalidTrackRunnable(Audio504012 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		// Here prepareTrackInfoDialog runs before the fields are set, unlike the metadata callback. Every
		// field except title and description is cleared.
		owner.removeDialog(3);
		Audio504012.resetTrackInfo(owner);
		Audio504012.prepareTrackInfoDialog(owner);

		// Title and description come from the item, so a null in either is shown as such.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504012.refreshTrackInfoView(owner);
		// The flag is set before showDialog, so code run while the dialog is shown sees it set.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
