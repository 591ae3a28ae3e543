/*
 * A plain holder whose fields may each be null; TrackDetailsDialogCallback copies them to the
 * activity.
 */
package com.ZalreRix.betaku;

/**
 * The artist, album and year found for a track.
 */
final class TrackDetails {
	String artist;
	String album;
	String year;
}
