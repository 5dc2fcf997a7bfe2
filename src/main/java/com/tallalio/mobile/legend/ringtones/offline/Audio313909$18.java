package com.tallalio.mobile.legend.ringtones.offline;

final class Audio313909$18
  implements Runnable
{
  final Audio313909 audio;
  final AudioItem item;
  
  Audio313909$18(Audio313909 activity, AudioItem audioItem)
  {
    audio = activity;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio313909.access$5100(audio);
    Audio313909.access$5300(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackPath = item.path;
    Audio313909.access$4900(audio);
    audio.tagsLoaded = true;
    audio.showDialog(2);
  }
}
