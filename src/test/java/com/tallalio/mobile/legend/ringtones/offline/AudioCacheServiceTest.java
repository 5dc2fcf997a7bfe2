/*
 * Exercises AudioCacheService against a local JDK HTTP server: downloading, answering from the
 * cache, deleting, cancelling, rejecting an HTML reply, saving and reloading its map, and ignoring
 * loader results meant for another file. The cache hands its work to other services through start
 * intents; runNext plays the system's part by building and starting the next one, and tests then
 * wait for broadcasts or item status with waitFor. The static helpers P, runNext, waitFor and sent
 * are also used by the screen tests. The one shared state is the latch that holds "/slow.mp3"
 * halfway until a test or tearDown releases it.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tallalio.mobile.legend.ringtones.offline.CacheItem.ItemStatus;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's action, extra and broadcast names.
     */
    static final String P = "com.tallalio.mobile.legend.ringtones.offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down once; tearDown opens it in case a test did not, so no handler thread stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::reply);
        server.start();
        // Only created; tests send commands through command or call the service's methods
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops so a handler still waiting in "/slow.mp3"
        // can end.
        release.countDown();
        server.stop(0);
    }

    /** 2000 bytes; "/page" is text/html; "/slow.mp3" waits for the latch halfway. */
    private void reply(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 selects chunked encoding, so the client reads until the stream closes;
            // the two writes make 2000 bytes in all.
            exchange.sendResponseHeaders(200, 0);
            out.write(new byte[1000]);
            out.flush();
            if (path.equals("/slow.mp3")) {
                // The wait is capped at 5 seconds so a test that never releases the latch cannot
                // hang the handler.
                release.await(5, TimeUnit.SECONDS);
            }
            out.write(new byte[1000]);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        // Start id 1 is used each time; the action and extra names are built from P.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /** Starts the next service the code asked for, as the system would. */
    static ServiceController<? extends Service> runNext() throws Exception {
        // getNextStartedService removes the intent it returns, so each call takes the next queued
        // start, in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The recorded intent is passed on, so the started service sees the extras the cache put
        // in it.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. Idling the main looper each round lets
        // broadcasts and callbacks run while background threads work.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After a timeout this fails the test instead of letting it go on silently.
        assertTrue(condition.getAsBoolean());
    }

    /** The last broadcast of the action, or null. */
    static Intent sent(String action) {
        // Every matching broadcast replaces the earlier one, so the newest wins and null means
        // none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((P + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private List<String> statuses(String uri) {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only status broadcasts for this URI are kept, in the order they were sent.
            if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                names.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return names;
    }

    @Test
    public void downloadsThenAnswersFromCacheThenDeletes() throws Exception {
        String uri = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // runNext starts the downloader that the DOWNLOAD command queued.
        runNext();
        waitFor(() -> sent("AudioCache.broadcast.DOWNLOADED") != null);
        String path = sent("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(new File(cache.getCacheFolder()), new File(path).getParentFile());
        // 2000 bytes means both halves of the reply were saved.
        assertEquals(2000, new File(path).length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        // A second request for a cached URI is answered with ALREADY_IN_CACHE and the same path,
        // and no service is started.
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, sent("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        command("DELETE", "FROM_URI", uri);
        waitFor(() -> sent("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // Deletion keeps the record but resets it to READY.
        assertEquals(ItemStatus.READY, cache.getStatus(uri));
    }

    @Test
    public void savesItsMapOnDestroyAndLoadsItInANewInstance() throws Exception {
        // Switching files queues a loader; LOADED is awaited before entries are added.
        cache.switchCacheFile("test_cache.dat");
        runNext();
        waitFor(() -> sent("AudioCache.broadcast.LOADED") != null);
        cache.setPath("http://x/a.mp3", "/a.mp3");
        cache.setDownloaded("http://x/a.mp3", true);
        // Destroy queues a service that writes the map, and running it fills test_cache.dat.
        controller.destroy();
        runNext();
        waitFor(() -> app.getFileStreamPath("test_cache.dat").length() > 0);

        // A fresh instance loads the same file through the LOAD_CACHE command and its loader.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext();
        waitFor(() -> controller.get().isCached("http://x/a.mp3"));
        assertEquals("/a.mp3", controller.get().getFilePath("http://x/a.mp3"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        cache.downloadAudio(uri, false, false);
        // The controller is kept so later intents reach the same running downloader, with start
        // ids 2 and 3.
        ServiceController<? extends Service> downloader = runNext();
        waitFor(() -> cache.getStatus(uri) == ItemStatus.DOWNLOADING);
        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The server is released only after the cancel has been delivered; the item still ends
        // CANCELLED and the cache folder stays empty.
        release.countDown();
        waitFor(() -> cache.getStatus(uri) == ItemStatus.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertEquals(0, new File(cache.getCacheFolder()).list().length);
    }

    @Test
    public void cancelsADownloadStillQueued() throws Exception {
        String slow = url("/slow.mp3");
        String queued = url("/song.mp3");
        cache.downloadAudio(slow, false, false);
        ServiceController<? extends Service> downloader = runNext();
        waitFor(() -> cache.getStatus(slow) == ItemStatus.DOWNLOADING);
        // The second download is queued behind the blocked one (start id 2) and cancelled before
        // it runs (start id 3), while the slow one goes on to finish.
        cache.downloadAudio(queued, false, false);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cache.cancelDownload(queued);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        release.countDown();
        waitFor(() -> cache.getStatus(queued) == ItemStatus.CANCELLED);
        assertTrue(cache.isCached(slow));
        assertFalse(cache.isCached(queued));
    }

    @Test
    public void anHtmlReplyEndsInError() throws Exception {
        String uri = url("/page");
        cache.downloadAudio(uri, false, false);
        runNext();
        waitFor(() -> cache.getStatus(uri) == ItemStatus.ERROR);
        assertFalse(cache.isCached(uri));
        // The error broadcast's FILE extra carries the reply's content type.
        assertTrue(sent("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
    }

    @Test
    public void withoutNetworkNothingIsDownloadedButACachedFileIsDeleted() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network is the active one, so the cache sees no network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // downloadAudio returns false and no service is started.
        assertFalse(cache.downloadAudio(url("/song.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());

        File file = File.createTempFile("cached", ".mp3", app.getCacheDir());
        cache.setPath("http://x/a.mp3", file.getPath());
        cache.setDownloaded("http://x/a.mp3", true);
        // Deleting works offline, since it touches only the local file.
        assertTrue(cache.deleteCachedFile("http://x/a.mp3"));
        waitFor(() -> sent("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached("http://x/a.mp3"));
    }

    @Test
    public void deletingAMissingFileOnlyResetsTheRecord() {
        // The recorded path does not exist: deletion still returns true and resets the record, but
        // sends no DELETED broadcast.
        cache.setPath("http://x/a.mp3", "/gone/a.mp3");
        cache.setDownloaded("http://x/a.mp3", true);
        assertTrue(cache.deleteCachedFile("http://x/a.mp3"));
        assertFalse(cache.isCached("http://x/a.mp3"));
        assertEquals(ItemStatus.READY, cache.getStatus("http://x/a.mp3"));
        assertNull(sent("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void aLoaderResultForAnotherFileIsIgnored() {
        cache.switchCacheFile("mine.dat");
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("http://x/a.mp3", ItemStatus.READY);
        // The broadcast is built by hand in the form the loader sends it.
        Intent loaded = new Intent(P + "AudioCacheLoader.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.AUDIO_CACHE", map);
        // "other.dat" does not match the file set by switchCacheFile, so the map is dropped; idle
        // delivers the broadcast.
        app.sendBroadcast(loaded.putExtra(P + "extra.FILENAME", "other.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.containsItem("http://x/a.mp3"));
        // putExtra replaces FILENAME on the same intent, so only the file name differs.
        app.sendBroadcast(loaded.putExtra(P + "extra.FILENAME", "mine.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.containsItem("http://x/a.mp3"));
    }
}
