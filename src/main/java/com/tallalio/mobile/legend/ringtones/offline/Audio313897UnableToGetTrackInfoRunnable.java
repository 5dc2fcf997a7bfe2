/*
 * Drops dialog 3 and shows a long toast that the track info could not be had; no track field
 * changes.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

final class Audio313897UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio313897 audio;

  Audio313897UnableToGetTrackInfoRunnable(Audio313897 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
