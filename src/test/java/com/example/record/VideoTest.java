/*
 * Tests the guide-then-video player that the page's video bridge opens. open registers durations
 * for the guide file and the video URL with ShadowMediaPlayer, records each new player in last,
 * and calls getVideoUrl. startGuide then grants storage and presses start so the guide plays. Time
 * passes by advancing the main looper, and the state is read back from the activity's views.
 */
package com.example.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.record.activity.MyGSYVideoPlayer;
import com.fenvatec.yixuedabian.Activity.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

public class VideoTest extends AppTest {
    private static final String URL = "http://v.example/a.mp4";
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Shadow of the most recently created MediaPlayer, updated by the create listener set in open.
     */
    private ShadowMediaPlayer last;
    /**
     * Path the guide video is copied to on external storage.
     */
    private String guide;

    private void call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("video");
        // Every public bridge method with that name is invoked with the same arguments.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    /** A 5 s guide, then url as a VIP. */
    private void open(String url) throws Exception {
        guide = Environment.getExternalStorageDirectory() + "/guide.mp4";
        // Registering 5000 ms for the guide and 60000 ms for the URL lets the shadow players
        // prepare them. guideEndPlaysUrlAndLeavesGuideMode waits out the guide's 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(guide), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> last = shadow);
        startMain();
        call("getVideoUrl", url, 1);
    }

    private void startGuide() throws Exception {
        grant(STORAGE);
        open(URL);
        player().getStartButton().performClick();
        idle();
    }

    private MyGSYVideoPlayer player() {
        return (MyGSYVideoPlayer) activity.findViewById(R.id.jcvideoplayer);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.tv_countdown)).getText().toString();
    }

    private void time(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void playing(String path) {
        assertEquals(DataSource.toDataSource(path), last.getDataSource());
        assertEquals(State.STARTED, last.getState());
    }

    private void guideModeLeft() {
        assertEquals(View.GONE, shown(R.id.layout_countdown_jump));
        assertEquals(View.GONE, shown(R.id.btn_video_jump));
    }

    private boolean coverShown() {
        // The cover is the ImageView whose drawable came from the video_cover resource.
        return player().findViewByPredicate(v -> v instanceof ImageView
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.video_cover).isShown();
    }

    @Test
    public void grantCopiesOnceShowsCoverStartCountsDown() throws Exception {
        grant(STORAGE);
        open(URL);
        File file = new File(guide);
        // Granting storage copies the guide from the app's assets, byte for byte.
        assertArrayEquals(activity.getAssets().open("guide.mp4").readAllBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(View.VISIBLE, shown(R.id.layout_video));
        assertTrue(coverShown());
        // Overwriting the copy with one byte and opening again shows that an existing file is not
        // copied over.
        Files.write(file.toPath(), new byte[1]);
        call("getVideoUrl", URL, 1);
        assertEquals(1, file.length());

        player().getStartButton().performClick();
        idle();
        playing(guide);
        time(1000);
        // The countdown starts at 153, as hideVideoReleasesHidesAndResetsCountdown shows, and
        // drops by one per second. It reads 152s after 1000 ms and 151s after 2000 ms, when the
        // jump button also becomes visible.
        assertEquals("152s", countdown());
        assertEquals(View.VISIBLE, shown(R.id.layout_countdown_jump));
        assertEquals(View.INVISIBLE, shown(R.id.btn_video_jump));
        time(1000);
        assertEquals("151s", countdown());
        assertEquals(View.VISIBLE, shown(R.id.btn_video_jump));
    }

    @Test
    public void emptyUrlOrDeniedStorageShowsToast() throws Exception {
        open("");
        assertEquals("获取视频地址失败！！", ShadowToast.getTextOfLatestToast());
        call("getVideoUrl", URL, 1);
        // Without storage, getVideoUrl asks for the permission; denial shows a toast and leaves
        // the panel hidden.
        activity.onRequestPermissionsResult(3, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("权限不足,请到设置-应用程序-权限中开启存储权限。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(R.id.layout_video));
    }

    @Test
    public void skipStopsGuideAndPlaysUrlAsVip() throws Exception {
        startGuide();
        time(1100);
        // The guide's player is kept before the skip, because last then moves to the player
        // created for the URL.
        ShadowMediaPlayer guidePlayer = last;
        activity.findViewById(R.id.btn_video_jump).performClick();
        idle();
        assertEquals(State.END, guidePlayer.getState());
        playing(URL);
        assertTrue(player().isVip());
        guideModeLeft();
    }

    @Test
    public void guideEndPlaysUrlAndLeavesGuideMode() throws Exception {
        startGuide();
        // 5000 ms is the guide's registered duration, so the guide completes and the URL takes
        // over.
        time(5000);
        playing(URL);
        guideModeLeft();
    }

    @Test
    public void fullScreenCopyKeepsVipGuideAndUrl() throws Exception {
        startGuide();
        player().getFullscreenButton().performClick();
        // The full-screen copy is the second child of the content view.
        MyGSYVideoPlayer copy = (MyGSYVideoPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertTrue(copy.isVip() && copy.isGuidance());
        assertEquals(URL, copy.getVideoUrl());
    }

    @Test
    public void hideVideoReleasesHidesAndResetsCountdown() throws Exception {
        startGuide();
        time(2000);
        call("hideVideo", "{}");
        assertEquals(State.END, last.getState());
        assertEquals(View.GONE, shown(R.id.layout_video));
        assertEquals("153s", countdown());
    }

    @Test
    public void pausePausesAndReleasesJieCaoResumeGoesOn() throws Exception {
        startGuide();
        // A JieCao player is set as the first-floor player so the test can see pause clear it.
        JCVideoPlayerManager.FIRST_FLOOR_JCVD = new JCVideoPlayerStandard(activity);
        controller.pause();
        assertEquals(State.PAUSED, last.getState());
        assertNull(JCVideoPlayerManager.FIRST_FLOOR_JCVD);
        controller.resume();
        playing(guide);
    }
}
