package com.tallalio.mobile.legend.ringtones.offline;

/** Listener for the track info download of an item. */
final class Audio313899$16 implements Downloader.DownloadListener {
    final Audio313899 owner;
    final AudioItem item;

    Audio313899$16(Audio313899 cat, AudioItem ai) {
        owner = cat;
        item = ai;
    }

    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfoDialog(item, result);
    }

    /**
     * Any other error code leaves lastFailedUrl unchanged, and no dialog or message is shown for
     * any error.
     */
    @Override
    public final void onError(String url, int errCode) {
        // remember the URL only for these two error codes
        if (errCode == -3 || errCode == -1)
            owner.lastFailedUrl = url;
    }
}
