package com.syrodor.lab.lagu.dangdut.newpallapa.koplo.terbaik.terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the app in Robolectric: storage is mounted, media files play for
 * TRACK_MS, the bound services are registered for binding, started services are run, and a
 * screen is started through its MAIN/LAUNCHER entry in the manifest.
 */
final class ScreenHost {
    static final int TRACK_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Every service start the app asked for, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    // The started IntentServices: each handles its intent on a worker thread, then stops itself.
    private final List<Service> workers = new ArrayList<>();
    /**
     * Shared by every start, so each startCommand gets a distinct id counting up from 1.
     */
    private int startId;
    /** The file the loopback server serves at any path but a status page's. */
    static final byte[] SONG = new byte[30000];
    /** How many requests the loopback server has answered. */
    final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    ScreenHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source any player gets reports TRACK_MS as its duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        register(AudioService.class);
        register(AudioCacheService.class);
    }

    // AudioService answers every other bind (the screens bind it with several actions).
    private void register(Class<? extends Service> type) {
        // Created once: the same instance answers binds and starts, and service() returns it.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        Intent intent = new Intent(app, type);
        if (type == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(intent));
        } else {
            // AudioCacheService is bound only for an intent like this one, with no action.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // A type not registered in the constructor gives null from the map and so a
        // NullPointerException.
        return (T) running.get(type.getName()).get();
    }

    /** Starts the screen the launcher lists under this class name, as a tap on its icon does. */
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        // setPackage keeps the query to this app's launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The leading dot keeps "Audio414906" from matching a class such as "XAudio414906".
            if (info.activityInfo.name.endsWith("." + screen)) {
                // A copy of main, so the screen gets the MAIN action and LAUNCHER category a tap
                // gives.
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
                // Lets the starts and binds made while the screen came up run before it is
                // returned.
                settle();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /** Runs the started services and the main looper until nothing more happens. */
    void settle() {
        // Always runs all 30 rounds (about 300 ms with the sleeps), so the workers get time to
        // start.
        until(() -> false, 30);
        // Then waits for every worker to stop itself; with no workers this holds at once.
        until(() -> workers.stream().allMatch(worker -> shadowOf(worker).isStoppedBySelf()));
        // what the last worker posted before it stopped
        until(() -> false, 2);
    }

    /** Runs the started services, the workers and the main looper until done holds. */
    void until(BooleanSupplier done) {
        // 1000 rounds of at least 10 ms each, so this fails only after about 10 s.
        if (!until(done, 1000)) {
            throw new AssertionError("the app did not get there");
        }
    }

    private boolean until(BooleanSupplier done, int rounds) {
        for (int i = 0; i < rounds; i++) {
            // Idled first so posted work can ask for its starts, and again after them so what they
            // posted runs before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Each pending start is taken once; starts made while running others are taken in the
            // same loop.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                run(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // Only between rounds, so a condition that already holds returns without waiting.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    private void run(Intent intent) {
        // Only explicit intents: one with no component throws a NullPointerException here.
        String name = intent.getComponent().getClassName();
        // Robolectric lists each bindService as a started service too: the screens bind AudioService
        // with its START action and AudioCacheService with a plain intent, and a bind starts nothing.
        if (name.equals(AudioService.class.getName()) ? String.valueOf(intent.getAction()).endsWith(".audio.action.START")
                : (name.equals(AudioCacheService.class.getName()) && (intent.getAction() == null))) {
            return;
        }
        // Binds are left out above, so started holds real starts only.
        started.add(intent);
        ServiceController<? extends Service> controller = running.get(name);
        if (controller != null) {
            controller.withIntent(intent).startCommand(0, ++startId);
        } else {
            try {
                // Any other service must be an IntentService, built anew for each start.
                workers.add(Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent)
                        .create().startCommand(0, ++startId).get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Serves on loopback a stream's status page at /7.html and SONG at any other path, each with
     * this HTTP status; returns the server's base URL. stop() ends it.
     */
    String serve(int status) throws IOException {
        // Port 0 takes any free port; backlog 0 leaves it to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>3,1,7,100,2,128,Artist - Song</body></html>".getBytes() : SONG;
            // Every path gets the same status, an error one too, with the body still sent.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            // Does nothing when serve was never called.
            server.stop(0);
        }
    }

    /** The row of the track list at this position. */
    static View row(Activity screen, int index) {
        // Only rows present in the view tree count; an index past them throws
        // IndexOutOfBoundsException.
        return (View) find(screen.findViewById(R.id.recycler), R.id.row_title).get(index).getParent();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item with this title. */
    void pick(Activity screen, int index, int titleId) {
        // False when nothing handled the long-press.
        if (!row(screen, index).performLongClick()) {
            throw new AssertionError("row " + index + " has no context menu");
        }
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their text against the string, so the titles must be unique.
            if (items.getAdapter().getItem(i).toString().equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(titleId) + " in the context menu");
    }

    /** Saves the screen's playlist file as its manager keeps it, with these rows (file, title, type). */
    void savePlaylist(String screen, String... rows) throws IOException {
        // Strings past the last full triple are ignored: seven strings give two tracks.
        int n = rows.length / 3;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = rows[3 * i];
            titles[i] = rows[3 * i + 1];
            types[i] = rows[3 * i + 2];
            descriptions[i] = "";
        }
        // "Audio414906" gives "414906" and the folder "Audio414906/playlist_849782_671315_414906".
        String number = screen.substring("Audio".length());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist_849782_671315_" + number, screen);
        new Playlist.PlaylistLoader(builder.addTracks(files, titles, descriptions, types).build())
                .save(app, screen + "_playlist.json");
    }

    /** The views with this id under the view, top to bottom. */
    static List<View> find(View view, int id) {
        List<View> views = new ArrayList<>();
        // The children of a matching view are not searched; the order is depth first in child
        // order.
        if (view.getId() == id) {
            views.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(find(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return views;
    }

    /** The texts of the TextViews with this id under the view, top to bottom. */
    static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        for (View found : find(view, id)) {
            texts.add(((TextView) found).getText().toString());
        }
        return texts;
    }
}
