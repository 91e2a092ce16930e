package com.velmetec.btssongsofflinemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Downloads FROM_URI to TO_PATH, one request after another, sending ACCEPT_HEADER and refusing
// answers whose type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
// (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the
// request's extras. A file that is not downloaded whole is deleted.
public class FileDownloader extends IntentService {

  private static final String CANCEL="com.velmetec.btssongsofflinemp3.FileDownloader.action.CANCEL";

  // URIs whose downloads are cancelled up to the point where their cancel request is handled
  private final Set<String> cancelled=Collections.synchronizedSet(new HashSet<String>());

  public FileDownloader() {
    super("FileDownloader");
  }

  // A cancel marks its URI at once, so the running download of it stops, and is then queued; the
  // mark is cleared when the requests before it are done.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (CANCEL.equals(intent.getAction()))
      cancelled.add(intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI"));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String url=intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.FROM_URI");
    if (CANCEL.equals(intent.getAction())) {
      cancelled.remove(url);
      return;
    }
    File file=new File(intent.getStringExtra("com.velmetec.btssongsofflinemp3.extra.TO_PATH"));
    String result;
    String errorMessage=null;
    try {
      result=download(intent, url, file);
    } catch (IOException e) {
      result="ERROR";
      errorMessage=e.getMessage();
    }
    if (!result.equals("DOWNLOADED"))
      file.delete();
    Intent broadcast=broadcast(result, intent);
    broadcast.putExtra("com.velmetec.btssongsofflinemp3.extra.ERROR_MESSAGE", errorMessage);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  private String download(Intent request, String url, File file) throws IOException {
    if (cancelled.contains(url))
      return "CANCELLED";
    HttpURLConnection connection=(HttpURLConnection) new URL(url).openConnection();
    try {
      String accept=request.getStringExtra("com.velmetec.btssongsofflinemp3.extra.ACCEPT_HEADER");
      if (accept!=null)
        connection.setRequestProperty("Accept", accept);
      int code=connection.getResponseCode();
      if (code/100!=2)
        throw new IOException(getString(R.string.download_error_http, code));
      String type=connection.getContentType();
      type=type==null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
      ArrayList<String> refused=request.getStringArrayListExtra("com.velmetec.btssongsofflinemp3.extra.UNACCEPTABLE_MIME_TYPES");
      if (refused!=null && refused.contains(type))
        throw new IOException(getString(R.string.download_error_type, type));

      LocalBroadcastManager broadcaster=LocalBroadcastManager.getInstance(this);
      broadcaster.sendBroadcast(broadcast("DOWNLOADING", request));
      long total=Math.max(0, connection.getContentLength()); // 0 when unknown
      long bytes=0;
      long step=-1; // progress is told once per percent, or per 64 KiB when the size is unknown
      InputStream in=connection.getInputStream();
      OutputStream out=new FileOutputStream(file);
      try {
        byte[] buffer=new byte[16384];
        for (int count; (count=in.read(buffer))>=0; ) {
          if (cancelled.contains(url))
            return "CANCELLED";
          out.write(buffer, 0, count);
          bytes+=count;
          long newStep=total>0 ? bytes*100/total : bytes>>16;
          if (newStep!=step) {
            step=newStep;
            broadcaster.sendBroadcast(broadcast("PROGRESS", request)
              .putExtra("com.velmetec.btssongsofflinemp3.extra.PROGRESS_BYTES", bytes)
              .putExtra("com.velmetec.btssongsofflinemp3.extra.TOTAL_BYTES", total));
          }
        }
      } finally {
        out.close();
        in.close();
      }
      return "DOWNLOADED";
    } finally {
      connection.disconnect();
    }
  }

  private static Intent broadcast(String result, Intent request) {
    Intent broadcast=new Intent("com.velmetec.btssongsofflinemp3.FileDownloader.broadcast."+result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(request);
    return broadcast;
  }
}
