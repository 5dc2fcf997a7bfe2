package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313880$17 implements TrackInfoCallback {
    final Audio313880 outer;
    final AudioItem item;

    Audio313880$17(Audio313880 outerInstance, AudioItem audioItem) {
        outer = outerInstance;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio313880.access$5100(outer);
        outer.infoItemText = item.text;
        // A null result still opens the info dialog, with the three fields set to empty strings.
        if (trackInfo != null) {
            outer.infoPrimary = trackInfo.primary;
            outer.infoSecondary = trackInfo.secondary;
            outer.infoTertiary = trackInfo.tertiary;
        } else {
            outer.infoPrimary = "";
            outer.infoSecondary = "";
            outer.infoTertiary = "";
        }
        // The extra field is always cleared, even when track info is present.
        outer.infoExtra = "";
        outer.infoItemDetail = item.detail;
        Audio313880.access$4900(outer);
        outer.showingTrackInfo = true;
        Audio313880.access$5300(outer);
        outer.showDialog(2);
    }
}
