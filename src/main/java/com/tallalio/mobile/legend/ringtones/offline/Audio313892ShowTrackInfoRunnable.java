/*
 * Opens dialog 2 for one item with just its title and description, after dropping dialog 3 and the
 * earlier track fields.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313892ShowTrackInfoRunnable implements
		Runnable {
	final Audio313892 audio;
	final AudioItem item;

	Audio313892ShowTrackInfoRunnable(
			final Audio313892 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(
				3);
		// Cleared before the assignments below, so these values are the last ones written.
		this.audio.clearTrackInfo();
		// Every field is set before showDialog so the dialog shows this item only.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(
				2);
	}
}
