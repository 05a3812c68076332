/*
 * Base class that each screen test extends. Before each test it resets the EventBus default,
 * starts a StubServer, rewrites the static ApiConstants endpoints to it and feeds AudioRecord a
 * paced silent source. A subclass then calls startMain to build MainActivity and find its WebView.
 * idle and waitFor drive the main looper while the app and server work. After each test the
 * activity is torn down before the server stops. RecordingWebView, installed as the WebView shadow
 * by @Config, keeps every loaded URL for loadedUrls.
 */
package com.example.record;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.example.record.activity.MainActivity;
import com.example.stubs.StubServer;
import com.fenvatec.yixuedabian.Activity.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the loopback servers, points the app's settings at them and runs MainActivity as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    protected StubServer server;
    /**
     * Set only by startMain; stays null when a test never starts the activity, which stopAll
     * checks.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // A fresh EventBus for each test: one whose main-thread delivery was cut off when an earlier
        // test ended would deliver nothing more.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        // Clearing the static field makes the next EventBus.getDefault() build a new bus.
        defaultInstance.set(null, null);
        server = StubServer.start();
        // Must run before startMain, since the app reads these static fields; every URL is built
        // from this test's server base, and orderCodeUrl keeps %s as a format slot.
        ApiConstants.webUrl = server.base() + "/";
        ApiConstants.dataVersionUrl = server.base() + "/ver.js";
        ApiConstants.apiUrl = server.base();
        ApiConstants.unifiedOrderUrl = server.base() + "/pay/unifiedorder";
        ApiConstants.orderCodeUrl = server.base() + "/GetCodeByOrderId.aspx?orderid=%s";
        // The microphone: silence at the pace a real one gives it (16-bit mono, 8 kHz).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    // At 8 kHz, 16-bit mono, a second is 16000 bytes, i.e. 16 bytes per
                    // millisecond: a 3200-byte read sleeps 200 ms. Math.max keeps reads under 16
                    // bytes from sleeping 0 ms.
                    Thread.sleep(Math.max(1, size / 16));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the read still reports its full size.
                    Thread.currentThread().interrupt();
                }
                // Reports every requested byte as read without writing into audioData.
                return size;
            }
        });
    }

    @After
    public void stopAll() {
        if (controller != null) {
            // Runs the activity's own teardown through pause, stop and destroy, before the server
            // it talks to goes away.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected MainActivity startMain() {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView);
        // Runs messages posted during startup before the caller looks at the screen.
        idle();
        return activity;
    }

    protected void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 30-second wall-clock limit. Each pass runs queued main-looper work, then sleeps 20 ms
        // so work on other threads can move on.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected List<String> loadedUrls() {
        // The cast holds because @Config installs RecordingWebView as the shadow of every WebView.
        return ((RecordingWebView) shadowOf(webView)).urls;
    }

    /** Keeps every URL the app loads, the javascript: calls among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Kept in call order, then passed to ShadowWebView so getLastLoadedUrl and the rest
            // still see it.
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
