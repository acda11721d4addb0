/*
 * Tests ArtTask, which reads a stream's stats page and turns it into a StreamMetadata or an error
 * code, and the two tag lookups, MetadataTask and AssetInfoTask. Each test gets its own HTTP
 * server on a free port whose /7.html answers only when the User-Agent starts with "Mozilla", so a
 * passing stats test also shows that ArtTask asks for /7.html on the stream's host and port and
 * sends such an agent. page and status are set by the test thread before each run and read by the
 * server's thread when it answers.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Device device = new Device();
    private HttpServer server;
    private String stream;
    /** What the test server's 7.html answers, and with which status. */
    private volatile String page;
    /**
     * volatile because the server's handler runs on its own thread while the tests change these
     * fields between runs.
     */
    private volatile int status = 200;

    /** Like a Shoutcast server, it gives the stats page to browsers only. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never collide with StationServer on
        // 8000 or with each other.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Any other path or agent gets "ICY stream" with status 200; the status field is used
            // only for stats replies.
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html") && agent != null && agent.startsWith("Mozilla");
            byte[] body = (stats ? page : "ICY stream").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(stats ? status : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream URL itself is never the stats page; ArtTask has to reach /7.html from this
        // URL's host and port.
        stream = "http://localhost:" + server.getAddress().getPort() + "/station/1";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records what a stats task reports. */
    private static final class Stats implements ArtTask.TrackCallback {
        /**
         * code is an Integer so that null can mean onError was never called, which
         * statsPageFillsEveryField relies on.
         */
        StreamMetadata metadata;
        String text;
        Integer code;

        @Override
        public void onMetadata(StreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onError(String text, int code) {
            this.text = text;
            this.code = code;
        }
    }

    /**
     * Waits on metadata alone, so each error path must also deliver a StreamMetadata (the shared
     * empty one); otherwise the wait would never end.
     */
    private Stats stats(String url) {
        Stats stats = new Stats();
        new ArtTask(stats).execute(url);
        device.waitFor(() -> stats.metadata != null);
        return stats;
    }

    @Test
    public void statsPageFillsEveryField() {
        // Fields are read in order as current, status, peak, max, unique and bitrate; the title
        // keeps its own comma, so only the first six commas split fields.
        page = "<html><body>3,1,7,100,5,128,Artist - Song, Part 2</body></html>";
        Stats stats = stats(stream);
        assertNull(stats.code);
        StreamMetadata metadata = stats.metadata;
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void pagesThatAreNotStatsAreRememberedByTheirUrl() {
        page = "no page at all";
        Stats stats = stats(stream);
        // A body with no HTML gives -1 and the stream URL as text; the next case, HTML without a
        // stats line, gives -3.
        assertEquals(Integer.valueOf(-1), stats.code);
        assertEquals(stream, stats.text);
        // assertSame checks that errors hand back the one shared empty instance, not a fresh empty
        // object.
        assertSame(StreamMetadata.empty(), stats.metadata);

        page = "<html><body><h1>Welcome</h1></body></html>";
        stats = stats(stream);
        assertEquals(Integer.valueOf(-3), stats.code);
        assertEquals(stream, stats.text);
        assertSame(StreamMetadata.empty(), stats.metadata);
    }

    @Test
    public void failuresThatMayPassAreNotRemembered() throws IOException {
        // Binding port 0 and closing the socket leaves a port that nothing listens on, so the
        // request is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Stats refused = stats("http://localhost:" + closedPort + "/station/1");
        assertEquals(Integer.valueOf(-2), refused.code);
        assertSame(StreamMetadata.empty(), refused.metadata);

        page = "<html><body>Service unavailable</body></html>";
        // A 503 stats reply gives the same code -2 as a refused connection.
        status = 503;
        assertEquals(Integer.valueOf(-2), stats(stream).code);
    }

    @Test
    public void inlineListenerGetsTheMetadataOrTheEmptyOne() {
        StreamMetadata[] got = new StreamMetadata[1];
        page = "<html><body>0,0,0,0,0,0,Night Song</body></html>";
        // ArtTask.TrackCallback can be written as a lambda, so onMetadata is its only abstract
        // method; errors reach such a listener only as StreamMetadata.empty().
        new ArtTask(metadata -> got[0] = metadata).execute(stream);
        device.waitFor(() -> got[0] != null);
        assertEquals("Night Song", got[0].getSongTitle());

        // Cleared so that the wait below sees the second task's result, not the first one's.
        got[0] = null;
        page = "<html><body><h1>Welcome</h1></body></html>";
        new ArtTask(metadata -> got[0] = metadata).execute(stream);
        device.waitFor(() -> got[0] != null);
        assertSame(StreamMetadata.empty(), got[0]);
    }

    @Test
    public void tagLookupReportsTheTagsOrRunsTheFailure() {
        String url = "http://localhost:8000/files/song.wav";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackDetails[] details = new TrackDetails[1];
        // The failure callback throws if it is called, so taking the wrong branch makes the test
        // fail.
        new MetadataTask(found -> details[0] = found, () -> { throw new AssertionError("failed"); }).execute(url);
        device.waitFor(() -> details[0] != null);
        assertEquals("The Band", details[0].artist);
        assertEquals("First Album", details[0].album);
        assertEquals("1999", details[0].year);

        String unreadable = "http://localhost:8000/files/broken.wav";
        // Failures are registered on the DataSource form of the URL, while the tags above were
        // registered on the plain string.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("unreadable"));
        boolean[] failed = new boolean[1];
        new MetadataTask(found -> { throw new AssertionError("found"); }, () -> failed[0] = true).execute(unreadable);
        device.waitFor(() -> failed[0]);
    }

    @Test
    public void assetLookupReadsTheTagsAndClosesTheDescriptor() throws IOException {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The tags are keyed on the descriptor with offset 0 and length 10, the same range the
        // asset declares, so the task has to open the retriever on exactly that range.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, 10), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        TrackDetails[] details = new TrackDetails[1];
        new AssetInfoTask(found -> details[0] = found, () -> { throw new AssertionError("failed"); }).execute(asset);
        device.waitFor(() -> details[0] != null);
        assertEquals("The Band", details[0].artist);
        // An invalid descriptor after the lookup shows that AssetInfoTask closed it.
        assertFalse(asset.getFileDescriptor().valid());
    }
}
