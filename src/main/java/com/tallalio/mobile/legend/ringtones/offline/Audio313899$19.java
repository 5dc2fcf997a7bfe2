package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

/** Removes dialog 3 and tells the user that the track info could not be retrieved. */
final class Audio313899$19 implements Runnable {
    final Audio313899 owner;

    Audio313899$19(Audio313899 cat) {
        owner = cat;
    }

    @Override
    public final void run() {
        // No dialog is shown here; dialog 3 is removed and the user gets a long toast instead.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
