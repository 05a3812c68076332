package com.example.record.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.example.record.CodeResult;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.greenrobot.eventbus.EventBus;

/**
 * 引导视频播放器：引导模式下引导视频播完后接着播放课程视频（videoUrl），并发出 CodeResult(9)。
 * Guide video player: in guidance mode, when the guide video ends it plays videoUrl and
 * posts CodeResult(9). "vip" is only kept and handed on to the full-screen copy.
 */
public class MyGSYVideoPlayer extends StandardGSYVideoPlayer {

    private boolean guidance;

    private boolean vip;

    private String videoUrl;

    public MyGSYVideoPlayer(Context context) {
        super(context);
    }

    public MyGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isGuidance() {
        return guidance;
    }

    public void setGuidance(boolean guidance) {
        this.guidance = guidance;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /**
     * 全屏播放：全屏副本使用给定的 vip、引导模式和视频地址。
     * Opens the full-screen copy with the given vip, guidance and video url.
     */
    public MyGSYVideoPlayer enterFullscreen(Context context, boolean actionBar, boolean statusBar, boolean vip, boolean guidance, String url) {
        // The cast holds only if the full-screen player is this class. The fields are set on that
        // returned player from the arguments, not copied from this one.
        MyGSYVideoPlayer copy = (MyGSYVideoPlayer) startWindowFullscreen(context, actionBar, statusBar);
        copy.vip = vip;
        copy.guidance = guidance;
        copy.videoUrl = url;
        return copy;
    }

    //引导视频播放完毕，播放课程视频
    @Override
    protected void onAutoCompletion() {
        super.onAutoCompletion();
        if (guidance) {
            // Cleared before setUp so the course video's own completion does not re-enter this
            // branch and restart it.
            guidance = false;
            setUp(videoUrl, false, null, "");
            startPlayLogic();
            // Posted only after the course video has been set up and started.
            EventBus.getDefault().post(new CodeResult(9));
        }
    }
}
