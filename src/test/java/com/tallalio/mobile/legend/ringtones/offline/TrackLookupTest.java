/*
 * Exercises the Downloader, AssetMetadataTask and RemoteMetadataTask lookups against a loopback
 * HTTP server and bundled assets. Each test registers handlers with serve and queues tasks on the
 * single worker via executeOnExecutor. It then calls finish, which drains the worker and runs the
 * main-looper callbacks that deliver results. Results land in delivered as objects and errors as
 * "url code" strings, so assertions compare that one list.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackLookupTest {

    /**
     * One thread runs the tasks in submission order, which keeps the order of deliveries fixed
     * when a test queues several tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Records results and failures in one list, so a test can check both how many callbacks fired
     * and in what order.
     */
    private final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
        @Override
        public void onTrackResult(TrackResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String url, int errorCode) {
            delivered.add(url + " " + errorCode);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The handler counts down asked when the request arrives, then holds the response until go
     * opens or five seconds pass. This lets a test act while a request is in flight; an interrupt
     * just sends the response early.
     */
    private void serve(String path, int code, byte[] body, CountDownLatch asked, CountDownLatch go) {
        server.createContext(path, exchange -> {
            asked.countDown();
            try {
                go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Headers, with the body length, must be sent before the body is written.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private void serve(String path, int code, String body) {
        // A latch of zero never blocks, so this overload answers at once.
        serve(path, code, body.getBytes(StandardCharsets.UTF_8), new CountDownLatch(1), new CountDownLatch(0));
    }

    /** Waits for the worker to finish, then runs what it posted to the UI thread. */
    private void finish() throws Exception {
        // shutdown lets queued tasks run to the end but accepts no new ones, so finish works once
        // per test.
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        // Callbacks the tasks posted to the paused main looper run only here, so delivered is
        // empty before this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tiny "MP3": 64 bytes of audio after an ID3v2.4 tag, or before an ID3v1 tag. */
    private static byte[] taggedMp3(boolean v2) throws Exception {
        // Title, artist and album go into both tags through the shared ID3v1 interface; the year
        // is set separately because the ID3v2.4 tag takes it as recording time.
        ID3v1Tag v1 = new ID3v1Tag();
        ID3v24Tag v24 = new ID3v24Tag();
        for (ID3v1 tag : new ID3v1[] {v1, v24}) {
            tag.setTitle("Morning Bell");
            tag.setArtist("The Ringers");
            tag.setAlbum("Tones");
        }
        v1.setYear("2018");
        v24.setRecordingTime("2018");
        byte[] tag = v2 ? v24.toBytes() : v1.toBytes();
        // With v2 the tag comes first and 64 zero bytes follow. Otherwise the 64 bytes come first
        // and the v1 tag sits at the end, where ID3v1 lives; for example, a 128-byte v1 tag gives
        // a 192-byte file with the tag at offset 64.
        byte[] file = new byte[tag.length + 64];
        System.arraycopy(tag, 0, file, v2 ? 0 : 64, tag.length);
        return file;
    }

    /**
     * Requires exactly one delivery, a TrackInfo carrying the values written by taggedMp3.
     */
    private void assertTags() {
        assertEquals(1, delivered.size());
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Morning Bell", info.title);
        assertEquals("The Ringers", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2018", info.year);
    }

    @Test
    public void streamLookupReadsStatusPage() throws Exception {
        // The body is a comma-separated list read as current listeners, online flag, peak, max,
        // unique and bitrate. Everything after the sixth field is the title, which is why "Band -
        // Song, Live" keeps its own comma.
        serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>");

        // The server answers only under /7.html, so a delivered result shows the lookup built that
        // page request from this stream URL.
        new Downloader(streamListener).executeOnExecutor(worker, base + "/;stream.mp3");
        finish();

        assertEquals(1, delivered.size());
        TrackResult result = (TrackResult) delivered.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Live", result.getSongTitle());
    }

    @Test
    public void streamLookupReportsEachFailureOnce() throws Exception {
        // One failure per case: a page without the comma data, a server with no handler, and a
        // port that nothing listens on.
        serve("/7.html", 200, "<html><body>Welcome</body></html>");
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.start();
        String noPage = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
        int closed;
        // Binding port 0 and closing at once yields a port that was just free, so a connection
        // there is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closed + "/";

        new Downloader(streamListener).executeOnExecutor(worker, base + "/");
        new Downloader(streamListener).executeOnExecutor(worker, noPage);
        new Downloader(streamListener).executeOnExecutor(worker, unreachable);
        finish();
        other.stop(0);

        // The codes are -3 for a page that cannot be parsed, -1 for a missing page and -2 for a
        // refused connection; each is reported once, in submission order.
        assertEquals(List.of(base + "/ -3", noPage + " -1", unreachable + " -2"), delivered);
    }

    @Test
    public void assetTagLookupReadsTheTracksTags() throws Exception {
        // openFd works only for an asset stored uncompressed; the expected tags are those in the
        // bundled file.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio313881/classic_bell.mp3");

        new AssetMetadataTask(delivered::add).executeOnExecutor(worker, asset);
        finish();

        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals(List.of("Classic Bell", "Legend Ringtones", "Classic Rings", "2024"),
                List.of(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteTagLookupReadsTheTracksTags() throws Exception {
        serve("/track.mp3", 200, taggedMp3(true), new CountDownLatch(1), new CountDownLatch(0));

        new RemoteMetadataTask(delivered::add).executeOnExecutor(worker, base + "/track.mp3");
        finish();

        assertTags();
    }

    @Test
    public void cancelledLookupDeliversNothing() throws Exception {
        // asked proves the request reached the server before cancel. go then releases the response
        // after cancel(true), and the cancelled task must deliver neither a result nor an error.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        serve("/7.html", 200, "<html><body>1,1,1,1,1,1,x</body></html>".getBytes(StandardCharsets.UTF_8), asked, go);

        Downloader task = new Downloader(streamListener);
        task.executeOnExecutor(worker, base + "/");
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        go.countDown();
        finish();

        assertEquals(List.of(), delivered);
    }
}
