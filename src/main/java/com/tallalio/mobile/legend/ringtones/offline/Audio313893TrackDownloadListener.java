/*
 * Sends one item's download outcome to Audio313893.showTrackInfo: a result as it came, an error as
 * TrackResult.empty() after keeping the URL for two codes.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Download listener for one item, holding the activity and item it reports to.
 */
final class Audio313893TrackDownloadListener
        implements Downloader.DownloadListener {
        final Audio313893 activity;
        final AudioItem item;

        Audio313893TrackDownloadListener(Audio313893 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Only codes -1 and -3 store the failed URL; any other code leaves the previously
         * stored URL unchanged. Either way the item's own title and description are shown.
         */
        @Override
        public final void onError(String url, int code) {
            // only these failure codes keep the URL
            if (code == -3 || code == -1) {
                activity.lastFailedUrl = url;
            }
            // No toast and no clearTrackInfo here: the error case goes down the same showTrackInfo
            // path as a real result.
            activity.showTrackInfo(item, TrackResult.empty());
        }

        @Override
        public final void onTrackResult(TrackResult result) {
            // The result, whatever it holds, is passed on unchanged.
            activity.showTrackInfo(item, result);
        }
    }
