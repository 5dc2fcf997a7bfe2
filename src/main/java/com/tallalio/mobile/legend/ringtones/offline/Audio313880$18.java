package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313880$18 implements Runnable {
    final Audio313880 outer;
    final AudioItem item;

    Audio313880$18(Audio313880 outerInstance, AudioItem audioItem) {
        outer = outerInstance;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null track info: the dialog opens with only the item's text and detail.
        outer.removeDialog(3);
        Audio313880.access$5100(outer);
        Audio313880.access$5300(outer);
        outer.infoItemText = item.text;
        outer.infoPrimary = "";
        outer.infoSecondary = "";
        outer.infoTertiary = "";
        outer.infoExtra = "";
        outer.infoItemDetail = item.detail;
        Audio313880.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
