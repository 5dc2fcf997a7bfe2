package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313897$16 implements Downloader.DownloadListener
{
  final Audio313897 audio;
  final AudioItem item;

  Audio313897$16(Audio313897 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onItemResult(TrackResult result)
  {
    this.audio.showTrackInfoDialog(this.item, result);
  }

  @Override
  public final void onItemFailure(String url, int errorCode)
  {
    // Only codes -1 and -3 record the URL. Code -2 and any other code return without changing
    // anything.
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastFailedUrl = url;
  }
}
