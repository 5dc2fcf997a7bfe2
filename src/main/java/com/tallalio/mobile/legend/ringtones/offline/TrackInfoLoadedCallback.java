/*
 * Handles fetched track info by closing the getting-track-info dialog, filling the owner's track
 * fields from the item and the info, and then showing the track info dialog.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio313881 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio313881 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(Audio313881.DIALOG_GETTING_TRACK_INFO);
		
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year, rather than a NullPointerException on
		// info.artist.
		if (info == null)
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		else
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.populateTrackInfo();
		
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio313881.DIALOG_TRACK_INFO);
	}
}
