/*
 * Hands one item's download result to Audio313897.showTrackInfo; on an error it closes the dialog
 * and runs the toast runnable at once.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313897TrackDownloadListener implements Downloader.DownloadListener
{
  final Audio313897 audio;
  final AudioItem item;

  Audio313897TrackDownloadListener(Audio313897 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackResult(TrackResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -1 and -3 record the URL. With any code the fetch ends and the user is told that
    // no track info could be had.
    switch (errorCode)
    {
    // -1 falls through to -3; no break is needed as the switch ends there, and other codes keep
    // lastFailedUrl as it was.
    case -1:
    case -3:
      this.audio.lastFailedUrl = url;
    }
    this.audio.closeDialog();
    new Audio313897UnableToGetTrackInfoRunnable(this.audio).run();
  }
}
