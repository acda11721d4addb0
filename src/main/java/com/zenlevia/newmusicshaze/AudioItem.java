package com.zenlevia.newmusicshaze;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a playlist file that expands into streams, an audio
 * asset or an audio file at a url. Parcelable, so screens keep it in their state and intents.
 */
public class AudioItem implements Parcelable {

    /**
     * What an entry is. The stations' track type arrays name it in lower case.
     */
    public enum Kind {
        STREAM, PLAYLIST, ASSET, FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Kind fromType(String type) {
            return Kind.valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.FILE, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Kind kind;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String uri, String title, String description, Kind kind, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The one empty item; callers compare with it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * Only a file at a remote url can be downloaded into the audio cache.
     */
    public boolean isCacheable() {
        return kind == Kind.FILE && hasUrl();
    }

    /**
     * True when the uri is a web address that means something to whoever the item is shared with.
     */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Two items are the same track when they play the same uri under the same title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(kind.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
