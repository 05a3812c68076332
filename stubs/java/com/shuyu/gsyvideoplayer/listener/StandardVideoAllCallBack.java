// Plain stand-in for the GSYVideoPlayer video player, written for this project
// (the player plays through android.media.MediaPlayer): the events it reports.
package com.shuyu.gsyvideoplayer.listener;

/**
 * Events of a {@link com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer}. Each gets the
 * url being played; the extra objects are the title and the player view that reports it.
 * The stand-in reports only onClickStartIcon, onPrepared, onPlayError and onAutoComplete;
 * the rest are kept for the callers that implement them.
 */
public interface StandardVideoAllCallBack {

    void onClickStartIcon(String url, Object... objects);

    void onClickStartThumb(String url, Object... objects);

    void onClickBlank(String url, Object... objects);

    void onClickBlankFullscreen(String url, Object... objects);

    void onClickStartError(String url, Object... objects);

    void onClickStop(String url, Object... objects);

    void onClickStopFullscreen(String url, Object... objects);

    void onClickResume(String url, Object... objects);

    void onClickResumeFullscreen(String url, Object... objects);

    void onClickSeekbar(String url, Object... objects);

    void onClickSeekbarFullscreen(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    void onEnterFullscreen(String url, Object... objects);

    void onQuitFullscreen(String url, Object... objects);

    void onQuitSmallWidget(String url, Object... objects);

    void onEnterSmallWidget(String url, Object... objects);

    void onTouchScreenSeekVolume(String url, Object... objects);

    void onTouchScreenSeekPosition(String url, Object... objects);

    void onTouchScreenSeekLight(String url, Object... objects);

    void onPlayError(String url, Object... objects);

    void onPrepared(String url, Object... objects);
}
