/*
 * Tests AudioCacheService against a real HTTP server on the loopback address. The tests cover
 * downloading and deleting a file, saving the cache map and loading it into a new service, and
 * error handling for HTML or 404 answers. The cache service hands its work to other services:
 * FileDownloader, AudioCacheLoader and AudioCacheSaver. runStarted takes each one from the shadow
 * application and runs it by hand. await then idles the main looper until the matching local
 * broadcast arrives. Broadcasts are caught by a receiver registered in setUp, which records their
 * short names in received.
 */
package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru.";
    /**
     * 40000 bytes, filled in setUp with i cast to byte. The result repeats 0 to 255, so byte 300
     * holds 44.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Broadcast names with the prefix stripped, in arrival order. await consumes them.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Binds the loopback address on port 0, so the system picks a free port, which is read
        // back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get the audio bytes as audio/mpeg; every other path gets a
            // small HTML page.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Paths starting with /missing answer 404 but still send the body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // An intent matches only if the filter holds all of its categories, so adding DEFAULT lets
        // broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so ...AudioCache.broadcast.DOWNLOADED is recorded as
                // DOWNLOADED.
                received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Creates the service and takes it from its binder, as a screen's connection does. */
    private AudioCacheService bind() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder's serviceRef holds the service instance a client would use.
        return (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    private void send(AudioCacheService service, String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", url);
        // Delivered with no flags and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the next service the cache service started, as the system would. */
    private <T extends Service> void runStarted(Class<T> type) {
        // The next service the cache service asked to start. The class check fails the test if a
        // different one came first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds that service with the same intent and runs create and one start command, as the
        // system would.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Lets the workers and the main looper run until the cache service broadcasts name. */
    private void await(String name) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, at least ten seconds in all, because the
        // workers run on their own threads.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // remove consumes one occurrence, so waiting twice for the same name needs two
            // broadcasts.
            if (received.remove(name))
                return;
            Thread.sleep(10);
        }
        fail("no " + name + " broadcast, got " + received);
    }

    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = bind();
        String url = base + "/song.mp3";
        send(service, "DOWNLOAD", url);
        // The download is handed to a FileDownloader service, which is run here by hand.
        runStarted(FileDownloader.class);
        await("DOWNLOADED");
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(url));
        // The cached file holds exactly the bytes the server sent.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // asked again, the file is already in the cache: nothing is downloaded, no notification stays up
        send(service, "DOWNLOAD", url);
        assertNull(shadowOf(service).getLastForegroundNotification());

        // DELETE removes both the file and the cached mark.
        send(service, "DELETE", url);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cacheMapIsSavedToItsFileAndLoadsIntoANewService() throws Exception {
        String url = base + "/saved.mp3";
        AudioCacheService service = bind();
        // Setting the file starts an AudioCacheLoader. The file does not exist yet, so loading
        // ends in ERROR.
        service.setCurrentFile("saved_cache.json");
        runStarted(AudioCacheLoader.class);
        await("ERROR");
        // Marks the url by hand as a cached, downloaded item with progress 42.
        service.setCached(url, true);
        service.setItemState(url, CacheItem.CacheState.DOWNLOADED);
        service.setProgress(url, 42);
        // SAVE_CACHE needs no url; the saver service writes the map to the file.
        send(service, "SAVE_CACHE", null);
        runStarted(AudioCacheSaver.class);
        await("SAVED");
        assertTrue(app.getFileStreamPath("saved_cache.json").exists());

        // a new process: the old service is gone, nothing is registered, the map comes from the file
        service.onDestroy();
        // Clearing the map registered for this file means the fresh service has to load it from
        // disk.
        AudioCacheService.putCacheMap("saved_cache.json", null);
        AudioCacheService fresh = bind();
        fresh.setCurrentFile("saved_cache.json");
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(fresh.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getItem(url).state);
        // The item's state and progress survive the save and the load.
        assertEquals(42, fresh.getItem(url).progress);
    }

    @Test
    public void htmlOrNotFoundAnswerEndsInError() throws Exception {
        AudioCacheService service = bind();
        // An HTML answer and a 404 must both end in ERROR.
        for (String url : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            send(service, "DOWNLOAD", url);
            runStarted(FileDownloader.class);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isCached(url));
            // No partial file is left behind.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }
}
