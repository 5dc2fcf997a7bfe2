package com.tallalio.mobile.legend.ringtones.offline;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio313899$18 implements Runnable {
    final Audio313899 owner;
    final AudioItem item;

    Audio313899$18(Audio313899 cat, AudioItem ai) {
        owner = cat;
        item = ai;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.resetTrackInfo();
        // Here refreshTrackInfo runs before the fields are set, whereas in Audio313899$17 it runs
        // after them.
        owner.refreshTrackInfo();

        owner.trackInfoTitle = item.title;
        // Artist, album and year are always blank here; only the item's title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
