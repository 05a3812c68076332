/*
 * Exercises the main activity's recording panel. The page's voice bridge shows questions, and the
 * record button starts and stops the microphone. Finished recordings are listed, stored on the
 * server and reported to the server and the page. Bridge methods are reached reflectively through
 * invoke. call follows invoke with idle, while invoke alone is used from a separate thread. record
 * sleeps in real time because the recorder runs on its own thread. recordOneAnswer treats the
 * page's getLishan call as the end of the upload chain.
 */
package com.example.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.record.beans.AudioBean;
import com.example.record.utils.MediaPlayUtil;
import com.fenvatec.yixuedabian.Activity.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.FutureTask;

public class RecordingTest extends AppTest {

    /**
     * Question JSON with guid, flag and content slots. appID 12, questionID 34 and RejoinID 56
     * reappear in the expected object keys and callbacks.
     */
    private static final String QUESTION = "{\"appID\":\"12\",\"guid\":\"%s\",\"questionID\":\"34\",\"RejoinID\":\"56\","
            + "\"flag\":\"%s\",\"recorded\":false,\"content\":\"%s\"}";
    /**
     * The two permissions a recording needs, either granted up front or passed back through
     * onRequestPermissionsResult.
     */
    private static final String[] RECORD = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void call(String bridgeName, String method, String... args) throws Exception {
        invoke(bridgeName, method, args);
        idle();
    }

    private void invoke(String bridgeName, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(bridgeName);
        // No arguments selects the no-arg method; otherwise the method taking one String is used.
        Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ListView list() {
        return (ListView) view(R.id.lv_audios);
    }

    private void showQuestion(String guid) throws Exception {
        call("voice", "getSingleParamsAndshow", String.format(QUESTION, guid, "flag1", "题目"));
    }

    /** Clicks record, waits the given time, clicks again. */
    private void record(long millis) throws Exception {
        view(R.id.btn_record).performClick();
        idle();
        Thread.sleep(millis);
        view(R.id.btn_record).performClick();
        idle();
    }

    private void recordOneAnswer() throws Exception {
        grant(RECORD);
        startMain();
        showQuestion("g1");
        // 1200 ms keeps the recording above the one-second minimum that
        // recordingUnderASecondIsNeitherListedNorUploaded checks.
        record(1200);
        waitFor("upload", () -> loadedUrls().contains("javascript:getLishan()"));
    }

    @Test
    public void questionPanelShowsTheNumberedQuestionOrTheCentredReminder() throws Exception {
        startMain();
        call("voice", "getSingleParamsAndshow", String.format(QUESTION, "g1", "flag2", "看图<img src='a.png'>"));
        TextView title = (TextView) view(R.id.tv_question_title);
        assertEquals(View.VISIBLE, view(R.id.sv_text_and_audios).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_record).getVisibility());
        // flag2 puts the number 2 and a dot before the content, and the img tag becomes exactly
        // one ImageSpan.
        assertTrue(title.getText().toString().startsWith("2.看图"));
        assertEquals(1, ((Spanned) title.getText()).getSpans(0, title.length(), ImageSpan.class).length);

        call("voice", "getSingleParamsAndshow", String.format(QUESTION, "g1", "flag4", "<b>总结</b>"));
        // flag4 shows the content as given, tags included, centred and with the reminder visible.
        assertEquals("<b>总结</b>", title.getText().toString());
        assertEquals(Gravity.CENTER, title.getGravity());
        assertEquals(View.VISIBLE, view(R.id.tv_remind).getVisibility());
    }

    @Test
    public void recordedAnswerIsListedAndUploaded() throws Exception {
        recordOneAnswer();
        assertEquals(1, list().getAdapter().getCount());
        String key = server.objectKeys().iterator().next();
        // Object keys take the form audio/<appID>/<digits>.mp3, here under appID 12 from QUESTION.
        assertTrue(key, key.matches("audio/12/\\d+\\.mp3"));
        // The stored object must exceed 44 bytes, the header size AudioRecorder reserves ahead of
        // the samples.
        assertTrue(server.object(key).length > 44);
        String callback = server.callbacks().get(0);
        assertTrue(callback, callback.startsWith("appID=12&guid=g1&questionID=34&filePath=http://audio-files.oss.example/" + key));
        // audioLen is the listed length in milliseconds reduced to whole seconds, e.g. 1234 ms
        // gives 1.
        long seconds = ((AudioBean) list().getAdapter().getItem(0)).getLength() / 1000;
        assertTrue(callback, callback.endsWith("&RejoinID=56&audioLen=" + seconds));
        // The upload's page call is the URL loaded just before the last one. JSON-escaped slashes
        // are undone before comparing.
        String upload = loadedUrls().get(loadedUrls().size() - 2).replace("\\/", "/");
        assertEquals("javascript:ioslxmp3up({\"audioUrl\":\"http://audio-files.oss.example/" + key + "\",\"audioTime\":" + seconds + "})", upload);
        assertTrue(ShadowToast.showedToast("上传成功！"));
    }

    @Test
    public void recordingUnderASecondIsNeitherListedNorUploaded() throws Exception {
        grant(RECORD);
        startMain();
        showQuestion("g1");
        // A zero-length recording falls under the one-second minimum. Having no adapter at all
        // also counts as an empty list.
        record(0);
        assertEquals("录音时间太短或操作错误!", ShadowToast.getTextOfLatestToast());
        assertTrue(list().getAdapter() == null || list().getAdapter().getCount() == 0);
    }

    @Test
    public void recordingWaitsForThePermission() throws Exception {
        startMain();
        showQuestion("g1");
        // Without the permissions the click only requests them, so the recording animation stays
        // hidden.
        view(R.id.btn_record).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.layout_recording_anim).getVisibility());
        activity.onRequestPermissionsResult(2, RECORD, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("权限不足,请到设置-应用程序-权限中开启录音及存储权限。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.layout_recording_anim).getVisibility());

        // Granting both permissions starts recording, which shows the animation and the top cover.
        activity.onRequestPermissionsResult(2, RECORD, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_recording_anim).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_cover_top).getVisibility());
    }

    @Test
    public void serverRefusalAndUploadFailureAreShown() throws Exception {
        grant(RECORD);
        startMain();
        // An empty guid makes the server refuse the callback, and the refusal is shown as a toast.
        showQuestion("");
        record(1100);
        waitFor("refusal", () -> ShadowToast.showedToast("用户未登录"));

        // With uploads failing, no object key is stored.
        server.failUploads(true);
        showQuestion("g1");
        record(1100);
        waitFor("failure", () -> ShadowToast.showedToast("上传失败"));
        assertTrue(server.objectKeys().isEmpty());

        // Toasts are cleared so the third attempt has to show the failure text anew.
        ShadowToast.reset();
        // Nothing is expected to answer on port 1 of the loopback address, so the request fails
        // with the same toast.
        ApiConstants.apiUrl = "http://127.0.0.1:1";
        showQuestion("g1");
        record(1100);
        waitFor("no server", () -> ShadowToast.showedToast("上传失败"));
    }

    @Test
    public void rowPlaysWithACountdownAndStopsOnASecondClick() throws Exception {
        recordOneAnswer();
        AudioBean bean = (AudioBean) list().getAdapter().getItem(0);
        // The shadow media player needs media info for the recording's path before it can play it.
        // With the length set to 3500 ms, one second of looper time later the label reads 2".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bean.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        bean.setLength(3500);
        // The row is built after setLength, so it shows the new length.
        View row = list().getAdapter().getView(0, null, list());
        TextView length = row.findViewById(R.id.tv_recorded_voice_length);
        row.findViewById(R.id.layout_recorded).performClick();
        assertTrue(MediaPlayUtil.getInstance().isPlaying());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_voice_anim).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2\"", length.getText().toString());

        // A second click on the same row stops playback and restores the still icon and the list's
        // length text.
        row.findViewById(R.id.layout_recorded).performClick();
        idle();
        assertFalse(MediaPlayUtil.getInstance().isPlaying());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_voice).getVisibility());
        assertEquals(bean.getAudioLenInList(), length.getText().toString());
    }

    @Test
    public void simulatedDefenseRecordsUntilStoppedAndUploadsWithTheTestIds() throws Exception {
        grant(RECORD);
        startMain();
        // This call starts recording at once, without the record button, and tells the page
        // through toAndroidCancelVoice(true).
        call("voice", "getParamsAudioshow", "{\"appID\":\"12\",\"guid\":\"g1\",\"appEName\":\"med\",\"allTestID\":7,"
                + "\"JDTestID\":8,\"StyleType\":\"A\",\"cptID\":9,\"styleID\":10}");
        assertEquals(View.VISIBLE, view(R.id.layout_recording_anim).getVisibility());
        assertTrue(loadedUrls().contains("javascript:toAndroidCancelVoice(true)"));
        Thread.sleep(1100);
        call("voice", "stopRecord");
        assertEquals(View.GONE, view(R.id.layout_recording_anim).getVisibility());
        waitFor("callback", () -> !server.callbacks().isEmpty());
        // The test ids from the call follow audioLen, which must be at least 1.
        assertTrue(server.callbacks().get(0).matches(".*&audioLen=[1-9]\\d*&appEName=med&allTestID=7&JDTestID=8&StyleType=A&cptID=9&styleID=10"));
    }

    @Test
    public void hideClosesThePanelAndDeleteEmptiesTheList() throws Exception {
        recordOneAnswer();
        call("voice", "hide", "{}");
        assertEquals(View.GONE, view(R.id.sv_text_and_audios).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_record).getVisibility());
        // The page calls from its own thread; the list drawn meanwhile must match its adapter.
        FutureTask<Object> page = new FutureTask<>(() -> {
            invoke("voice", "deleteRecordedAudio", "{}");
            return null;
        });
        new Thread(page).start();
        // get waits for the page thread and rethrows anything it hit.
        page.get();
        // Growing the bounds by a pixel forces a new layout pass. During that pass a ListView
        // whose adapter changed without notification throws, which would fail the test here.
        list().layout(0, 0, list().getWidth() + 1, list().getHeight() + 1);
        idle();
        assertEquals(0, list().getAdapter().getCount());
        // Deleting also removes the recorded files from the AudioRecorder directory on external
        // storage.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "AudioRecorder").listFiles().length);
    }
}
