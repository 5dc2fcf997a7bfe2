package com.tallalio.mobile.legend.ringtones.offline;

import android.widget.Toast;

final class Audio313909$19
  implements Runnable
{
  final Audio313909 audio;
  
  Audio313909$19(Audio313909 activity)
  {
    audio = activity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
