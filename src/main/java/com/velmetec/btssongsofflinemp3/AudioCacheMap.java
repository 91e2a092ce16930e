package com.velmetec.btssongsofflinemp3;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The cache items of one map file, keyed by the original URL, oldest first. Past maxSize the
// oldest items are dropped and their files deleted. The service, the loader and saver threads and
// the screen's sync task all reach a map, so its methods lock it.
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String originalURI, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

  public volatile DeleteListener deleteListener;
  public volatile AudioCache.StatusListener statusListener;

  private final int maxSize;
  private final LinkedHashMap<String, CacheItem> items=new LinkedHashMap<>();

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize=maxSize;
    this.deleteListener=deleteListener;
  }

  public synchronized boolean hasItem(String originalURI) {
    return items.containsKey(originalURI);
  }

  public synchronized boolean isCached(String originalURI) {
    CacheItem item=items.get(originalURI);
    return item!=null && item.cached;
  }

  public synchronized String getPath(String originalURI) {
    CacheItem item=items.get(originalURI);
    return item!=null ? item.fileName : "";
  }

  // A download's file is named after its URL in the cache directory, so a new download of the
  // same URL writes to the same file.
  public String getTempPath(String originalURI) {
    String name=originalURI.substring(originalURI.lastIndexOf('/')+1).replaceAll("[^\\w.-]", "_");
    return new File(getDirectory(), Integer.toHexString(originalURI.hashCode())+"_"+name).getPath();
  }

  public String createTempPath(String originalURI) {
    return getTempPath(originalURI);
  }

  public synchronized CacheItem getItem(String originalURI) {
    CacheItem item=items.get(originalURI);
    return item!=null ? item : CacheItem.empty();
  }

  // the "audio" folder of the app's external cache directory, or of its internal one when
  // external storage is missing
  public String getDirectory() {
    Context context=ConnectivityUtil.context;
    File base=context.getExternalCacheDir();
    if (base==null)
      base=context.getCacheDir();
    return new File(base, "audio").getPath();
  }

  public synchronized void setIndex(String originalURI, int index) {
    item(originalURI).index=index;
  }

  public void setIndexAndStatus(String originalURI, int index, CacheItem.Status status) {
    setIndex(originalURI, index);
    setStatus(originalURI, status);
  }

  public synchronized void setSaved(String originalURI, boolean isSaved) {
    item(originalURI).cached=isSaved;
  }

  public synchronized void setPath(String originalURI, String path) {
    item(originalURI).fileName=path;
  }

  public synchronized void setPosition(String originalURI, int ms) {
    item(originalURI).position=ms;
  }

  public synchronized CacheItem.Status getStatus(String originalURI) {
    CacheItem item=items.get(originalURI);
    return item!=null ? item.status : CacheItem.Status.NONE;
  }

  // Tells the status listener when the status changes; the listener is called without the lock.
  public void setStatus(String originalURI, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item=item(originalURI);
      if (item.status==status)
        return;
      item.status=status;
    }
    AudioCache.StatusListener listener=statusListener;
    if (listener!=null)
      listener.onStatusChanged(originalURI, status);
  }

  // Takes over the items of another map; they replace items with the same URL and count as the
  // newest.
  public void transferFrom(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries;
    synchronized (other) {
      entries=new ArrayList<>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) {
        items.remove(entry.getKey());
        items.put(entry.getKey(), entry.getValue());
      }
      trim();
    }
  }

  private CacheItem item(String originalURI) {
    CacheItem item=items.get(originalURI);
    if (item==null) {
      item=new CacheItem();
      items.put(originalURI, item);
      trim();
    }
    return item;
  }

  private void trim() {
    Iterator<Map.Entry<String, CacheItem>> iterator=items.entrySet().iterator();
    while (items.size()>maxSize && iterator.hasNext()) {
      Map.Entry<String, CacheItem> oldest=iterator.next();
      iterator.remove();
      String path=oldest.getValue().fileName;
      if (path.length()>0) {
        File file=new File(path);
        boolean success=file.delete() || !file.exists();
        DeleteListener listener=deleteListener;
        if (listener!=null)
          listener.onDeleted(oldest.getKey(), path, success);
      }
    }
  }

  // File format: the item count, then per item, oldest first: URL, cached, path, status name,
  // index and position.
  public synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item=entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeBoolean(item.cached);
      out.writeUTF(item.fileName);
      out.writeUTF(item.status.name());
      out.writeInt(item.index);
      out.writeInt(item.position);
    }
    out.flush();
  }

  public static AudioCacheMap read(DataInputStream in, int maxSize) throws IOException {
    AudioCacheMap map=new AudioCacheMap(maxSize, null);
    synchronized (map) {
      for (int count=in.readInt(); count>0; count--) {
        CacheItem item=map.item(in.readUTF());
        item.cached=in.readBoolean();
        item.fileName=in.readUTF();
        item.status=CacheItem.Status.valueOf(in.readUTF());
        item.index=in.readInt();
        item.position=in.readInt();
      }
    }
    return map;
  }
}
