/*
 * Fallback display for one item on Audio313893: dialog 3 goes, the track fields take the item's
 * title and description with blanks elsewhere, and dialog 2 opens.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313893ShowTrackInfoRunnable
        implements Runnable {
        final Audio313893 activity;
        final AudioItem item;

        Audio313893ShowTrackInfoRunnable(Audio313893 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the dialog with only the item's title and description, and blanks for everything
         * else.
         */
        @Override
        public final void run() {
            activity.removeDialog(Audio313893.METADATA_PROGRESS_DIALOG);
            activity.clearTrackInfo();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
            // Runs after every field is set, so the views take this item's values before the
            // dialog is shown.
            activity.updateTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio313893.TRACK_INFO_DIALOG);
        }
    }
