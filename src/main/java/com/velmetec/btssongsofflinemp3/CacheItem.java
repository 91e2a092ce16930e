package com.velmetec.btssongsofflinemp3;

// What the cache knows of one URL: whether its file is downloaded, where that file is, the
// item's status, its index in its playlist and the playback position to resume from.
public class CacheItem {

  public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

  public boolean cached;
  public String fileName=""; // full path of the item's file, "" for none
  public Status status=Status.NONE;
  public int index=-1;
  public int position; // milliseconds

  public static CacheItem empty() {
    return new CacheItem();
  }
}
