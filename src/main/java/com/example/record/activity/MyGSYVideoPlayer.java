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
        StandardGSYVideoPlayer copy = startWindowFullscreen(context, actionBar, statusBar);
        if (!(copy instanceof MyGSYVideoPlayer)) {
            return null;
        }
        MyGSYVideoPlayer player = (MyGSYVideoPlayer) copy;
        player.setVip(vip);
        player.setGuidance(guidance);
        player.setVideoUrl(url);
        return player;
    }

    @Override
    protected void cloneParams(StandardGSYVideoPlayer to) {
        super.cloneParams(to);
        if (to instanceof MyGSYVideoPlayer) {
            MyGSYVideoPlayer player = (MyGSYVideoPlayer) to;
            player.vip = vip;
            player.guidance = guidance;
            if (videoUrl != null) {
                player.videoUrl = videoUrl;
            }
        }
    }

    //引导视频播放完毕，播放课程视频
    @Override
    protected void onAutoCompletion() {
        super.onAutoCompletion();
        if (!guidance) {
            return;
        }
        guidance = false;
        String nextUrl = videoUrl;
        if ((nextUrl == null || nextUrl.length() == 0) && getOriginPlayer() instanceof MyGSYVideoPlayer) {
            nextUrl = ((MyGSYVideoPlayer) getOriginPlayer()).getVideoUrl();
        }
        if (nextUrl != null && nextUrl.length() > 0) {
            videoUrl = nextUrl;
            setUp(nextUrl, false, null, "");
            startPlayLogic();
        }
        EventBus.getDefault().post(new CodeResult(9));
    }
}
