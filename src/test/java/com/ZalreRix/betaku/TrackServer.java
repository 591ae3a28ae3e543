/*
 * Runs a JDK HttpServer on loopback, at the port of the third resource track URI, and answers
 * three fixed paths with status 200. Tests must construct it before the screen fetches anything
 * and close it afterwards, since the port is fixed. statusLine is volatile because a test thread
 * changes it while the server's thread reads it on each request.
 */
package com.ZalreRix.betaku;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the playlist's http track, an html page and the live stream's 7.html status line on
 * loopback, at the port that the tracks' host setting names.
 */
final class TrackServer implements AutoCloseable {
	/**
	 * 50000 zero bytes, sent as the body of /track_3.wav.
	 */
	static final byte[] TRACK = new byte[50000];
	/** What 7.html answers, between its html tags. */
	volatile String statusLine = "12,1,30,100,20,128,Song Title";
	private final HttpServer server;

	TrackServer(Context context) throws IOException {
		Uri track = Uri.parse(context.getResources().getStringArray(R.array.Audio458055_track_files)[2]);
		// Backlog 0 leaves the queue length to the system. The port comes from the resources, so
		// it matches the URIs the playlist fetches.
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), track.getPort()), 0);
		this.server.createContext("/track_3.wav", exchange -> send(exchange, "audio/wav", TRACK));
		this.server.createContext("/page", exchange -> send(exchange, "text/html",
				"<html>no audio here</html>".getBytes(StandardCharsets.UTF_8)));
		this.server.createContext("/7.html", exchange -> send(exchange, "text/html",
				("<html><body>" + this.statusLine + "</body></html>").getBytes(StandardCharsets.UTF_8)));
		this.server.start();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// Giving the length up front sends a fixed Content-Length rather than a chunked body.
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()){
			out.write(body);
		}
	}

	@Override
	public void close(){
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		this.server.stop(0);
	}
}
