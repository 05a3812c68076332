/*
 * Tests jobs MainActivity does for its page. At startup it checks the server's data version
 * against the stored one and clears the cache when it changed. It shows a refresh button on
 * main-frame load errors and keeps navigation on the page's own origin. Its "forJS", "video" and
 * "voice" bridges, called here by reflection as the page would, dial, copy, clear caches, report
 * versions and record. The back key opens an exit popup. Pause and destroy end recording and
 * playback. Files older than anything new are planted in the cache or AudioRecorder folder to see
 * whether each job deletes them.
 */
package com.example.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.example.record.activity.MyGSYVideoPlayer;
import com.example.record.utils.MediaPlayUtil;
import com.fenvatec.yixuedabian.Activity.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

public class PageJobsTest extends AppTest {

    private static SharedPreferences prefs() {
        // The preferences file where the app keeps Data and JSVersion, read anew on each check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("share_data", Context.MODE_PRIVATE);
    }

    private static File oldFile(File dir) throws Exception {
        dir.mkdirs();
        File file = new File(dir, "old.wav");
        file.createNewFile();
        // A modification time 1000 ms after the epoch.
        file.setLastModified(1000);
        return file;
    }

    private static File cacheFile() throws Exception {
        return oldFile(RuntimeEnvironment.getApplication().getCacheDir());
    }

    private static File recordDir() {
        // The AudioRecorder folder on external storage, where the tests look for recordings.
        return new File(Environment.getExternalStorageDirectory(), "AudioRecorder");
    }

    /** Calls a bridge method as the page does. */
    private void bridge(String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // Every public method with that name is invoked with the same args; one whose parameters
        // don't fit would throw IllegalArgumentException.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    private void clickInExitPopup(int id) {
        // Back must be consumed (true) and open the exit popup.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        idle();
    }

    private static void playable(String path) {
        // A 60000 ms duration with no preparation delay, so ShadowMediaPlayer can play that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void newDataVersionClearsTheCacheAndIsStored() throws Exception {
        // Differs from 20170722, which the next test treats as no change, so the cache must go and
        // the value be saved under Data.
        server.setDataVersion("20180101");
        File cached = cacheFile();
        startMain();
        // The check runs in the background, so the test waits for the stored value before looking
        // at the file.
        waitFor("Data stored", () -> "20180101".equals(prefs().getString("Data", null)));
        assertFalse(cached.exists());
    }

    @Test
    public void equalDataVersionIsStoredAndClearsNothing() throws Exception {
        server.setDataVersion("20170722");
        File cached = cacheFile();
        startMain();
        waitFor("Data stored", () -> "20170722".equals(prefs().getString("Data", null)));
        assertTrue(cached.exists());
    }

    @Test
    public void unreadableDataVersionChangesNothing() throws Exception {
        // With null the version can't be read, so nothing may be stored or deleted.
        server.setDataVersion(null);
        File cached = cacheFile();
        startMain();
        // There is no stored value to wait for, so a fixed sleep gives the background check time
        // before the looper is drained.
        Thread.sleep(1000);
        idle();
        assertFalse(prefs().contains("Data"));
        assertTrue(cached.exists());
    }

    @Test
    public void loadErrorShowsRefreshWhichLoadsThePageAgain() {
        startMain();
        View refresh = activity.findViewById(R.id.btn_main_refresh);
        View info = activity.findViewById(R.id.tv_internet_info);
        WebResourceError error = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An error on a sub-resource (not the main frame) must leave the page shown.
        client.onReceivedError(webView, request(false), error);
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, refresh.getVisibility());
        // Only a main-frame error hides the WebView (INVISIBLE, so it keeps its layout) and shows
        // refresh and the info text.
        client.onReceivedError(webView, request(true), error);
        idle();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.VISIBLE, info.getVisibility());

        // Cleared so the check below sees only what the button loads: exactly the base URL.
        loadedUrls().clear();
        refresh.performClick();
        idle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(List.of(server.base() + "/"), loadedUrls());
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(View.GONE, info.getVisibility());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Every method of the proxy returns mainFrame, which is the answer isForMainFrame needs.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, m, args) -> mainFrame);
    }

    @Test
    public void navigationStaysOnThePagesOwnOrigin() {
        startMain();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false lets the WebView load a URL with the page's scheme, host and port; another host,
        // or the same host over https, is taken over (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, server.base() + "/exam?id=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, server.base().replace("http:", "https:") + "/"));
    }

    @Test
    public void callDialsTheNumber() throws Exception {
        startMain();
        // ACTION_DIAL with a tel: URI only opens the dialer with the number filled in.
        bridge("forJS", "call", "10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
    }

    @Test
    public void cleanCacheFolderConfirmedClearsTheCache() throws Exception {
        startMain();
        File cached = cacheFile();
        bridge("forJS", "cleanCacheFolder", "cache");
        // Clearing happens only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(cached.exists());
        // The toast counts the deleted files, here the one old.wav.
        assertEquals("缓存已清除（1个文件）", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitPopupCleanDataAsksAndCancelClearsNothing() throws Exception {
        startMain();
        File cached = cacheFile();
        clickInExitPopup(R.id.btn_main_clean_data);
        // Cancelling the confirm keeps the file and shows no toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cached.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipCopiesTheTextAndSaysSoButIgnoresEmptyText() throws Exception {
        startMain();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // An empty string neither sets the clipboard nor toasts.
        bridge("forJS", "clip", "");
        assertFalse(clipboard.hasPrimaryClip());
        assertNull(ShadowToast.getTextOfLatestToast());

        bridge("forJS", "clip", "ABC-123");
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateAsksThePageToCheckTheVersion() throws Exception {
        startMain();
        // The answer goes back to the page as a javascript: URL loaded into the WebView.
        bridge("forJS", "update", "{}");
        // versionCode 5 in AndroidManifest.xml
        assertEquals("javascript:checkVersion(5,'5','1.4')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newerJsVersionClearsTheCacheAndIsStored() throws Exception {
        startMain();
        File cached = cacheFile();
        // With no JSVersion stored, 20170103 must count as newer, clearing the cache and being
        // saved; the next test expects 20170102 and an empty value to do nothing.
        bridge("forJS", "jsUpdated", "20170103");
        assertFalse(cached.exists());
        assertEquals("20170103", prefs().getString("JSVersion", null));
    }

    @Test
    public void jsVersionNotNewerOrEmptyChangesNothing() throws Exception {
        startMain();
        File cached = cacheFile();
        bridge("forJS", "jsUpdated", "20170102");
        bridge("forJS", "jsUpdated", "");
        assertTrue(cached.exists());
        assertFalse(prefs().contains("JSVersion"));
    }

    @Test
    public void remindUserForRefreshShowsTheLongReminder() throws Exception {
        startMain();
        bridge("forJS", "remindUserForRefresh", "{}");
        assertEquals("答辩若未结束刷新界面，将不保存当前的做题记录，需重新答题。", ShadowToast.getTextOfLatestToast());
        // The reminder uses the long duration.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void exitPopupRefreshDeletesRecordingsReloadsAndStopsTheVideo() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        File recording = oldFile(recordDir());
        // The "video" bridge gets the course URL and 1; the player's URL is then made playable so
        // its start button can reach STATE_PLAYING.
        bridge("video", "getVideoUrl", server.base() + "/course.mp4", 1);
        View videoLayout = activity.findViewById(R.id.layout_video);
        MyGSYVideoPlayer player = (MyGSYVideoPlayer) activity.findViewById(R.id.jcvideoplayer);
        playable(player.getUrl());
        player.getStartButton().performClick();
        idle();
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(MyGSYVideoPlayer.STATE_PLAYING, player.getCurrentState());

        // The exit popup's refresh must delete recordings, reload once, reset the player and hide
        // the video layout.
        clickInExitPopup(R.id.btn_main_refresh);
        assertFalse(recording.exists());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(MyGSYVideoPlayer.STATE_NORMAL, player.getCurrentState());
        assertEquals(View.GONE, videoLayout.getVisibility());
    }

    @Test
    public void pauseEndsTheRecordingAndStopsPlayback() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        // A JSON question from the page; after it the record button starts recording into
        // AudioRecorder.
        bridge("voice", "getSingleParamsAndshow", "{\"appID\":\"1\",\"guid\":\"g\",\"questionID\":\"2\","
                + "\"RejoinID\":\"3\",\"flag\":\"flag1\",\"recorded\":false,\"content\":\"q\"}");
        activity.findViewById(R.id.btn_record).performClick();
        idle();
        MediaPlayUtil playback = MediaPlayUtil.getInstance();
        playable("/answer.wav");
        // MediaPlayUtil is a singleton, so the activity can stop this same playback.
        playback.play("/answer.wav");
        assertTrue(playback.isPlaying());

        // Pausing alone, with no stop, must end both.
        controller.pause();
        assertFalse(playback.isPlaying());
        // Exactly one file, the finished recording, must be left.
        File[] files = recordDir().listFiles();
        assertEquals(1, files.length);
        // the recorder writes the WAV header on stop
        assertEquals("RIFF", new String(Files.readAllBytes(files[0].toPath()), 0, 4, "US-ASCII"));
    }

    @Test
    public void destroyUnregistersFromEventBusAndDeletesRecordings() throws Exception {
        startMain();
        File recording = oldFile(recordDir());
        assertTrue(EventBus.getDefault().isRegistered(activity));
        controller.pause().stop().destroy();
        // Nulled so stopAll does not run the destroyed activity through pause again.
        controller = null;
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertFalse(recording.exists());
    }
}
