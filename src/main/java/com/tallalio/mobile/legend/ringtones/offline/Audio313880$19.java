package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

final class Audio313880$19 implements Runnable {
	final Audio313880 outer;

	Audio313880$19(Audio313880 outerInstance) {
		outer = outerInstance;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
