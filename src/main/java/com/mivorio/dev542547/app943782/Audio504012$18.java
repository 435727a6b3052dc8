package com.mivorio.dev542547.app943782;

final class Audio504012$18 implements Runnable {
final Audio504012 owner;
    final AudioItem item;

    Audio504012$18(Audio504012 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
		// Here access$4700 runs before the fields are set, unlike the metadata callback. Every
		// field except title and description is cleared.
		owner.removeDialog(3);
		Audio504012.access$4500(owner);
		Audio504012.access$4700(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio504012.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
