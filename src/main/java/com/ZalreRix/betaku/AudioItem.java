/*
 * Describes one playable track and classifies its uri as a bundled asset, a network address or
 * neither, which decides how the player opens it and whether the cache may download it. Items
 * travel between components as Parcelables, and two items are equal only when every field matches.
 */
package com.ZalreRix.betaku;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names a bundled asset in the playlist's
 * folder; an http or https uri is played from the network.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track kinds, as named in the track-types array.
	 */
	public enum Type {
		AUDIO,
		LIVE_STREAM;

		public boolean isLiveStream(){
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type){
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty(){
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b){
		return ObjectUtils.equal(a, b);
	}

	/**
	 * Trims the uri and drops a trailing slash, so that "http://host/a/" and "http://host/a"
	 * name the same track.
	 */
	public static String normalizeUri(String uri){
		// Only one trailing slash goes, so "a//" becomes "a/"; a null uri throws.
		String result = uri.trim();
		return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
	}

	public boolean hasPublicUri(){
		return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
	}

	/**
	 * The asset path of a bundled track: folder "music" and uri "a.mp3" give "music/a.mp3".
	 */
	public String getAssetPath(String folder){
		return (folder != null && folder.length() > 0) ? folder + "/" + this.uri : this.uri;
	}

	public boolean isAsset(){
		return this.uri != null && this.uri.length() > 0 && !this.uri.contains("://");
	}

	/**
	 * Only a track fetched over http can be downloaded into the cache, and a live stream never
	 * ends, so it cannot.
	 */
	public boolean isCacheable(){
		return this.hasPublicUri() && !this.type.isLiveStream();
	}

	@Override
	public boolean equals(Object o){
		if(!(o instanceof AudioItem)){
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(this.uri, other.uri)
				&& ObjectUtils.equal(this.title, other.title)
				&& ObjectUtils.equal(this.description, other.description)
				&& ObjectUtils.equal(this.artist, other.artist)
				&& ObjectUtils.equal(this.album, other.album)
				&& ObjectUtils.equal(this.year, other.year)
				&& this.type == other.type;
	}

	@Override
	public int hashCode(){
		// Hashing the uri alone agrees with equals, since equal items always share a uri.
		return this.uri != null ? this.uri.hashCode() : 0;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags){
		// The field order here is the order createFromParcel reads back; changing one without the
		// other mixes up fields.
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>(){
		@Override
		public AudioItem createFromParcel(Parcel in){
			// Java evaluates the arguments left to right, so the three reads fill uri, title and
			// description in that order; type is set afterwards because it was written last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size){
			return new AudioItem[size];
		}
	};
}
