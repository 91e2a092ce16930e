/*
 * Checks that a cache map limited to 2 items evicts its oldest item, deletes that item's file and
 * reports it to the listener. It also checks that items merged in from another map replace entries
 * with the same URL and count as the newest.
 */
package com.velmetec.btssongsofflinemp3;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioCacheMapTest {
  @Rule public TemporaryFolder folder=new TemporaryFolder();

  @Test public void dropsOldestItemsAndTheirFilesPastMaxSize() throws Exception {
    List<String> deleted=new ArrayList<>();
    AudioCacheMap map=new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri+" "+success));
    File a=folder.newFile(), b=folder.newFile();
    map.setPath("a", a.getPath());
    map.setPath("b", b.getPath());
    // A third item goes over the limit of 2, so "a", the oldest, is dropped, its file is deleted
    // and the listener is called with success true.
    map.setStatus("c", CacheItem.Status.QUEUED);
    assertFalse(a.exists());
    assertEquals("[a true]", deleted.toString());

    // transferred items replace those of the same URL and count as the newest
    AudioCacheMap other=new AudioCacheMap(2, null);
    other.setStatus("b", CacheItem.Status.DOWNLOADING);
    map.transferFrom(other);
    assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus("b"));
    assertTrue(map.hasItem("c"));
    // The map now holds c and b, and b is newest after the transfer, so adding d evicts c.
    map.setStatus("d", CacheItem.Status.QUEUED);
    assertFalse(map.hasItem("c"));
    assertTrue(map.hasItem("b"));
  }
}
