/*
 * Closes the getting-track-info dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio313881 owner; 

	UnableToGetTrackInfoRunnable(Audio313881 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio313881.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
