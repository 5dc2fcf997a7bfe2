/*
 * RemoteMetadataTask calls onTrackInfo from onPostExecute with its result.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Receives a tag lookup's result on the UI thread: the track's tags, or null when none could be
 * read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
