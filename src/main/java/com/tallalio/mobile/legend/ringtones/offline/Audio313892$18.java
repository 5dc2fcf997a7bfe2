package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313892$18 implements
		Runnable {
	final Audio313892 audio;
	final AudioItem item;

	Audio313892$18(
			final Audio313892 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(
				3);
		Audio313892.access$5100(
				this.audio);
		Audio313892.access$5300(
				this.audio);
		// Every field is set before showDialog so the dialog shows this item only.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio313892.access$4900(
				this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(
				2);
	}
}
