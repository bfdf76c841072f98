/*
 * Parcelable value for one playlist entry: a uri, display strings, and a TrackType that decides
 * how the entry is played and whether it can be cached. Equality covers uri, title, description
 * and type, while sameTrack compares loosely normalized uris. The parcel form carries every field
 * in a fixed order.
 */
package com.mivorio.dev137436.app255810;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a station, an asset or a file on the web.
 */
public final class AudioItem implements Parcelable {

  /** What an item's uri points at. */
  public enum TrackType {
    ASSET, URL, STREAM;

    boolean isLiveStream() {
      return this == STREAM;
    }
  }

  /**
   * Shared empty item. Its fields are mutable, so changing them changes every caller of empty().
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

  String uri;
  String title;
  String description;
  /**
   * Start as empty strings rather than null, so the parcel gets empty strings unless they are set.
   */
  String artist = "";
  String album = "";
  String year = "";
  TrackType trackType;

  AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  static AudioItem empty() {
    return EMPTY;
  }

  boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  /** Only files on the web can be downloaded into the cache. */
  boolean isDownloadable() {
    return trackType == TrackType.URL;
  }

  boolean hasWebUrl() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** "HTTP://Host/a/ " and "http://host/a" both give "http://host/a". */
  static String normalizeUri(String uri) {
    // Lowercases the whole uri, path included, so uris that differ only in path case count as one
    // track.
    String result = uri.trim();
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result.toLowerCase(java.util.Locale.US);
  }

  /**
   * Null items or null uris never match, not even two nulls.
   */
  static boolean sameTrack(AudioItem a, AudioItem b) {
    return a != null && b != null && a.uri != null && b.uri != null
        && normalizeUri(a.uri).equals(normalizeUri(b.uri));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    // Artist, album and year are left out, so items differing only there are equal. hashCode
    // hashes the same four fields to stay consistent.
    return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
        && ObjectUtils.equal(description, other.description) && trackType == other.trackType;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(uri, title, description, trackType);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // CREATOR must read in exactly this write order.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(trackType.name());
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // trackType is written last, so it is passed as null here and set only after the other
      // strings are read.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      // valueOf throws on an unknown name, so the parcel must come from writeToParcel.
      item.trackType = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
