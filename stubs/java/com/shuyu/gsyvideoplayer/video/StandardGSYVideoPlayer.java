// Plain stand-in for the GSYVideoPlayer video player, written for this project;
// it plays through android.media.MediaPlayer and builds its views in code.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.listener.StandardVideoAllCallBack;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A video view: a surface, a thumb shown until play starts, a start button in the middle and
 * a full-screen button in the bottom corner. One MediaPlayer per view, made when play starts.
 */
public class StandardGSYVideoPlayer extends FrameLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_AUTO_COMPLETE = 4;
    public static final int STATE_ERROR = 5;

    private static final List<WeakReference<StandardGSYVideoPlayer>> PLAYERS = new ArrayList<>();

    private final SurfaceView surfaceView;
    private final FrameLayout thumbContainer;
    private final ImageView startButton;
    private final ImageView fullscreenButton;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int state = STATE_NORMAL;
    private int seekOnPrepared;
    private boolean pauseWhenPrepared;
    private boolean pausedByHost;
    private boolean controlsShown;
    private int videoWidth;
    private int videoHeight;

    private String url;
    private String title;
    private boolean cacheWithPlay;
    private File cachePath;
    private StandardVideoAllCallBack callBack;
    private boolean rotateViewAuto = true;
    private boolean lockLand;
    private boolean showFullAnimation = true;

    // On a view in a layout: its full-screen copy while there is one.
    private StandardGSYVideoPlayer fullWindowPlayer;
    // On a full-screen copy: the view it was made from.
    private StandardGSYVideoPlayer originPlayer;
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private boolean hidStatusBar;
    private boolean hidActionBar;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                attachDisplay();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                attachDisplay();
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        startButton = new ImageView(context);
        startButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickStart();
            }
        });
        addView(startButton, new LayoutParams(dp(56), dp(56), Gravity.CENTER));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFullscreenCopy()) {
                    quitWindowFullscreen();
                } else {
                    startWindowFullscreen(getContext(), false, false);
                }
            }
        });
        addView(fullscreenButton, new LayoutParams(dp(40), dp(40), Gravity.BOTTOM | Gravity.END));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBlank();
            }
        });
        PLAYERS.add(new WeakReference<>(this));
        updateViews();
    }

    /** Sets what to play; stops what this view was playing. */
    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        releaseMedia();
        this.url = url;
        this.cacheWithPlay = cacheWithPlay;
        this.cachePath = cachePath;
        this.title = title;
        setState(STATE_NORMAL);
        return url != null && url.length() > 0;
    }

    /** Prepares the url given to setUp and plays it from the start. */
    public void startPlayLogic() {
        startAt(0);
    }

    public void onVideoPause() {
        if (fullWindowPlayer != null) {
            fullWindowPlayer.onVideoPause();
            return;
        }
        if (state == STATE_PLAYING) {
            pauseMedia();
            pausedByHost = true;
        } else if (state == STATE_PREPARING) {
            pauseWhenPrepared = true;
            pausedByHost = true;
        }
    }

    /** Goes on with a video that onVideoPause paused (not one the user paused). */
    public void onVideoResume() {
        if (fullWindowPlayer != null) {
            fullWindowPlayer.onVideoResume();
            return;
        }
        if (!pausedByHost) {
            return;
        }
        pausedByHost = false;
        if (state == STATE_PAUSE) {
            resumeMedia();
        } else if (state == STATE_PREPARING) {
            pauseWhenPrepared = false;
        }
    }

    /** Position in ms while playing or paused, else 0; a full-screen copy's while there is one. */
    public int getCurrentPositionWhenPlaying() {
        if (fullWindowPlayer != null) {
            return fullWindowPlayer.getCurrentPositionWhenPlaying();
        }
        if (mediaPlayer != null && (state == STATE_PLAYING || state == STATE_PAUSE)) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    /** One of the STATE_ constants; a full-screen copy's while there is one. */
    public int getCurrentState() {
        return fullWindowPlayer != null ? fullWindowPlayer.getCurrentState() : state;
    }

    /** Releases every player there is, and takes away any full-screen copy. */
    public static void releaseAllVideos() {
        List<StandardGSYVideoPlayer> players = new ArrayList<>();
        for (int i = PLAYERS.size() - 1; i >= 0; i--) {
            StandardGSYVideoPlayer player = PLAYERS.get(i).get();
            if (player == null) {
                PLAYERS.remove(i);
            } else {
                players.add(player);
            }
        }
        for (StandardGSYVideoPlayer player : players) {
            if (player.isFullscreenCopy()) {
                player.leaveWindow();
            }
            player.releaseMedia();
            player.setState(STATE_NORMAL);
        }
    }

    public void setVideoAllCallBack(StandardVideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    /** Shows the view over the player until play starts (again after it ends). */
    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            thumbContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public View getStartButton() {
        return startButton;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        this.rotateViewAuto = rotateViewAuto;
    }

    /** Whether a full-screen copy holds the screen in landscape. */
    public void setLockLand(boolean lockLand) {
        this.lockLand = lockLand;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    public String getUrl() {
        return url;
    }

    /** The full-screen copy of this view while there is one, else null. */
    public StandardGSYVideoPlayer getFullWindowPlayer() {
        return fullWindowPlayer;
    }

    public boolean isFullscreenCopy() {
        return originPlayer != null;
    }

    /** On a full-screen copy: the view it was made from, else null. */
    protected StandardGSYVideoPlayer getOriginPlayer() {
        return originPlayer;
    }

    /**
     * Puts a new instance of this class over the whole Activity (android.R.id.content) with
     * the same url, callback and settings. If this view was playing (or paused or preparing)
     * the copy plays on from the same position and this view lets its player go.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        if (fullWindowPlayer != null) {
            return fullWindowPlayer;
        }
        Activity activity = findActivity(context);
        if (activity == null) {
            return null;
        }
        StandardGSYVideoPlayer copy;
        try {
            copy = getClass().getConstructor(Context.class).newInstance(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " needs a public (Context) constructor", e);
        }
        boolean started = state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_PREPARING;
        int position = getCurrentPositionWhenPlaying();
        cloneParams(copy);
        copy.originPlayer = this;
        releaseMedia();
        setState(STATE_NORMAL);

        copy.hideSystemUi(activity, actionBar, statusBar);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(copy, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        copy.setFocusableInTouchMode(true);
        copy.requestFocus();
        fullWindowPlayer = copy;
        if (started) {
            copy.startAt(position);
        }
        if (callBack != null) {
            callBack.onEnterFullscreen(url, title, copy);
        }
        return copy;
    }

    /**
     * Takes the full-screen copy away (called on the copy or on the view it was made from);
     * the view it was made from plays on from where the copy was, if the copy was playing.
     */
    public boolean quitWindowFullscreen() {
        if (fullWindowPlayer != null) {
            return fullWindowPlayer.quitWindowFullscreen();
        }
        StandardGSYVideoPlayer origin = originPlayer;
        if (origin == null) {
            return false;
        }
        boolean started = state == STATE_PLAYING || state == STATE_PAUSE || state == STATE_PREPARING;
        int position = getCurrentPositionWhenPlaying();
        leaveWindow();
        releaseMedia();
        setState(STATE_NORMAL);
        cloneParams(origin);
        origin.setState(STATE_NORMAL);
        if (started) {
            origin.startAt(position);
        }
        if (callBack != null) {
            callBack.onQuitFullscreen(url, title, origin);
        }
        return true;
    }

    /** Copies what to play and how to another player; subclasses add their own settings. */
    protected void cloneParams(StandardGSYVideoPlayer to) {
        to.url = url;
        to.title = title;
        to.cacheWithPlay = cacheWithPlay;
        to.cachePath = cachePath;
        to.callBack = callBack;
        to.rotateViewAuto = rotateViewAuto;
        to.lockLand = lockLand;
        to.showFullAnimation = showFullAnimation;
    }

    /** Called when the video has played to its end; reports onAutoComplete. */
    protected void onAutoCompletion() {
        releaseMedia();
        setState(STATE_AUTO_COMPLETE);
        if (callBack != null) {
            callBack.onAutoComplete(url, title, this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isFullscreenCopy() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                quitWindowFullscreen();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                fitSurface();
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseMedia();
        setState(STATE_NORMAL);
    }

    private void startAt(int positionMs) {
        releaseMedia();
        seekOnPrepared = positionMs;
        pauseWhenPrepared = false;
        pausedByHost = false;
        controlsShown = false;
        if (url == null || url.length() == 0) {
            playFailed();
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    mediaPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    onAutoCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    playFailed();
                }
                return true;
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                fitSurface();
            }
        });
        setState(STATE_PREPARING);
        try {
            player.setDataSource(url);
            attachDisplay();
            player.prepareAsync();
        } catch (Exception e) {
            playFailed();
        }
    }

    private void mediaPrepared() {
        if (seekOnPrepared > 0) {
            mediaPlayer.seekTo(seekOnPrepared);
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(STATE_PAUSE);
        } else {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
        if (callBack != null) {
            callBack.onPrepared(url, title, this);
        }
    }

    private void playFailed() {
        releaseMedia();
        setState(STATE_ERROR);
        if (callBack != null) {
            callBack.onPlayError(url, title, this);
        }
    }

    private void pauseMedia() {
        try {
            mediaPlayer.pause();
            setState(STATE_PAUSE);
        } catch (IllegalStateException e) {
            playFailed();
        }
    }

    private void resumeMedia() {
        try {
            mediaPlayer.start();
            controlsShown = false;
            setState(STATE_PLAYING);
        } catch (IllegalStateException e) {
            playFailed();
        }
    }

    private void releaseMedia() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        pauseWhenPrepared = false;
        pausedByHost = false;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    private void attachDisplay() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(surfaceHolder);
            } catch (RuntimeException e) {
                // no surface to draw on: sound only
            }
        }
    }

    private void clickStart() {
        boolean full = isFullscreenCopy();
        if (state == STATE_PLAYING) {
            if (callBack != null) {
                if (full) {
                    callBack.onClickStopFullscreen(url, title, this);
                } else {
                    callBack.onClickStop(url, title, this);
                }
            }
            pauseMedia();
        } else if (state == STATE_PAUSE) {
            if (callBack != null) {
                if (full) {
                    callBack.onClickResumeFullscreen(url, title, this);
                } else {
                    callBack.onClickResume(url, title, this);
                }
            }
            pausedByHost = false;
            resumeMedia();
        } else if (state == STATE_ERROR) {
            if (callBack != null) {
                callBack.onClickStartError(url, title, this);
            }
            startPlayLogic();
        } else if (state != STATE_PREPARING) {
            if (callBack != null) {
                callBack.onClickStartIcon(url, title, this);
            }
            startPlayLogic();
        }
    }

    private void clickBlank() {
        if (callBack != null) {
            if (isFullscreenCopy()) {
                callBack.onClickBlankFullscreen(url, title, this);
            } else {
                callBack.onClickBlank(url, title, this);
            }
        }
        if (state == STATE_PLAYING) {
            controlsShown = !controlsShown;
            updateViews();
        }
    }

    private void setState(int state) {
        this.state = state;
        if (state != STATE_PLAYING) {
            controlsShown = false;
        }
        updateViews();
    }

    private void updateViews() {
        boolean showThumb = state == STATE_NORMAL || state == STATE_AUTO_COMPLETE || state == STATE_ERROR;
        thumbContainer.setVisibility(showThumb ? VISIBLE : INVISIBLE);
        boolean showStart = state != STATE_PREPARING && (state != STATE_PLAYING || controlsShown);
        startButton.setVisibility(showStart ? VISIBLE : INVISIBLE);
        startButton.setImageResource(state == STATE_PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void fitSurface() {
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        int w = getWidth();
        int h = getHeight();
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
            if ((long) w * videoHeight > (long) h * videoWidth) {
                height = h;
                width = (int) ((long) h * videoWidth / videoHeight);
            } else {
                width = w;
                height = (int) ((long) w * videoHeight / videoWidth);
            }
        }
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            surfaceView.setLayoutParams(lp);
        }
    }

    private void hideSystemUi(Activity activity, boolean actionBar, boolean statusBar) {
        if (statusBar && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hidStatusBar = true;
        }
        if (actionBar && activity.getActionBar() != null && activity.getActionBar().isShowing()) {
            activity.getActionBar().hide();
            hidActionBar = true;
        }
        if (lockLand) {
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void leaveWindow() {
        Activity activity = findActivity(getContext());
        if (activity != null) {
            if (hidStatusBar) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (hidActionBar && activity.getActionBar() != null) {
                activity.getActionBar().show();
            }
            if (lockLand) {
                activity.setRequestedOrientation(savedOrientation);
            }
        }
        hidStatusBar = false;
        hidActionBar = false;
        if (originPlayer != null && originPlayer.fullWindowPlayer == this) {
            originPlayer.fullWindowPlayer = null;
        }
        originPlayer = null;
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
