package com.zenlevia.newmusicshaze;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast stats: for a stream at http://host:port/... it reads
 * http://host:port/7.html, whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE.
 */
public class ArtTask extends TrackInfoTask<String> {
    /** The reply is no HTML body; asking again would give the same. */
    private static final int NOT_HTML = -1;
    /** The stats could not be fetched this time (no connection, I/O or HTTP error). */
    private static final int UNREACHABLE = -2;
    /** The body is not the stats form; asking again would give the same. */
    private static final int NOT_STATS = -3;

    /**
     * Receives the stats, or the error and then the empty metadata.
     */
    public interface TrackCallback {
        void onMetadata(StreamMetadata metadata);

        void onError(String text, int code);
    }

    private final TrackCallback callback;
    private String url;

    public ArtTask(TrackInfoListener listener) {
        super(listener);
        this.callback = null;
    }

    public ArtTask(TrackCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    Object lookUp(String streamUrl) throws Exception {
        url = streamUrl;
        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Shoutcast servers answer 7.html to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static StreamMetadata parse(String html) throws BadReply {
        String lower = html.toLowerCase(java.util.Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            throw new BadReply(NOT_HTML);
        }
        // The song title comes last and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            throw new BadReply(NOT_STATS);
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            throw new BadReply(NOT_STATS);
        }
    }

    @Override
    void found(Object result) {
        callback.onMetadata((StreamMetadata) result);
    }

    @Override
    void failed(Exception failure) {
        // The screens remember the url on the lasting codes and skip it afterwards.
        callback.onError(url, failure instanceof BadReply ? ((BadReply) failure).code : UNREACHABLE);
        callback.onMetadata(StreamMetadata.empty());
    }

    /**
     * A reply that is not the stats form, with its error code.
     */
    private static final class BadReply extends Exception {
        final int code;

        BadReply(int code) {
            this.code = code;
        }
    }
}
