/*
 * Tests the mp3 download behind the play button for a premium user with both permissions granted.
 * A local HttpServer plays the mp3 host: it records each request URI, answers with a switchable
 * status, and can hold a response after its first four bytes. The tests check the progress dialog,
 * the name of the finished file in the files directory, that a complete file skips the download,
 * and the toasts for a 404, for an unwritable directory and for no network.
 */
package org.renralio.meditation.yii_king_tao.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.renralio.meditation.yii_king_tao.Screens.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralio.meditation.yii_king_tao.R;
import org.renralio.meditation.yii_king_tao.ui.main.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The mp3 server is a local HttpServer, reached through the JVM's HTTP proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class Mp3ManagerTest {

    /**
     * Served as the whole file; the download must write exactly these bytes.
     */
    private final byte[] mp3 = "ID3 meditation bytes".getBytes();
    /**
     * Synchronized because the server thread adds to it while the test thread reads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile because it is set by the test thread and read by the server's handler thread.
     */
    private volatile int status = 200;
    /** Holds a download after its first bytes until counted down. */
    private volatile CountDownLatch midway = new CountDownLatch(0);
    private HttpServer server;
    private String proxyHost, proxyPort;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, which is read back when the proxy is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // A 200 declares the full length of the bytes; any other status sends -1, meaning no
            // body.
            exchange.sendResponseHeaders(status, status == 200 ? mp3.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(mp3, 0, 4);
                exchange.getResponseBody().flush();
                try {
                    // Waits 10 s at most, so a test that never counts down still finishes.
                    midway.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.getResponseBody().write(mp3, 4, mp3.length - 4);
            }
            exchange.close();
        });
        server.start();
        // setProperty returns the previous value, which is kept so it can be restored after the
        // test.
        proxyHost = System.setProperty("http.proxyHost", "127.0.0.1");
        proxyPort = System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Releases any held response before the server stops.
        midway.countDown();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        // An unset property is cleared rather than set to null, which setProperty rejects.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    private static MainActivity premiumHexagramScreen() {
        MainActivity activity = hexagramScreen();
        // Premium is set directly so the purchase flow is skipped.
        activity.setPremiumStatus(true);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        return activity;
    }

    /** Runs the main looper until done holds, 10 s at most. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s bound; each round idles because the main looper
        // doesn't advance on its own.
        for (int waited = 0; waited < 1000 && !done.getAsBoolean(); waited++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the toast that closes a play. */
    private static void waitForToast(MainActivity activity, int closingToast) throws InterruptedException {
        String expected = activity.getString(closingToast);
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Asserted again so that a timeout shows up as a failure rather than a silent return.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsTheMeditationThenPlaysIt() throws Exception {
        MainActivity activity = premiumHexagramScreen();
        int n = hexaKey(activity);
        midway = new CountDownLatch(1);
        // performClick without idling, so the dialog can be checked while the download is held.
        view(activity, R.id.buttonPlay).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog message ends with a percent sign, that is, until progress has
        // been shown.
        waitUntil(() -> String.valueOf(shadowOf(dialog).getMessage()).endsWith("%"));
        // Half-way, the name that playMp3 takes for a complete copy is still free.
        assertFalse(new File(activity.getFilesDir(), n + "_en.mp3").exists());
        midway.countDown();

        waitForToast(activity, R.string.mp3_manager_download_finished);
        assertEquals(Collections.singletonList(Constant.MP3_URL_EN + n + ".mp3"), requests);
        // The file holds exactly the served bytes.
        assertArrayEquals(mp3, Files.readAllBytes(new File(activity.getFilesDir(), n + "_en.mp3").toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(n, shadowOf(activity).getNextStartedService().getIntExtra(MainActivity.HEXA_NUMBER, 0));
    }

    @Test
    public void reusesTheFileAndReportsA404AFailedWriteOrNoNetwork() throws Exception {
        MainActivity activity = premiumHexagramScreen();
        int n = hexaKey(activity);
        File file = new File(activity.getFilesDir(), n + "_en.mp3");
        Files.write(file.toPath(), mp3);
        // A complete file is already present, so play starts the service without any request.
        click(activity, R.id.buttonPlay);
        assertEquals(n, shadowOf(activity).getNextStartedService().getIntExtra(MainActivity.HEXA_NUMBER, 0));
        assertTrue(requests.isEmpty());

        file.delete();
        // A 404 must show the error toast, leave no file and start nothing.
        status = 404;
        click(activity, R.id.buttonPlay);
        waitForToast(activity, R.string.mp3_manager_download_error);
        assertEquals(1, requests.size());
        assertFalse(file.exists());
        assertNull(shadowOf(activity).getNextStartedService());

        status = 200;
        // Storage that can't be written: the files directory is now a plain file.
        File files = activity.getFilesDir();
        // delete succeeds because the failed download left the directory empty; the request is
        // still made, so the failure comes after the response.
        assertTrue(files.delete() && files.createNewFile());
        click(activity, R.id.buttonPlay);
        waitForToast(activity, R.string.mp3_manager_download_error);
        assertEquals(2, requests.size());

        // With no active network, play is refused before any request, so the count stays at 2.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        click(activity, R.id.buttonPlay);
        assertEquals(activity.getString(R.string.fragment_hexagram_activate_connexion), ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests.size());
    }
}
