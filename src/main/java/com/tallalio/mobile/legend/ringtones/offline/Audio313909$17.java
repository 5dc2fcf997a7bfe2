package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313909$17
  implements TrackInfoCallback
{
  final Audio313909 audio;
  final AudioItem item;
  
  Audio313909$17(Audio313909 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio313909.access$5100(audio);
    audio.trackTitle = item.title;
    // Without track info, artist, album and genre are blanked. The comment is always cleared, and
    // the path comes from the item.
    if (trackInfo != null)
    {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackGenre = trackInfo.genre;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    audio.trackComment = "";
    audio.trackPath = item.path;
    Audio313909.access$4900(audio);
    // tagsLoaded is set after every tag field has been filled, and before dialog 2 is shown.
    audio.tagsLoaded = true;
    Audio313909.access$5300(audio);
    audio.showDialog(2);
  }
}
