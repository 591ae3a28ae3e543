/*
 * Builds the status URL from the stream URL's protocol, host and port, reads the whole page,
 * strips the HTML tags and parses the comma-separated fields. Any IOException, too few fields or a
 * non-numeric count gives TrackInfo.empty(), so failures still reach the callback.
 */
package com.ZalreRix.betaku;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its 7.html status line: current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title, separated by commas.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

	public ShoutcastMetadataTask(MetadataResultCallback callback){
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... urls){
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(urls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Such servers answer the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while((count = in.read(buffer)) != -1){
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// "<html><body>3,1,10,100,2,128,Song</body></html>" becomes "3,1,10,100,2,128,Song".
			return parse(bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
		} catch(IOException e){
			return TrackInfo.empty();
		} finally {
			if(connection != null){
				connection.disconnect();
			}
		}
	}

	private static TrackInfo parse(String line){
		// Limiting the split to 7 keeps commas in the title: "3,1,10,100,2,128,A, B" gives the
		// title "A, B".
		String[] fields = line.split(",", 7);
		if(fields.length < 7){
			return TrackInfo.empty();
		}
		TrackInfo info = new TrackInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e){
			return TrackInfo.empty();
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
