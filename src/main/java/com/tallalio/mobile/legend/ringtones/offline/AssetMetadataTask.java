/*
 * Background step of a bundled track's lookup: doInBackground parses the tags and onPostExecute
 * hands the result to the callback.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled track, given its AssetFileDescriptor, and closes the descriptor.
 */
final class AssetMetadataTask extends PendingTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; the stream is closed even when parsing throws.
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            // The callback then gets null, its sign that no tags could be read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
