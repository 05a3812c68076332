/*
 * Checks that starting the main activity inflates every view the other tests look up, loads the
 * server's root page into the WebView and registers the voice, video and forJS bridges.
 */
package com.example.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.fenvatec.yixuedabian.Activity.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainActivityFindsItsViewsLoadsThePageAndRegistersTheBridges() {
        startMain();
        int[] ids = {R.id.webView, R.id.lv_audios, R.id.btn_main_refresh, R.id.tv_internet_info,
                R.id.tv_recording_voice_length, R.id.btn_record, R.id.layout_recording_anim, R.id.layout_cover_bottom,
                R.id.layout_cover_top, R.id.layout_recorded, R.id.iv_voice, R.id.iv_recording_voice_left,
                R.id.iv_recording_voice_right, R.id.layout_title_audios, R.id.tv_question_title, R.id.tv_remind,
                R.id.sv_text_and_audios, R.id.btn_video_jump, R.id.tv_countdown, R.id.layout_countdown_jump,
                R.id.layout_video, R.id.jcvideoplayer};
        for (int id : ids) {
            // Each failure names the missing view by its resource entry name.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        // The loaded page is the server's base address with a trailing slash.
        assertEquals(server.base() + "/", shadowOf(webView).getLastLoadedUrl());
        for (String bridge : new String[]{"voice", "video", "forJS"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
    }
}
