/*
 * Turns the tags read for one item into Audio313893's track fields, refreshes the views and opens
 * dialog 2.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Fills the track info dialog for one item, using looked-up details when they are available.
 */
final class Audio313893TrackInfoLoadedCallback
        implements TrackInfoCallback {
            final Audio313893 activity;
            final AudioItem item;

            Audio313893TrackInfoLoadedCallback(Audio313893 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                // Dialog 3 is removed before dialog 2 is shown.
                activity.removeDialog(Audio313893.METADATA_PROGRESS_DIALOG);
                activity.clearTrackInfo();
                // The title always comes from the item; a title found in the tags is not used on
                // this path.
                activity.infoTitle = item.title;
                // A null result leaves artist, album and year blank, while the title and
                // description still come from the item.
                if (trackInfo != null) {
                    // Copied as they are, so a found tag with no artist leaves infoArtist null,
                    // not blank.
                    activity.infoArtist = trackInfo.artist;
                    activity.infoAlbum = trackInfo.album;
                    activity.infoYear = trackInfo.year;
                } else {
                    activity.infoArtist = "";
                    activity.infoAlbum = "";
                    activity.infoYear = "";
                }
                // Always blank here, whether or not tags were found.
                activity.infoShoutcast = "";
                activity.infoDescription = item.description;
                // Called after all fields are set and before showDialog, so the dialog opens on
                // this item's values.
                activity.updateTrackInfoViews();
                activity.showingTrackInfo = true;
                activity.showDialog(Audio313893.TRACK_INFO_DIALOG);
            }
        }
