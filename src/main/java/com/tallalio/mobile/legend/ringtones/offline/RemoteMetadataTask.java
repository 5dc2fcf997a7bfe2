/*
 * Opens a remote track's URL in the background, parses its tags with TrackInfo.read and hands the
 * result to a TrackInfoCallback.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a track that is not bundled, given its URL.
 */
final class RemoteMetadataTask extends PendingTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is read, and try-with-resources closes the stream; a failed
        // connection or read gives null, the same as an untagged file.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
