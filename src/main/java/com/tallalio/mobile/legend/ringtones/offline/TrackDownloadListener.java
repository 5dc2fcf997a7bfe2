package com.tallalio.mobile.legend.ringtones.offline;

/**
 * Passes download results for one item back to its owner.
 */
final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio313881 owner; 
	final AudioItem item;
	
	TrackDownloadListener(Audio313881 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackResult(TrackResult result)
	{
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		switch (errorCode)
		{
			// Only these two codes keep the url; all other codes are dropped.
			case -3:
			case -1:
				 owner.lastFailedUrl = url;
		}
		// The progress dialog gives way to the item's own info, as for a url known to fail.
		owner.showTrackInfoDialog(item, TrackResult.empty());
	}
}
