/*
 * Drives LiveUpdate the way JS does and checks the results in the app's files directory. The
 * module is fetched from the same registry React builds, so it is wired as in the app. Before each
 * test, a loopback HTTP server on a free port starts and serves zips built in memory from a
 * path-to-bytes map; any other path gets a 404. Each call settles through a Promise proxy that
 * completes a future, and the test thread waits on that future while the download runs. A path
 * must be published with url() before the module fetches it.
 */
package hr.lanlelin.n223309;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixlazo.LiveUpdate.LiveUpdate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** LiveUpdate as JS calls it: the test plays the JS side and serves the zips on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    /**
     * Robolectric's application; updates and the preview are unpacked under its files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The context modules are created with; the progress test attaches a proxied Catalyst instance
     * to it first.
     */
    private final ReactApplicationContext reactContext = new ReactApplicationContext(app);
    /**
     * Response bodies keyed by request path; url() fills it and the server handler reads it.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Content of every zip entry, so unpacked files can be compared byte for byte with it.
     */
    private final byte[] bundle = new byte[5000];
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Seed 1 gives the same bytes on every run, so a failing comparison reproduces.
        new Random(1).nextBytes(bundle);
        // Port 0 lets the OS pick a free port, which url() reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; a hit declares its exact length before the
            // body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange on both paths, including the 404 one that never opened the
            // body stream.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops at once without waiting for open exchanges, so each test frees its port before the
        // next one binds.
        server.stop(0);
    }

    private String url(String path, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip must be closed before toByteArray, because closing writes the central directory
        // the reader needs.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(bundle);
            }
        }
        served.put(path, bytes.toByteArray());
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * This path is never put in the map, so every request for it gets a 404.
     */
    private String missingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.zip";
    }

    /** The Promise that JS hands in: completes with the resolved value, or "reject:" and the code. */
    private static Promise promise(CompletableFuture<Object> settled) {
        // The first resolve or reject completes the future, and later calls are ignored.
        // reject("Download error", ...) settles as "reject:Download error", and resolve(null)
        // settles as null.
        return MainApplicationTest.proxy(Promise.class, (p, method, args) ->
                settled.complete(method.getName().equals("resolve") ? args[0] : "reject:" + args[0]));
    }

    private static Object settle(CompletableFuture<Object> settled) throws Exception {
        // A promise that never settles fails the test with a timeout after ten seconds instead of
        // hanging.
        return settled.get(10, TimeUnit.SECONDS);
    }

    /** The download resolved with the bundle of files/{dir}/, which holds the zip's bytes, and the zip is gone. */
    private File assertUnpacked(CompletableFuture<Object> settled, String dir) throws Exception {
        // The promise is settled before any file is read, so the checks run only after the module
        // reports it is done.
        File bundleFile = files(dir + "/index.android.bundle");
        assertEquals(bundleFile.getAbsolutePath(), settle(settled));
        assertArrayEquals(bundle, Files.readAllBytes(bundleFile.toPath()));
        // The downloaded archive must be deleted once it has been extracted.
        assertFalse(files(dir + "/download.zip").exists());
        return bundleFile;
    }

    /** The module as React creates it from the app's registered packages. */
    private LiveUpdate module() {
        // The cast fails if the name "LiveUpdate" maps to another class.
        return (LiveUpdate) MainApplicationTest.registerModules(app, reactContext).getModule("LiveUpdate");
    }

    private File files(String path) {
        return new File(app.getFilesDir(), path);
    }

    @Test
    public void creatingTheModuleKeepsOnlyTheNewestUpdateOfThisVersionAndNewerOnes() {
        // With the installed version 1.0.0, the test expects the older version 0.9.0-1 and the
        // older build 1.0.0-2 to be deleted. The newest build 1.0.0-5, the newer version 2.0.0-1
        // and the non-matching "other" must stay.
        for (String name : new String[]{"0.9.0-1", "1.0.0-2", "1.0.0-5", "2.0.0-1", "other"}) {
            assertTrue(files("updates/" + name).mkdirs());
        }
        module();
        List<String> left = Arrays.asList(files("updates").list());
        // File.list() gives no order, so the names are sorted before comparing.
        left.sort(null);
        assertEquals(Arrays.asList("1.0.0-5", "2.0.0-1", "other"), left);

        // Once the installed version is reported as "1.0", creating the module again must delete
        // none of the three folders left.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        module();
        assertEquals(3, files("updates").list().length);
    }

    @Test
    public void downloadUpdatePackageUnpacksTheReleaseThatStartPicks() throws Exception {
        LiveUpdate liveUpdate = module();
        CompletableFuture<Object> settled = new CompletableFuture<>();
        // The build argument "7" becomes folder updates/1.0.0-7, the installed version and the
        // build joined by a dash.
        liveUpdate.downloadUpdatePackage(url("/u.zip", "index.android.bundle", "assets/logo.png"), "7", promise(settled));

        File bundleFile = assertUnpacked(settled, "updates/1.0.0-7");
        assertArrayEquals(bundle, Files.readAllBytes(files("updates/1.0.0-7/assets/logo.png").toPath()));
        // Being the only update of 1.0.0, build 7 becomes the bundle the app starts from.
        assertEquals(bundleFile.getAbsolutePath(), LiveUpdate.getJSBundleFile(app));

        CompletableFuture<Object> failed = new CompletableFuture<>();
        // A 404 must reject with the code "Download error".
        liveUpdate.downloadUpdatePackage(missingUrl(), "8", promise(failed));
        assertEquals("reject:Download error", settle(failed));
    }

    @Test
    public void downloadAndSavePreviewBundleUnpacksThePreview() throws Exception {
        // Before any preview exists, the preview path falls back to the asset bundle.
        assertEquals("assets://index.android.bundle", LiveUpdate.getPreviewBundleFile(app));
        CompletableFuture<Object> settled = new CompletableFuture<>();
        module().downloadAndSavePreviewBundle(url("/p.zip", "index.android.bundle"), promise(settled));

        File bundleFile = assertUnpacked(settled, "preview");
        assertEquals(bundleFile.getAbsolutePath(), LiveUpdate.getPreviewBundleFile(app));
    }

    @Test
    public void downloadWithProgressEmitsRisingProgressToJs() throws Exception {
        List<Double> progress = new ArrayList<>();
        // Checks each event's name and that it is delivered on the main looper, then records its
        // progress value.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = MainApplicationTest.proxy(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (p, method, args) -> {
                    assertEquals("currentDownloadProgress", args[0]);
                    assertTrue(Looper.getMainLooper().isCurrentThread());
                    return progress.add(((ReadableMap) args[1]).getDouble("progress"));
                });
        // The queue thread ignores every call, and the queue configuration returns it for every
        // getter.
        MessageQueueThread thread = MainApplicationTest.proxy(MessageQueueThread.class, (p, method, args) -> null);
        ReactQueueConfiguration queues = MainApplicationTest.proxy(ReactQueueConfiguration.class, (p, method, args) -> thread);
        // getJSModule returns the emitter, and every other Catalyst call gets the queue
        // configuration; this is set up before the module is created.
        reactContext.initializeWithInstance(MainApplicationTest.proxy(CatalystInstance.class, (p, method, args) ->
                method.getName().equals("getJSModule") ? emitter : queues));
        LiveUpdate liveUpdate = module();

        CompletableFuture<Object> settled = new CompletableFuture<>();
        liveUpdate.downloadAndSavePreviewBundleWithProgress(url("/p.zip", "index.android.bundle"), promise(settled));
        assertUnpacked(settled, "preview");
        // Events are posted to the main looper, which Robolectric runs only on idle(), so the list
        // is read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        // Expects more than two events, a first value below 100, values that never fall, and a
        // last value of exactly 100.
        assertTrue(progress.size() > 2 && progress.get(0) < 100);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100.0, progress.get(progress.size() - 1), 0);

        progress.clear();
        CompletableFuture<Object> failed = new CompletableFuture<>();
        liveUpdate.downloadAndSavePreviewBundleWithProgress(missingUrl(), promise(failed));
        assertEquals("reject:Download error", settle(failed));
        shadowOf(Looper.getMainLooper()).idle();
        // A failed download still emits exactly one event, at 0.
        assertEquals(Arrays.asList(0.0), progress);
    }

    @Test
    public void restartAppLoadsTheNewestUpdateInTheAppsInstanceManager() throws Exception {
        LiveUpdate liveUpdate = module();
        CompletableFuture<Object> settled = new CompletableFuture<>();
        ReactInstanceManager manager = MainApplicationTest.instanceManager(app);
        assertEquals("assets://index.android.bundle", MainApplicationTest.loadedBundle(manager));
        assertTrue(files("updates/1.0.0-3").mkdirs());

        // With no activity resumed, the test expects a "LiveUpdate-Restart" rejection, an
        // unchanged bundle and nothing queued on the main looper.
        liveUpdate.restartApp(promise(settled));
        assertEquals("reject:LiveUpdate-Restart", settle(settled));
        assertEquals("assets://index.android.bundle", MainApplicationTest.loadedBundle(manager));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Once an activity is resumed, the restart must switch the loader to update 1.0.0-3, post
        // work to the main looper and resolve with null.
        reactContext.onHostResume(activity);
        CompletableFuture<Object> restarted = new CompletableFuture<>();
        liveUpdate.restartApp(promise(restarted));
        assertEquals(files("updates/1.0.0-3/index.android.bundle").getAbsolutePath(),
                MainApplicationTest.loadedBundle(manager));
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(null, settle(restarted));
    }

    @Test
    public void aZipEntryOutsideTheDestinationFailsTheDownload() throws Exception {
        CompletableFuture<Object> settled = new CompletableFuture<>();
        // Extracted into updates/1.0.0-8, the entry "../evil.js" would land at updates/evil.js.
        // The test expects a rejection and no such file.
        module().downloadUpdatePackage(url("/evil.zip", "../evil.js", "index.android.bundle"), "8", promise(settled));
        assertEquals("reject:Download error", settle(settled));
        assertFalse(files("updates/evil.js").exists());
    }
}
