package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path inside the playlist's folder, or a URL, with its display texts.
 */
public class AudioItem implements Parcelable {

    public enum StreamType {
        ON_DEMAND, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = (type != null) ? type : StreamType.ON_DEMAND;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", StreamType.ON_DEMAND);
    }

    /** True when the uri has no scheme, so it names a file in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !"".equals(uri) && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean hasPublicUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isCacheable() {
        return hasPublicUri() && !streamType.isLive();
    }

    /** Same non-empty uri and same title. */
    public boolean matches(AudioItem other) {
        if (other == null || uri == null || "".equals(uri) || !uri.equals(other.uri)) {
            return false;
        }
        return (title == null) ? other.title == null : title.equals(other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
