/*
 * Forwards the outcome of one item's track download to Audio313892: a result goes to
 * showTrackInfoPost, an error ends in the toast runnable.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313892TrackDownloadListener implements
		Downloader.DownloadListener {
	final Audio313892 audio;
	final AudioItem item;

	Audio313892TrackDownloadListener(
			Audio313892 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		this.audio.showTrackInfoPost(
				this.item,
				result);
	}

	@Override
	public final void onError(
			final String url,
			final int errorCode) {
		// Only codes -3 and -1 record the URL in lastFailedUrl, so it is not asked again. Any other
		// code may be retried.
		switch (errorCode) {
		case -3: {
			this.audio.lastFailedUrl = url;
			break;
		}
		case -1: {
			this.audio.lastFailedUrl = url;
			break;
		}
		// Any other code leaves lastFailedUrl at whatever it held before.
		default:
		}
		// Either way no info could be had: the progress ends and the user is told.
		this.audio.clearTrackInfo();
		// run is called directly, not posted, so the toast shows on the thread that delivered the
		// error.
		new Audio313892UnableToGetTrackInfoRunnable(
				this.audio).run();
	}
}
