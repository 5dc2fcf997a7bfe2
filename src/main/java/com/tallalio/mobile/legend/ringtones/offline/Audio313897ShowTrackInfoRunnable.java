/*
 * Fallback display for one item on Audio313897: after dialog 3, closeDialog and the mode
 * indicators, it sets the track fields from the item's title and description alone and opens
 * dialog 2.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313897ShowTrackInfoRunnable implements Runnable
{
  final Audio313897 audio;
  final AudioItem item;

  Audio313897ShowTrackInfoRunnable(Audio313897 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.closeDialog();
    this.audio.updateModeIndicators();
    // This fallback shows only the item's title and description. The other fields are blanked so
    // an earlier track's values are not reused.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called after the fields are set and before showDialog(2), so it works on this item's values.
    this.audio.initTrackInfoDialog();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
