/*
 * Writes the tags read for one item into Audio313897's track fields, prepares the dialog and shows
 * dialog 2.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313897TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio313897 audio;
  final AudioItem item;

  Audio313897TrackInfoLoadedCallback(Audio313897 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the new fields are set and dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.closeDialog();
    // Always the item's title; the tag title is not read here.
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      // Copied unchanged, so a tag lacking the artist leaves a null, not a blank.
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no track info, the fields are blanked so values from an earlier track do not show.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The stream block is always cleared; only the title and description come from the item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.initTrackInfoDialog();
    this.audio.showingTrackInfo = true;
    // Here the mode indicators update after showingTrackInfo is set, whereas the fallback runnable
    // updates them before.
    this.audio.updateModeIndicators();
    this.audio.showDialog(2);
  }
}
