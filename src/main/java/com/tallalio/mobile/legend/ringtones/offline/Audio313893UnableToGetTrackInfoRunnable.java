/*
 * Failure path for Audio313893's track info: it drops dialog 3 and shows a long toast, leaving the
 * track fields as they were.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

final class Audio313893UnableToGetTrackInfoRunnable
        implements Runnable {
        final Audio313893 activity;

        Audio313893UnableToGetTrackInfoRunnable(Audio313893 activity) {
            this.activity = activity;
        }

        /**
         * Closes dialog 3 and tells the user the track info could not be fetched.
         */
        @Override
        public final void run() {
            activity.removeDialog(Audio313893.METADATA_PROGRESS_DIALOG);
            // Toast.makeText needs a Context; the activity itself serves.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
