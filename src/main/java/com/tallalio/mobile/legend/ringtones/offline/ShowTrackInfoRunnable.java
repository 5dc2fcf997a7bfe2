/*
 * Swaps the getting-track-info dialog for the track info dialog, filled only from the item's own
 * title and description.
 */
package com.tallalio.mobile.legend.ringtones.offline;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio313881 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio313881 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(Audio313881.DIALOG_GETTING_TRACK_INFO);
		
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// Fields the item lacks are set to empty strings before populateTrackInfo reads them.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.populateTrackInfo();
		
		owner.showingTrackInfo = true;
	
		owner.showDialog(Audio313881.DIALOG_TRACK_INFO);
	}
}
