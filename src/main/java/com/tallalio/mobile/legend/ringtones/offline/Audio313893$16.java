package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Download listener for one item, holding the activity and item it reports to.
 */
final class Audio313893$16
        implements TrackDownloader.DownloadListener {
        final Audio313893 activity;
        final AudioItem item;

        Audio313893$16(Audio313893 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Only codes -1 and -3 store the received page; any other code leaves the previously
         * stored page unchanged.
         */
        @Override
        public final void onFailure(String html, int code) {
            // only these failure codes keep the received page
            if (code != -3 && code != -1) {
                return;
            }
            activity.lastBadHtml = html;
        }

        @Override
        public final void onSuccess(TrackResult result) {
            activity.showTrackInfo(item, result);
        }
    }
