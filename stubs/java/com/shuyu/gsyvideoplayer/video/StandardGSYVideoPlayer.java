// Plain stand-in for the GSYVideoPlayer video player, written for this project;
// it plays through android.media.MediaPlayer and builds its views in code.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shuyu.gsyvideoplayer.listener.StandardVideoAllCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A video view: a surface, a thumb shown until play starts, a start button in the middle and
 * a full-screen button in the bottom corner. One MediaPlayer per view, made when play starts.
 */
public class StandardGSYVideoPlayer extends FrameLayout {

    public static final int STATE_NORMAL = 0, STATE_PREPARING = 1, STATE_PLAYING = 2, STATE_PAUSE = 3,
            STATE_AUTO_COMPLETE = 4, STATE_ERROR = 5;

    private static final WeakHashMap<StandardGSYVideoPlayer, Boolean> PLAYERS = new WeakHashMap<>();

    private final FrameLayout thumb;
    private final View startButton, fullscreenButton;
    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int state;
    private boolean fullscreenCopy;
    private String url, title;
    private StandardVideoAllCallBack callBack;
    private boolean rotateViewAuto, lockLand, showFullAnimation;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF000000);
        SurfaceView surface = new SurfaceView(context);
        addView(surface);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                display(h);
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                display(null);
            }
        });
        addView(thumb = new FrameLayout(context));
        startButton = button(android.R.drawable.ic_media_play, Gravity.CENTER);
        fullscreenButton = button(android.R.drawable.ic_menu_zoom, Gravity.BOTTOM | Gravity.END);
        startButton.setOnClickListener(v -> {
            if (callBack != null) {
                callBack.onClickStartIcon(url, title, this);
            }
            startPlayLogic();
        });
        fullscreenButton.setOnClickListener(v -> {
            if (fullscreenCopy) {
                ((ViewGroup) getParent()).removeView(this);
            } else {
                startWindowFullscreen(getContext(), false, false);
            }
        });
        PLAYERS.put(this, true);
        setState(STATE_NORMAL);
    }

    /** Sets what to play (no caching); stops what this view was playing. */
    public void setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        release();
        this.url = url;
        this.title = title;
        setState(STATE_NORMAL);
    }

    /** Plays the url given to setUp from the start. */
    public void startPlayLogic() {
        startAt(0);
    }

    public void onVideoPause() {
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
        }
        if (mediaPlayer != null) {
            setState(STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (state == STATE_PAUSE) {
            if (prepared) {
                mediaPlayer.start();
            }
            setState(prepared ? STATE_PLAYING : STATE_PREPARING);
        }
    }

    public int getCurrentPositionWhenPlaying() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getCurrentState() {
        return state;
    }

    /** Releases every player and takes away every full-screen copy. */
    public static void releaseAllVideos() {
        for (StandardGSYVideoPlayer player : new ArrayList<>(PLAYERS.keySet())) {
            player.release();
            player.setState(STATE_NORMAL);
            if (player.fullscreenCopy && player.getParent() != null) {
                ((ViewGroup) player.getParent()).removeView(player);
            }
        }
    }

    public void setVideoAllCallBack(StandardVideoAllCallBack callBack) {
        this.callBack = callBack;
    }

    /** Shown over the player until play starts and after it ends. */
    public void setThumbImageView(View view) {
        thumb.removeAllViews();
        thumb.addView(view);
    }

    public View getStartButton() {
        return startButton;
    }

    public View getFullscreenButton() {
        return fullscreenButton;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This flag is only stored and nothing in this stub reads it, whereas in GSYVideoPlayer it
     * lets the full-screen view follow device rotation.
     */
    public void setRotateViewAuto(boolean rotateViewAuto) {
        this.rotateViewAuto = rotateViewAuto;
    }

    /**
     * This flag is only stored here, whereas GSYVideoPlayer uses it to lock full screen to
     * landscape.
     */
    public void setLockLand(boolean lockLand) {
        this.lockLand = lockLand;
    }

    /**
     * This flag is only stored here, whereas GSYVideoPlayer uses it to animate entering and
     * leaving full screen.
     */
    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    /**
     * Puts a new instance of this class with the same url and callback over android.R.id.content;
     * if this view was playing, it stops and the copy plays on from there. The copy's full-screen
     * button removes it.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The actionBar and statusBar arguments are ignored in this stub, whereas GSYVideoPlayer
        // uses them to hide the action bar and status bar while in full screen.
        StandardGSYVideoPlayer copy;
        try {
            copy = getClass().getConstructor(Context.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        boolean started = mediaPlayer != null;
        int position = getCurrentPositionWhenPlaying();
        copy.fullscreenCopy = true;
        copy.setUp(url, false, null, title);
        copy.callBack = callBack;
        setUp(url, false, null, title);
        ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(copy,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (started) {
            copy.startAt(position);
        }
        return copy;
    }

    /** The video has played to its end: reports onAutoComplete. */
    protected void onAutoCompletion() {
        release();
        setState(STATE_AUTO_COMPLETE);
        if (callBack != null) {
            callBack.onAutoComplete(url, title, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
        setState(STATE_NORMAL);
    }

    private void startAt(int position) {
        release();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (position > 0) {
                mp.seekTo(position);
            }
            if (state == STATE_PREPARING) {
                mp.start();
                setState(STATE_PLAYING);
            }
            if (callBack != null) {
                callBack.onPrepared(url, title, this);
            }
        });
        player.setOnCompletionListener(mp -> onAutoCompletion());
        player.setOnErrorListener((mp, what, extra) -> {
            failed();
            return true;
        });
        setState(STATE_PREPARING);
        try {
            player.setDataSource(url);
            display(holder);
            player.prepareAsync();
        } catch (Exception e) {
            failed();
        }
    }

    private void failed() {
        release();
        setState(STATE_ERROR);
        if (callBack != null) {
            callBack.onPlayError(url, title, this);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void display(SurfaceHolder h) {
        holder = h;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(h);
        }
    }

    private void setState(int state) {
        this.state = state;
        int shown = state == STATE_NORMAL || state == STATE_AUTO_COMPLETE || state == STATE_ERROR ? VISIBLE : INVISIBLE;
        thumb.setVisibility(shown);
        startButton.setVisibility(shown);
    }

    private View button(int image, int gravity) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(image);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }
}
