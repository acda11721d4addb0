package com.zenlevia.newmusicshaze;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of stations with the current position and the shuffle and repeat modes that
 * move it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the position moves on: a listener's request, or the end of the track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Where the list comes from: the screen's resource arrays, expanded and refreshed by its
     * playlist manager.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    private static final Random random = new Random();

    /**
     * The class name of the screen that owns the list.
     */
    public String id;
    public String name;
    /**
     * The assets folder that asset entries are relative to.
     */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Screens call this before they compare playlists; there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when the track types name a playlist file, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        int files = resources.getStringArray(filesResId).length;
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two lists are the same playlist when they belong to the same screen, even as different
     * objects (one loaded from a file, one expanded).
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Identity: the very same list object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves to the next entry as the modes say. Returns false when the list has ended (past the
     * last entry unless repeating all tracks), leaving the position where it was.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            if (!isValidIndex(currentIndex)) {
                currentIndex = random.nextInt(items.size());
                return true;
            }
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous entry; from the first one it wraps to the last only when repeating
     * all tracks.
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist: screens from their resource arrays, managers from the arrays' strings,
     * expanding every playlist-file entry into the streams it lists.
     */
    public static class PlaylistBuilder {
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String id;
        public String name;
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /**
         * A screen's builder; the list belongs to that screen unless id is set otherwise.
         */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one entry per file; the four arrays run in step.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.fromType(types[i]), null, null, null));
            }
            return this;
        }

        /**
         * Fetches every playlist file over HTTP and puts its streams in its place. Returns null
         * when a playlist file can't be read, or when the build was cancelled.
         */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            List<AudioItem> built = new ArrayList<AudioItem>();
            try {
                for (AudioItem item : items) {
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    if (item.kind == AudioItem.Kind.PLAYLIST) {
                        expand(item, built);
                    } else {
                        built.add(item);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist(built);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * A .pls lists FileN= and TitleN= lines; an .m3u lists one url per line between comments.
         */
        private static void expand(AudioItem playlistFile, List<AudioItem> out) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistFile.uri).openConnection();
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) {
                        files.add(line.substring(line.indexOf('=') + 1));
                    } else if (line.matches("(?i)title\\d+=.*")) {
                        titles.add(line.substring(line.indexOf('=') + 1));
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("(?i)[a-z]+\\d*=.*")) {
                        files.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (int i = 0; i < files.size(); i++) {
                String title = i < titles.size() ? titles.get(i) : playlistFile.title;
                out.add(new AudioItem(files.get(i), title, playlistFile.description, AudioItem.Kind.STREAM, null, null, null));
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * May be called from another thread; build() stops before its next entry.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a playlist with its save time as JSON in the app's files folder, and reads it back:
     * load() reads the file and its timestamp, getPlaylist() the entries.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
                    text.append(line);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray entries = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    items.add(new AudioItem(entry.getString("uri"), entry.getString("title"), entry.getString("description"),
                            AudioItem.Kind.valueOf(entry.getString("kind")), entry.optString("artist", null),
                            entry.optString("album", null), entry.optString("year", null)));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("source", playlist.source == null ? null : playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray entries = new JSONArray();
                for (AudioItem item : playlist.items) {
                    entries.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("kind", item.kind.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", entries);
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
