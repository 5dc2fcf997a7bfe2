package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313892$16 implements
		TrackLookup.TrackResultCallback {
	final Audio313892 audio;
	final AudioItem item;

	Audio313892$16(
			Audio313892 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		Audio313892.access$3100(
				this.audio,
				this.item,
				result);
	}

	@Override
	public final void onError(
			final String badHtml,
			final int errorCode) {
		// Only codes -3 and -1 record the HTML in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
		case -3: {
			this.audio.lastBadHtml = badHtml;
			break;
		}
		case -1: {
			this.audio.lastBadHtml = badHtml;
			break;
		}
		default:
		}
	}
}
