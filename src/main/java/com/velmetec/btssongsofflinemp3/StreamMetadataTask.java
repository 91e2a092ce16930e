package com.velmetec.btssongsofflinemp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST status page, "7.html" at the root of the stream's server. Its
 * body is "currentlisteners,status,peak,max,unique,bitrate,songtitle" inside html tags.
 */
public class StreamMetadataTask
	extends MetadataTask<String>
{
	// A status page is a line; a server that sends its stream instead is not read past this.
	private static final int MAX_PAGE_BYTES = 4096;

	private final OnMetadataFetchedListener listener;

	public StreamMetadataTask(OnMetadataFetchedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// The server gives the status page to browsers and the stream to players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while (body.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return parse(body.toString("UTF-8"));
		}
		catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The page's figures, or TrackMetadata.empty() when it is not a status page. */
	static TrackMetadata parse(String page)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return TrackMetadata.empty();
		}

		try {
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		}
		catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata)
	{
		listener.metadataFetched(trackMetadata);
	}
}
