/*
 * Fills Audio313892's track fields from the tags read for one item and opens dialog 2, closing
 * dialog 3 first.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313892TrackInfoLoadedCallback implements
		TrackInfoCallback {
	final Audio313892 audio;
	final AudioItem item;

	Audio313892TrackInfoLoadedCallback(
			final Audio313892 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo info) {
		this.audio.removeDialog(
				3);
		this.audio.clearTrackInfo();
		// The tag's title wins; without one the item's own title is shown.
		this.audio.trackInfoTitle = (info != null) && (info.title != null) ?
				info.title : this.item.title;
		// Without info, the fields are blanked so values from a previously shown item do not carry
		// over.
		if (info != null) {
			// Tag values are copied as they are, so a null artist from a found tag stays null.
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// All track info fields are assigned before showDialog so the dialog reads this item's
		// values.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(
				2);
	}
}
