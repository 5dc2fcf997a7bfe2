package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Fills the track info dialog for one item, using looked-up details when they are available.
 */
final class Audio313893$17
        implements Audio313892_TrackInfoCallback {
            final Audio313893 activity;
            final AudioItem item;

            Audio313893$17(Audio313893 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(Audio313892_TrackInfo trackInfo) {
                // Dialog 3 is removed before dialog 2 is shown.
                activity.removeDialog(3);
                activity.clearTrackInfo();
                activity.trackInfoTitle = item.title;
                // A null result leaves artist, album and year blank, while the title and
                // description still come from the item.
                if (trackInfo != null) {
                    activity.trackInfoArtist = trackInfo.artist;
                    activity.trackInfoAlbum = trackInfo.album;
                    activity.trackInfoYear = trackInfo.year;
                } else {
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                }
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.updateTrackInfoViews();
                activity.showingTrackInfo = true;
                activity.prepareTrackInfoDialog();
                activity.showDialog (2);
            }
        }
