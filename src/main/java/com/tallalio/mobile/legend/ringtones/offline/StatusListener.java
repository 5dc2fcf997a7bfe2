package com.tallalio.mobile.legend.ringtones.offline;

import com.tallalio.mobile.legend.ringtones.offline.CacheItem.ItemStatus;

/**
 * Listens for status changes of the items in an {@link AudioCacheStore}.
 */
public interface StatusListener
{

    /**
     * Called after the status of a cache item has been set.
     * 
     * @param uri
     *              The URI of the cache item.
     * @param status
     *              The new status.
     */
    void onStatusChanged(String uri, ItemStatus status);
}
