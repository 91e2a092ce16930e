package com.velmetec.btssongsofflinemp3;

// What AudioCacheService offers as a cache: its listeners hear of every status change of an item.
public interface AudioCache {

  interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
  }
}
