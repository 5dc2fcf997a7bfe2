package com.tallalio.mobile.legend.ringtones.offline;

/** Called back with the track info of an item; shows the track info dialog with it. */
final class Audio313899$17 implements TrackInfoCallback {
    final Audio313899 owner;
    final AudioItem item;

    Audio313899$17(Audio313899 cat, AudioItem ai) {
        owner = cat;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        // A null info shows blank artist, album and year, so values from a previous track are not
        // displayed.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The views are updated only after every field is assigned, and showingTrackInfo is set
        // before dialog 2 is shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);

    }

}
