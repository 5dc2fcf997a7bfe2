package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313909$16
  implements Downloader.DownloadListener
{
  final Audio313909 audio;
  final AudioItem item;
  
  Audio313909$16(Audio313909 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onResult(TrackResult result)
  {
    Audio313909.access$3100(audio, item, result);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -1 and -3 keep the message in errorMessage. All other codes are ignored.
    switch (code)
    {
    default: 
      return;
    case -1: 
    case -3: 
      audio.errorMessage = message;
      return;
    }
  }
}
