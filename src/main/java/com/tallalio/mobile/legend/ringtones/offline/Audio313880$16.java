package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313880$16 implements Downloader.DownloadListener {
	final Audio313880 outer;
	final AudioItem item;

	Audio313880$16(Audio313880 outerInstance, AudioItem audioItem) {
		outer = outerInstance;
		item = audioItem;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) {
		Audio313880.access$3100(outer, item, trackResult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 keep their message; all other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			outer.downloadStatusMessage = s;
			break;

		default:
			break;
		}
	}
}
