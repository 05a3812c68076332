/*
 * Hosts a WebView page and acts as its native side for recording spoken answers, playing a guide
 * video, choosing and uploading a head image, payment, dialing, clipboard copies and cache
 * refresh. The page calls three JavaScript bridges, registered as "video", "voice" and "forJS".
 * These run on the WebView's own thread, so most of them post a numbered message to the shared
 * handler, which changes the views on the main thread. Recording has two modes, chosen by
 * isSimulated. The mock-defence mode is entered through getParamsAudioshow and stopped by the
 * page. The single-question mode is entered through getSingleParamsAndshow and lists each take in
 * audioList. Permission requests with codes 1 to 3 come back through MPermissions to the annotated
 * methods, and upload outcomes arrive as CodeResult events on EventBus that are forwarded to page
 * JavaScript.
 */
package com.example.record.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.utils.AppUtils;
import com.blankj.utilcode.utils.ClipboardUtils;
import com.blankj.utilcode.utils.EmptyUtils;
import com.blankj.utilcode.utils.LogUtils;
import com.blankj.utilcode.utils.StringUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.example.record.ApiConstants;
import com.example.record.CodeResult;
import com.example.record.b.AudioListAdapter;
import com.example.record.beans.AudioBean;
import com.example.record.beans.OrderInfo;
import com.example.record.pay.WxPayHelper;
import com.example.record.utils.AudioOSSUtils;
import com.example.record.utils.HeadImageOssUtil;
import com.example.record.utils.HtmlHttpImageGetter;
import com.example.record.utils.ListViewUtils;
import com.example.record.utils.MediaPlayUtil;
import com.example.record.utils.MyUtils;
import com.example.record.utils.SharedPreferencesUtils;
import com.example.record.utils.TimeParser;
import com.example.record.utils.UIHelper;
import com.example.record.views.DefaultHeadPopupWindow;
import com.example.record.views.ExitPopupWindow;
import com.example.record.views.HeadPopupWindow;
import com.example.record.views.LoadingDialog;
import com.example.record.views.MyBaseListView;
import com.google.gson.Gson;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.shuyu.gsyvideoplayer.listener.StandardVideoAllCallBack;
import com.umeng.analytics.MobclickAgent;
import com.fenvatec.yixuedabian.Activity.R;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TakePhoto's result and permission-hook interfaces so that head-image capture reports
 * back here. Also acts as the click listener for the record button, which initViews registers.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {


    /**
     * appId and guid are read from page JSON by both voice-bridge entry points and copied into
     * audioOssUtils as upload parameters.
     */
    private String appId;

    private String guid;

    private String questionId;

    private String rejoinId;

    /**
     * Shown only for "flag4" questions by message 100, and hidden again by message 200.
     */
    private TextView remindText;

    /**
     * Object key "head/" + userId + ".jpg", built in initHeadImageOptions and passed to every
     * head-image upload.
     */
    private String headImagePath;

    /**
     * Last known script version, read from the "JSVersion" preference in jsUpdated.
     */
    private String jsVersion;

    private ScrollView scrollView;

    /**
     * Frame animations taken from the voice image backgrounds in startRecordAnimation. They stay
     * null until the first recording starts, which is why stopRecordAnimation and pauseRecording
     * check for null.
     */
    private AnimationDrawable leftAnimation;
    private AnimationDrawable rightAnimation;

    /**
     * Content version kept under the "Data" preference; VersionCheckThread compares it with the
     * server's copy.
     */
    private String dataVersion;

    /**
     * Set true by getParamsAudioshow and false by getSingleParamsAndshow. toggleRecording picks
     * its branch from it, and timerRunnable stops a take at the limit only when it is false.
     */
    private boolean isSimulated = true;//是单题还是模拟答辩？

    /**
     * Full video address from getVideoUrl. setupGuideVideo first prepares the local guide.mp4, and
     * this address reaches the player on the start click or the skip button.
     */
    private String videoUrl;

    /**
     * Current playback position in whole seconds, refreshed on each countdownRunnable tick.
     */
    private int playedSeconds;

    private RelativeLayout videoLayout;


    private Button videoJumpButton;

    private TextView countdownText;

    private LinearLayout countdownLayout;

    /**
     * Set from getVideoUrl's flag: 0 gives false and any other value gives true. It is passed to
     * the player by setupGuideVideo and by the skip button.
     */
    private boolean isVip = false;

    /**
     * Supplied by getUserID, and must be set before initHeadImageOptions builds headImagePath from
     * it.
     */
    private String userId;

    private CompressConfig compressConfig;

    private CropOptions.Builder cropOptionsBuilder;

    private WebView webView;

    private Uri headImageUri;

    private TextView questionTitleView;

    private ImageView voiceImage;

    private File headImageFile;

    /**
     * Static reference to the activity, assigned in onCreate.
     */
    public static MainActivity instance = null;

    private AudioBean currentAudio;

    /**
     * True while the guide video runs in guidance mode. It decides whether the start click begins
     * the countdown and whether onResume resumes the video. It is cleared by the skip button,
     * message 900, event code 9 and the exit and refresh buttons.
     */
    private boolean isGuidancePlaying;

    private String questionContent;

    private ImageView leftVoiceImage;

    private ImageView rightVoiceImage;

    /**
     * External storage root, read once when the activity object is created. guide.mp4 and the
     * AudioRecorder folder live under it.
     */
    private String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String TAG = MainActivity.class.getName();

    private HeadImageOssUtil headImageUploader;

    private TextView recordingLengthText;

    /**
     * A single recorder shared by both modes. onClick and getParamsAudioshow start it;
     * finishRecording, stopRecorder, pauseRecording and resetRecording stop it. getFile supplies
     * the path of the last take.
     */
    private com.buihha.audiorecorder.AudioRecorder audioRecorder = new com.buihha.audiorecorder.AudioRecorder();

    private AudioListAdapter audioAdapter;

    private Button recordButton;

    private LinearLayout recordingAnimLayout;

    private Button coverBottomButton;

    private Button coverTopButton;

    /**
     * Collects question parameters from the voice bridges, plus the file path and length from the
     * stop methods, before each getAudioParam call.
     */
    private AudioOSSUtils audioOssUtils = new AudioOSSUtils(this);

    /**
     * Backs audioAdapter. Every change is followed by notifyDataSetChanged. resetRecording and
     * deleteRecordedAudio empty it, and saveRecordedAudio appends to it.
     */
    private List<AudioBean> audioList = new ArrayList<>();

    private OrderInfo orderInfo;

    private WxPayHelper orderManager;

    private Button refreshButton;

    private TextView internetInfoView;

    private LinearLayout recordedLayout;

    /**
     * Path of the recorder's current file, refreshed on every stop in both modes.
     */
    private String audioFilePath;

    private LoadingDialog loadingDialog;

    private MyBaseListView audioListView;

    /**
     * Folder that MyUtils.deleteAudios empties on delete, reset and page refresh.
     */
    private File recordDir = new File(storageDir + "/AudioRecorder");

    private MyGSYVideoPlayer videoPlayer;

    /**
     * Set in startRecordAnimation, and read by timerRunnable, saveRecordedAudio and
     * finishRecording to get a take's length.
     */
    private long recordStartTime;

    /**
     * Set just before finishRecording, by toggleRecording's stop branch and by message 200.
     */
    private long recordEndTime;

    /**
     * Start of a mock-mode take, set in toggleRecording. stopRecorder subtracts it from stopTime
     * to get the uploaded length.
     */
    private long mockStartTime;

    private long stopTime;

    private MediaPlayUtil mediaPlayUtil;

    /**
     * Created lazily by getTakePhoto. onCreate calls getTakePhoto first, so later code reads the
     * field directly.
     */
    private TakePhoto takePhoto;

    /**
     * A TakePhoto call that invoke held back while permission was pending;
     * onRequestPermissionsResult hands it back to the permission manager.
     */
    private InvokeParam invokeParam;

    private HeadPopupWindow headPopup;

    private ExitPopupWindow exitDialog;

    private DefaultHeadPopupWindow defaultHeadPopup;

    private RelativeLayout titleAudiosLayout;


    //录制状态
    private boolean isRecording = false;

    //录制结束状态
    private boolean hasRecorded = false;

    /**
     * Question flag from the page, "flag1" to "flag4". It picks the title prefix in message 100
     * and the page refresh function in onCodeResult. Any other value matches neither switch.
     */
    private String flag = "";

    /**
     * Reset to false on every timer tick. While it is true, stopping a take skips finishRecording.
     */
    private boolean isCountingDown;

    /**
     * Countdown start for the guide video, in seconds. Message 900 resets it to the same value and
     * writes "153s", so change both together.
     */
    int countdownSeconds = 153;

    /**
     * Longest single take, in seconds. timerRunnable and finishRecording check it, and the toast
     * in finishRecording spells out 180, so keep that text in step.
     */
    private int maxRecordSeconds = 180;

    /**
     * Created on the main thread as a field initializer, so its messages run on the main looper.
     * Bridges and callbacks on other threads send numeric codes here whenever views must change.
     */
    private Handler handler = new Handler() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.N)
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each case below handles one message code; codes not listed are ignored.
            switch (msg.what) {
                //显示答辩界面
                case 100:
                    scrollView.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.VISIBLE);

                    // flags 1 to 3 render the content as HTML with a number prefix, with
                    // HtmlHttpImageGetter fetching its images. For example, "flag2" with
                    // "<p>Q</p>" shows "2.Q". "flag4" shows plain centred text plus the reminder
                    // line.
                    switch (flag) {
                        case "flag1":
                            questionTitleView.setText(Html.fromHtml("1." + questionContent, new HtmlHttpImageGetter(questionTitleView), null));
                            break;
                        case "flag2":
                            questionTitleView.setText(Html.fromHtml("2." + questionContent, new HtmlHttpImageGetter(questionTitleView), null));
                            break;
                        case "flag3":
                            questionTitleView.setText(Html.fromHtml("3." + questionContent, new HtmlHttpImageGetter(questionTitleView), null));
                            break;
                        case "flag4":
                            questionTitleView.setGravity(Gravity.CENTER);
                            questionTitleView.setText(questionContent);
                            remindText.setVisibility(View.VISIBLE);
                            break;
                    }
                    // hasRecorded comes from the page's "recorded" value and only decides whether
                    // the list of earlier takes is shown.
                    if (hasRecorded) {
                        audioListView.setVisibility(View.VISIBLE);
                        recordButton.setVisibility(View.VISIBLE);
                    } else {
                        recordButton.setVisibility(View.VISIBLE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                    break;

                //显示默认头像选择窗口
                case 111:
                    defaultHeadPopup = new DefaultHeadPopupWindow(MainActivity.this, headItemClickListener);
                    defaultHeadPopup.showAtLocation(findViewById(R.id.webView), Gravity.BOTTOM, 0, 0);
                    break;

                //隐藏答辩
                case 200:
                    // Closing the panel mid-take still saves it: the end time is taken at the
                    // moment of closing, then finishRecording adds the entry.
                    if (isRecording) {
                        isRecording = false;
                        if (!isCountingDown) {
                            recordEndTime = System.currentTimeMillis();
                            finishRecording();
                        }
                    }
                    recordingAnimLayout.setVisibility(View.GONE);
                    coverBottomButton.setVisibility(View.GONE);
                    coverTopButton.setVisibility(View.GONE);
                    recordButton.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    audioListView.setVisibility(View.GONE);
                    remindText.setVisibility(View.GONE);
                    break;

                //播放视频
                case 222:
                    setupGuideVideo();
                    break;

                //删除录音文件
                case 300:
                    // deleteRecordedAudio has already emptied audioList on the UI thread before
                    // sending this. An active take is finished first, then the adapter is
                    // refreshed and the folder emptied.
                    if (isRecording) {
                        isRecording = false;
                        finishRecording();
                    }
                    audioAdapter.notifyDataSetChanged();
                    handler.post(scrollToBottomRunnable);
                    MyUtils.deleteAudios(recordDir);
                    break;

                //版本更新
                case 400:
                    // Passes the installed version code and two fixed string arguments to the
                    // page's checkVersion.
                    webView.loadUrl("javascript:checkVersion(" + AppUtils.getAppVersionCode(MainActivity.this) + ",'5','1.4')");
                    break;

                case 500:
                    audioListView.setSelection(130);
                    break;

                case 600:
                    ToastUtils.showLongToast(MainActivity.this, "答辩若未结束刷新界面，将不保存当前的做题记录，需重新答题。");
                    break;

                //引导视频显示
                case 700:
                    videoJumpButton.setVisibility(View.VISIBLE);
                    break;
                case 800:
                    Toast.makeText(MainActivity.this, "获取视频地址失败！！", Toast.LENGTH_SHORT).show();
                    break;
                case 900:
                    //引导视频消失
                    isGuidancePlaying = false;
                    countdownSeconds = 153;
                    handler.removeCallbacks(countdownRunnable);
                    videoPlayer.releaseAllVideos();
                    videoPlayer.setGuidance(false);
                    videoLayout.setVisibility(View.GONE);
                    countdownLayout.setVisibility(View.GONE);
                    videoJumpButton.setVisibility(View.INVISIBLE);
                    countdownText.setText("153s");
                    break;

                case 1000:
                    ToastUtils.showShortToastSafe(getApplicationContext(), "复制成功！");
                    break;

                case 1100:
                    // Mock mode centres the animation, unlike the single-question branch in
                    // toggleRecording, which removes that rule. startRecordAnimation also starts
                    // the timer, and msg.obj (true from toggleRecording) is echoed to
                    // toAndroidCancelVoice.
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    recordingAnimLayout.setLayoutParams(layoutParams);
                    startRecordAnimation();
                    webView.loadUrl("javascript:toAndroidCancelVoice(" + msg.obj + ")");
                    break;
                case 1200:
                    stopRecordAnimation();
                    break;

                // Below API 23 the recorder started and reported isRecording true, so the page
                // receives true and mock recording begins.
                case 2000:
                    webView.loadUrl("javascript:toAndroidCancelVoice(" + msg.obj + ")");
                    toggleRecording();
                    break;
                // The recorder did not report recording, so the page receives false and no
                // recording begins.
                case 2001:
                    Toast.makeText(getApplicationContext(), "权限不足,请到设置-应用程序-权限中开启录音及存储权限。", Toast.LENGTH_SHORT).show();
                    webView.loadUrl("javascript:toAndroidCancelVoice(" + msg.obj + ")");
                    break;

            }
        }
    };


    /**
     * Runs from message 222 after storage permission is granted. It shows the player in guidance
     * mode with the local guide.mp4 that copyGuideVideo placed under storageDir, with rotation off
     * and landscape locked.
     */
    private void setupGuideVideo() {
        videoLayout.setVisibility(View.VISIBLE);
        isGuidancePlaying = true;
        videoPlayer.setGuidance(true);
        videoPlayer.setVip(isVip);
        videoPlayer.setVideoAllCallBack(new StandardVideoAllCallBack() {
            @Override
            public void onClickStartIcon(String url, Object... objects) {
                LogUtils.e(TAG, videoPlayer.getCurrentState());
                videoPlayer.setVideoUrl(videoUrl);
                if (isGuidancePlaying) {
                    countdownLayout.setVisibility(View.VISIBLE);
                    countdownText.setVisibility(View.VISIBLE);
                    handler.postDelayed(countdownRunnable, 1000);
                    handler.sendEmptyMessageDelayed(700, 1100);
                } else {
                    countdownLayout.setVisibility(View.GONE);
                    videoJumpButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onClickStartThumb(String url, Object... objects) {

            }

            @Override
            public void onClickBlank(String url, Object... objects) {

            }

            @Override
            public void onClickBlankFullscreen(String url, Object... objects) {

            }

            @Override
            public void onClickStartError(String url, Object... objects) {

            }

            @Override
            public void onClickStop(String url, Object... objects) {

            }

            @Override
            public void onClickStopFullscreen(String url, Object... objects) {

            }

            @Override
            public void onClickResume(String url, Object... objects) {

            }

            @Override
            public void onClickResumeFullscreen(String url, Object... objects) {

            }

            @Override
            public void onClickSeekbar(String url, Object... objects) {

            }

            @Override
            public void onClickSeekbarFullscreen(String url, Object... objects) {

            }

            @Override
            public void onAutoComplete(String url, Object... objects) {

            }

            @Override
            public void onEnterFullscreen(String url, Object... objects) {

            }

            @Override
            public void onQuitFullscreen(String url, Object... objects) {
            }

            @Override
            public void onQuitSmallWidget(String url, Object... objects) {

            }

            @Override
            public void onEnterSmallWidget(String url, Object... objects) {

            }

            @Override
            public void onTouchScreenSeekVolume(String url, Object... objects) {

            }

            @Override
            public void onTouchScreenSeekPosition(String url, Object... objects) {

            }

            @Override
            public void onTouchScreenSeekLight(String url, Object... objects) {

            }

            @Override
            public void onPlayError(String url, Object... objects) {

            }

            @Override
            public void onPrepared(String url, Object... objects) {

            }

        });
        videoPlayer.setRotateViewAuto(false);
        videoPlayer.setLockLand(true);
        videoPlayer.setShowFullAnimation(false);
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the VIP flag, guidance flag and address along so the fullscreen player
                // keeps the same mode.
                videoPlayer.enterFullscreen(MainActivity.this, false, true, videoPlayer.isVip(), videoPlayer.isGuidance(), videoPlayer.getVideoUrl());
                LogUtils.e("点击横屏按钮", "横屏了");
            }
        });
        ImageView thumbnailImg = new ImageView(this);
        thumbnailImg.setImageResource(R.drawable.video_cover);
        videoPlayer.setThumbImageView(thumbnailImg);
        videoPlayer.setUp(storageDir + "/guide.mp4", false, null, "");

    }

    /**
     * Runs off the main thread because it does network I/O. Any failure is only printed and leaves
     * the stored version unchanged.
     */
    class VersionCheckThread extends Thread {
        @Override
        public void run() {
            dataVersion = (String) SharedPreferencesUtils.getParam(MainActivity.this, "Data", "20170722");
            try {
                // The current milliseconds are appended as a query, so each request URL is unique
                // and no cached response can answer it.
                URL url = new URL(ApiConstants.dataVersionUrl + "?" + System.currentTimeMillis());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                // Lines are joined without separators and the result is trimmed. A different value
                // clears the cache folder; both branches store the value.
                if (!dataVersion.equals(sb.toString().trim())) {
                    dataVersion = sb.toString().trim();
                    MyUtils.clearCacheFolder(MainActivity.this.getCacheDir(), System.currentTimeMillis());
                    SharedPreferencesUtils.setParam(MainActivity.this, "Data", dataVersion);
                } else {
                    SharedPreferencesUtils.setParam(MainActivity.this, "Data", dataVersion);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onCameraPermissionGranted. It depends on getUserID having set userId: a null
     * userId makes the key "head/null.jpg".
     */
    private void initHeadImageOptions() {
        headImagePath = "head/" + userId + ".jpg";
        headImageUploader = new HeadImageOssUtil(this, webView);
        headImageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/head/avatar.jpg");
        if (!headImageFile.getParentFile().exists()) {
            headImageFile.getParentFile().mkdirs();
        }
        headImageUri = Uri.fromFile(headImageFile);
        cropOptionsBuilder = new CropOptions.Builder();
        // Square 300x300 crop. Compression caps the file at 100 * 1024 = 102400 bytes and 100 as
        // the pixel limit, and keeps the raw image.
        cropOptionsBuilder.setOutputX(300);
        cropOptionsBuilder.setOutputY(300);
        cropOptionsBuilder.setAspectY(1);
        cropOptionsBuilder.setAspectX(1);
        cropOptionsBuilder.setWithOwnCrop(false);

        compressConfig = new CompressConfig.Builder()
                .setMaxSize(100 * 1024)
                .setMaxPixel(100)
                .enableReserveRaw(true)
                .create();
    }

    private void initWebView() {

        // The page's JavaScript calls the bridges by the names "video", "voice" and "forJS".
        // JavaScript, DOM storage, file access and app cache are enabled before webUrl is loaded.
        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
//        先取得焦点
        webView.requestFocus();
        webView.addJavascriptInterface(new VideoJsBridge(this), "video");
        webView.addJavascriptInterface(new VoiceJsBridge(this), "voice");
        webView.addJavascriptInterface(new WebAppJsBridge(this), "forJS");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // setWebViewClient replaces the client set just above, so the rules in this client are the
        // ones in force.
        webView.setWebViewClient(new WebViewClient() {

            // 只在本站内跳转：其它来源的页面不得调用原生接口
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation is allowed only when both scheme and authority match webUrl;
                // returning true drops every other link silently. For example, an "http" link to
                // the same host is dropped when webUrl uses "https".
                Uri target = Uri.parse(url);
                Uri home = Uri.parse(ApiConstants.webUrl);
                return !(TextUtils.equals(target.getScheme(), home.getScheme()) && TextUtils.equals(target.getAuthority(), home.getAuthority()));
            }

            // 6.0一下走此回调
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed page load hides the page and shows the refresh button. A click reloads
                // webUrl, not the URL that failed.
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                webView.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                internetInfoView.setVisibility(View.VISIBLE);

                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(ApiConstants.webUrl);
                        refreshButton.setVisibility(View.GONE);
                        internetInfoView.setVisibility(View.GONE);
                    }
                });

            }

            // 6.0及以上走此回调
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 图片等子资源失败不影响已加载的页面
                if (!request.isForMainFrame()) {
                    // Failures of images and other sub-resources leave the loaded page in place.
                    return;
                }
                System.out.println("miemiemie");
                webView.setVisibility(View.INVISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
                internetInfoView.setVisibility(View.VISIBLE);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        webView.loadUrl(ApiConstants.webUrl);
                        refreshButton.setVisibility(View.GONE);
                        internetInfoView.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时取消加载
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.loadUrl(ApiConstants.webUrl);

    }

    /**
     * One-time copy in 1 KB chunks; an existing file is not copied again. A partial file is
     * deleted on failure, so the next storage grant retries the copy.
     */
    private void copyGuideVideo() {
        File file = new File(storageDir + "/guide.mp4");
        if (!file.exists()) {
            AssetManager assetManager = getAssets();
            try (InputStream is = assetManager.open("guide.mp4");
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] temp = new byte[1024];
                int len;
                while ((len = is.read(temp)) != -1) {
                    fos.write(temp, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            }
        }
    }

    //清空当前录的所有音频
    private void resetRecording() {
        // First stage, used only while recording: stop the recorder, reset the button, empty the
        // list and refresh the adapter. The second stage always runs: hide the panel, dismiss the
        // dialog, stop any running animation and empty recordDir.
        if (isRecording && audioRecorder != null) {
            try {
                audioRecorder.stopRecording();
                isRecording = false;

                if (recordButton != null && scrollView != null) {
                    recordButton.setVisibility(View.GONE);
                    scrollView.setVisibility(View.GONE);
                    recordButton.setBackgroundResource(R.drawable.startrecord);
                }
                if (audioListView != null) {
                    audioListView.setVisibility(View.GONE);
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                //录音动画消失
                stopRecordAnimation();
                //恢复控件至原来状态
                Iterator<AudioBean> iterator = audioList.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
                audioAdapter.notifyDataSetChanged();
                handler.post(scrollToBottomRunnable);
                MyUtils.deleteAudios(recordDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!(recordButton == null) && !(scrollView == null)) {
            recordButton.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
        if (!(audioListView == null)) {
            audioListView.setVisibility(View.GONE);
        }
        // Unlike the views, the dialog is not null-checked here, so initViews must have run before
        // this method.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //录音动画消失
        if (leftAnimation != null && leftAnimation.isRunning()) {
            stopRecordAnimation();
        }
        MyUtils.deleteAudios(recordDir);
    }

    //当前播放的音频停止播放
    private void stopAudioPlayback() {
        if (audioAdapter != null) {
            audioAdapter.stopPlaying();
        }
    }

    //暂停录音
    private void pauseRecording() {
        if (isRecording && audioRecorder != null) {
            try {
                audioRecorder.stopRecording();
                isRecording = false;

                recordButton.setBackgroundResource(R.drawable.startrecord);
                if (leftAnimation != null && leftAnimation.isRunning()) {
                    stopRecordAnimation();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Must run before initWebView loads the page, because handler cases and bridge calls use these
     * fields.
     */
    protected void initViews() {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        audioListView = (MyBaseListView) findViewById(R.id.lv_audios);
        refreshButton = (Button) findViewById(R.id.btn_main_refresh);
        internetInfoView = (TextView) findViewById(R.id.tv_internet_info);
        recordingLengthText = (TextView) findViewById(R.id.tv_recording_voice_length);
        recordButton = (Button) findViewById(R.id.btn_record);
        recordingAnimLayout = (LinearLayout) findViewById(R.id.layout_recording_anim);
        coverBottomButton = (Button) findViewById(R.id.layout_cover_bottom);
        coverTopButton = (Button) findViewById(R.id.layout_cover_top);
        recordedLayout = (LinearLayout) findViewById(R.id.layout_recorded);
        voiceImage = (ImageView) findViewById(R.id.iv_voice);
        leftVoiceImage = (ImageView) findViewById(R.id.iv_recording_voice_left);
        rightVoiceImage = (ImageView) findViewById(R.id.iv_recording_voice_right);
        recordButton.setOnClickListener(this);

        mediaPlayUtil = MediaPlayUtil.getInstance();
        audioAdapter = new AudioListAdapter(this, R.layout.list_audio_item, audioList);
        titleAudiosLayout = (RelativeLayout) findViewById(R.id.layout_title_audios);
        questionTitleView = (TextView) findViewById(R.id.tv_question_title);
        remindText = (TextView) findViewById(R.id.tv_remind);
        scrollView = (ScrollView) findViewById(R.id.sv_text_and_audios);
        videoJumpButton = (Button) findViewById(R.id.btn_video_jump);
        countdownText = (TextView) findViewById(R.id.tv_countdown);
        countdownLayout = (LinearLayout) findViewById(R.id.layout_countdown_jump);
        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoPlayer = (MyGSYVideoPlayer) findViewById(R.id.jcvideoplayer);
        videoJumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isGuidancePlaying = false;
                countdownLayout.setVisibility(View.GONE);
                videoJumpButton.setVisibility(View.GONE);
                handler.removeCallbacks(countdownRunnable);
                videoPlayer.setGuidance(false);
                videoPlayer.setVideoUrl(videoUrl);
                videoPlayer.setVip(isVip);

                videoPlayer.setUp(videoPlayer.getVideoUrl(), false, null, "");
                videoPlayer.startPlayLogic();
            }
        });
    }


    /**
     * Appends one entry for the take that just ended, re-attaches the adapter and recomputes the
     * list height, then scrolls to the bottom.
     */
    public void saveRecordedAudio(int recordedSeconds) {
        hasRecorded = true;
        recordingLengthText.setText("" + recordedSeconds);
        //上传oss需要
        audioOssUtils.setAudioLen((int) (recordEndTime - recordStartTime) / 1000);
        currentAudio = new AudioBean();
        audioFilePath = audioRecorder.getFile().getAbsolutePath();
        audioOssUtils.setFilePath(audioFilePath);
        //获取音频一些信息，是否正确录音
        audioOssUtils.getAudioParam();
        currentAudio.setPath(audioFilePath);
        currentAudio.setAudioLenInList("" + recordedSeconds);
        currentAudio.setLength(recordEndTime - recordStartTime);
        audioList.add(currentAudio);
        audioListView.setVisibility(View.VISIBLE);
        audioListView.setAdapter(audioAdapter);
        ListViewUtils.setListViewHeightBasedOnChildren(audioListView);
        audioAdapter.notifyDataSetChanged();
        // sendEmptyMessageAtTime takes an absolute uptime, and 500 ms after boot is long past, so
        // message 500 is delivered at once. The same holds for every AtTime(code, 0) call in this
        // class.
        handler.sendEmptyMessageAtTime(500, 500);
        handler.post(scrollToBottomRunnable);

    }

    /**
     * Every step is null-guarded, so it can run before startRecordAnimation or before the views
     * are bound.
     */
    protected void stopRecordAnimation() {
        if (leftAnimation != null) {
            leftAnimation.stop();
        }
        if (rightAnimation != null) {
            rightAnimation.stop();
        }
        if (recordingAnimLayout != null) {
            recordingAnimLayout.setVisibility(View.GONE);
        }
        if (coverBottomButton != null) {
            coverBottomButton.setVisibility(View.GONE);
        }
        if (coverTopButton != null) {
            coverTopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Also starts the clock: it records recordStartTime and posts the first timer tick. Both modes
     * reach it, single-question through toggleRecording and mock through message 1100.
     */
    protected void startRecordAnimation() {
        recordingAnimLayout.setVisibility(View.VISIBLE);
        leftVoiceImage.setBackgroundResource(R.drawable.chat_voice_send_anim_left);
        rightVoiceImage.setBackgroundResource(R.drawable.chat_voice_send_anim_right);
        leftAnimation = (AnimationDrawable) leftVoiceImage.getBackground();
        rightAnimation = (AnimationDrawable) rightVoiceImage.getBackground();
        leftVoiceImage.setVisibility(View.VISIBLE);
        rightVoiceImage.setVisibility(View.VISIBLE);
        leftAnimation.start();
        rightAnimation.start();
        try {
            recordStartTime = System.currentTimeMillis();
            coverBottomButton.setVisibility(View.VISIBLE);
            coverTopButton.setVisibility(View.VISIBLE);
            recordingLengthText.setText("0\"");
            handler.postDelayed(timerRunnable, 1000);
        } catch (Exception e) {
            Log.i("recoder", "prepare() failed-Exception-" + e.toString());
        }
    }

    //录音计时，更新语音时间长度
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                long currentTime = System.currentTimeMillis();
                recordingLengthText.setText(TimeParser.formatDuration(currentTime - recordStartTime));
                // Whole seconds since start. For example, 180400 ms gives 180, which reaches the
                // 180 limit and stops a single-question take; mock takes keep running until the
                // page calls stopRecord.
                int recordedSeconds = (int) (currentTime - recordStartTime) / 1000;
                handler.postDelayed(this, 1000);
                if (recordedSeconds >= maxRecordSeconds) {
                    if (!isSimulated) {
                        toggleRecording();
                    }
                }
                isCountingDown = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    //停止录制音频
    public void stopRecorder() {
        try {
            stopTime = System.currentTimeMillis();
            audioRecorder.stopRecording();

            handler.removeCallbacks(timerRunnable);
            //上传oss需要
            audioOssUtils.setAudioLen((int) (stopTime - mockStartTime) / 1000);
            audioFilePath = audioRecorder.getFile().getAbsolutePath();
            audioOssUtils.setFilePath(audioFilePath);
            audioOssUtils.getAudioParam();
            handler.sendEmptyMessage(1200);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Remaining time is countdownSeconds minus the played position. For example, 40 s played shows
     * "113s". At 153 or more the runnable stops rescheduling and hides the countdown.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            playedSeconds = videoPlayer.getCurrentPositionWhenPlaying() / 1000;
            if (countdownSeconds > playedSeconds) {
                LogUtils.e(TAG, videoPlayer.getCurrentPositionWhenPlaying() / 1000);
                countdownText.setText((countdownSeconds - playedSeconds) + "s");
                handler.postDelayed(this, 1000);
            } else {
                countdownLayout.setVisibility(View.GONE);
                return;
            }
        }
    };

    //结束录音并保存
    protected void finishRecording() {

        stopRecordAnimation();

        try {
            audioRecorder.stopRecording();
            int recordedSeconds = (int) (recordEndTime - recordStartTime) / 1000;

            //录音时间过短或出错,不保存不上传
            if (recordedSeconds < 1) {
                hasRecorded = false;
                audioFilePath = audioRecorder.getFile().getAbsolutePath();
                Toast.makeText(this, "录音时间太短或操作错误!", Toast.LENGTH_SHORT).show();
            } else if (recordedSeconds >= maxRecordSeconds) {
                Toast.makeText(this, "单条语音只能录制180秒!", Toast.LENGTH_SHORT).show();
                saveRecordedAudio(recordedSeconds);
            } else {
                saveRecordedAudio(recordedSeconds);
            }
            LogUtils.e(recordedSeconds);
        } catch (IOException e) {
            Log.i("recoder", "stop() failed");
            recordingLengthText.setText("");
            Toast.makeText(this, "录音发生错误,请重新录音", Toast.LENGTH_SHORT).show();
            Log.i("record_test", "录音发生错误");
        } finally {
            // Runs even after an IOException, so the timer never outlives a finished take.
            handler.removeCallbacks(timerRunnable);
        }
    }

    /**
     * The instance is wrapped so that TakePhoto calls pass through invoke for permission checks
     * before they run.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null)

        {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    /**
     * Request code 3 comes from getVideoUrl. The video is copied first so that message 222 can
     * prepare the local file.
     */
    @PermissionGrant(3)
    public void onStoragePermissionGranted() {
        copyGuideVideo();
        handler.sendEmptyMessageAtTime(222, 0);
    }

    // 任务完成后回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCodeResult(CodeResult codeResult) throws JSONException {

        if (codeResult.getCode() == 1) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Sends the result as a JSON object literal, for example
            // ioslxmp3up({"audioUrl":"...","audioTime":12}), and only when a message URL is
            // present.
            JSONObject jsonObject = new JSONObject();
            if (codeResult.getMessage() != null) {
                jsonObject.put("audioUrl", codeResult.getMessage());
                jsonObject.put("audioTime", codeResult.getTotal());
                webView.loadUrl("javascript:ioslxmp3up(" + jsonObject + ")");
            }
            Toast.makeText(this, "上传成功！", Toast.LENGTH_SHORT).show();
            // The flag picks which page function reloads the question's data; an unmatched flag
            // calls none.
            switch (flag) {
                case "flag1":
                    webView.loadUrl("javascript:getLishan()");
                    break;
                case "flag2":
                    webView.loadUrl("javascript:getLishan1()");
                    break;
                case "flag3":
                    webView.loadUrl("javascript:getLishan2()");
                    break;
                case "flag4":
                    webView.loadUrl("javascript:getLishan3()");
                    break;
            }
        }
        if (codeResult.getCode() == 2) {
            ToastUtils.showShortToast(MainActivity.this, "上传中，请稍后...");
        }
        if (codeResult.getCode() == 3) {
            Toast.makeText(this, "上传失败", Toast.LENGTH_SHORT).show();
        }
        if (codeResult.getCode() == 4) {
            Toast.makeText(this, "上传成功！", Toast.LENGTH_SHORT).show();
            webView.reload();
        }
        if (codeResult.getCode() == 9) {
            isGuidancePlaying = false;
            countdownLayout.setVisibility(View.GONE);
            videoJumpButton.setVisibility(View.GONE);
            videoPlayer.setGuidance(isGuidancePlaying);
        }

    }

    @PermissionDenied(3)
    public void onStoragePermissionDenied() {
        Toast.makeText(this, "权限不足,请到设置-应用程序-权限中开启存储权限。", Toast.LENGTH_SHORT).show();
    }


    /**
     * Request code 1 comes from getUserID. Options are built before the popup so its buttons find
     * the URI, crop and compression settings ready.
     */
    @PermissionGrant(1)
    public void onCameraPermissionGranted() {
        initHeadImageOptions();
        headPopup = new HeadPopupWindow(this, headClickListener);
        headPopup.showAtLocation(findViewById(R.id.webView), Gravity.BOTTOM, 0, 0);
    }

    /**
     * A WAIT result means a system request is under way, so the call is kept for
     * onRequestPermissionsResult to resume.
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @PermissionDenied(1)
    public void onCameraPermissionDenied() {
        Toast.makeText(this, "权限不足,请到设置-应用程序-权限中开启存储及相机权限。", Toast.LENGTH_SHORT).show();

    }


    /**
     * Also serves as the grant handler for code 2 and as timerRunnable's auto-stop. In mock mode
     * every call restarts the take. Otherwise it alternates between start and stop based on
     * isRecording.
     */
    @PermissionGrant(2)
    public void toggleRecording() {
        //模拟答辩
        if (isSimulated) {
            // getParamsAudioshow or onClick has already started the recorder in this mode, so this
            // branch only notes the start time and hands the UI work to message 1100.
            LogUtils.e("模拟答辩========");
            mockStartTime = System.currentTimeMillis();
            Message msg = Message.obtain();
            msg.obj = true;
            msg.what = 1100;
            handler.sendMessage(msg);
        }
        //下一个问题点击
        else if (!isRecording) {
            stopAudioPlayback();
            isRecording = true;
            hasRecorded = false;
            recordButton.setBackgroundResource(R.drawable.stoprecord);
            // Removes centring so the single-question animation sits in its default position,
            // unlike the centred mock layout set by message 1100.
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            recordingAnimLayout.setLayoutParams(layoutParams);
            recordingAnimLayout.setVisibility(View.VISIBLE);
            coverBottomButton.setVisibility(View.VISIBLE);
            coverTopButton.setVisibility(View.VISIBLE);
            try {
                startRecordAnimation();
                recordingLengthText.setText("0\"");
            } catch (Exception e) {
                Log.i("recoder", "prepare() failed-Exception-" + e.toString());
            }
        }
        //答辩结束点击
        else {
            stopAudioPlayback();
            isRecording = false;
            coverBottomButton.setVisibility(View.GONE);
            coverTopButton.setVisibility(View.GONE);
            recordButton.setBackgroundResource(R.drawable.startrecord);
            // The end time is taken here, before finishRecording measures the take.
            if (!isCountingDown) {
                recordEndTime = System.currentTimeMillis();
                finishRecording();
            } else {
                recordingAnimLayout.setVisibility(View.VISIBLE);
                coverBottomButton.setVisibility(View.VISIBLE);
                coverTopButton.setVisibility(View.VISIBLE);
                recordingLengthText.setText("0");
            }
        }
    }

    @PermissionDenied(2)
    public void onRecordPermissionDenied() {
        Toast.makeText(getApplicationContext(), "权限不足,请到设置-应用程序-权限中开启录音及存储权限。", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The recorder starts before any permission check. Below API 23 its isRecording flag
        // serves as the permission test. On API 23 and above, code 2 is requested and its grant
        // calls toggleRecording.
        switch (v.getId()) {
            case R.id.btn_record:

                try {
                    audioRecorder.startRecording();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (audioRecorder.isRecording) {
                            toggleRecording();
                        } else {
                            Toast.makeText(getApplicationContext(), "权限不足,请到设置-应用程序-权限中开启录音及存储权限。", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        MyUtils.requestRecordPermission(this, 2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // TakePhoto gets onCreate before super. EventBus is registered before the views are bound.
        // Views are bound before initWebView loads the page that calls the bridges.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        instance = this;

        //自动版本更新
        new Thread(new VersionCheckThread()).start();

        EventBus.getDefault().register(this);
        initViews();
        initWebView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus, then discards any open take and its files and stops both
        // playback and the timer.
        EventBus.getDefault().unregister(this);

        //页面销毁时恢复状态，最后一条录音删除
        resetRecording();
        stopAudioPlayback();
        handler.removeCallbacks(timerRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and opens the exit popup instead of closing the activity; other keys
        // behave normally.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
            exitDialog = new ExitPopupWindow(this, exitClickListener);
            exitDialog.showAtLocation(findViewById(R.id.webView), Gravity.BOTTOM, 0, 0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends an active take without saving it, and stops audio and both video
        // players.
        super.onPause();
        //友盟统计页面流程SDK初始化(Activity页面)
        MobclickAgent.onPause(this);

        pauseRecording();
        stopAudioPlayback();
        videoPlayer.onVideoPause();
        JCVideoPlayer.releaseAllVideos();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same result goes to MPermissions, which calls the annotated methods for codes 1 to
        // 3, and to TakePhoto's manager along with the saved invokeParam.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults), invokeParam, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟统计页面流程SDK初始化(Activity页面)
        MobclickAgent.onResume(this);
        // Only the guide video resumes; other playback stays paused after onPause.
        if (videoPlayer != null) {
            if (isGuidancePlaying) {
                videoPlayer.onVideoResume();
            }
        }
    }

    private View.OnClickListener exitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //退出应用
                case R.id.btn_exit://关闭pop窗口
                    if (exitDialog != null) {
                        exitDialog.dismiss();
                    }
                    resetRecording();
                    stopAudioPlayback();
                    isGuidancePlaying = false;
                    if (videoPlayer != null) {
                        videoPlayer.releaseAllVideos();
                        videoLayout.setVisibility(View.GONE);
                        handler.removeCallbacks(countdownRunnable);
                        videoJumpButton.setVisibility(View.GONE);
                    }
                    // System.exit ends the process immediately, so all cleanup has to happen
                    // before it.
                    System.exit(0);
                    break;
                //菜单控制返回部分
                case R.id.btn_main_refresh://关闭pop窗口
                    if (exitDialog != null) {
                        exitDialog.dismiss();
                    }
                    MyUtils.deleteAudios(recordDir);
                    audioAdapter.notifyDataSetChanged();
                    webView.reload();
                    isGuidancePlaying = false;
                    if (videoPlayer != null) {
                        handler.removeCallbacks(countdownRunnable);
                        videoPlayer.releaseAllVideos();
                        videoLayout.setVisibility(View.GONE);
                        videoJumpButton.setVisibility(View.GONE);
                    }
                    resetRecording();
                    stopAudioPlayback();
                    break;

                case R.id.btn_main_clean_data:
                    UIHelper.clearDataDialog(MainActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Positions 0 to 8 pick drawables head1 to head9, saved to headImageFile under headImagePath;
     * other positions do nothing.
     */
    private AdapterView.OnItemClickListener headItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (defaultHeadPopup.isShowing()) {
                defaultHeadPopup.dismiss();
            }
            switch (position) {
                case 0:
                    headImageUploader.saveHeadImage(R.drawable.head1, headImageFile, headImagePath);
                    break;
                case 1:
                    headImageUploader.saveHeadImage(R.drawable.head2, headImageFile, headImagePath);
                    break;
                case 2:
                    headImageUploader.saveHeadImage(R.drawable.head3, headImageFile, headImagePath);
                    break;
                case 3:
                    headImageUploader.saveHeadImage(R.drawable.head4, headImageFile, headImagePath);
                    break;
                case 4:
                    headImageUploader.saveHeadImage(R.drawable.head5, headImageFile, headImagePath);
                    break;
                case 5:
                    headImageUploader.saveHeadImage(R.drawable.head6, headImageFile, headImagePath);
                    break;
                case 6:
                    headImageUploader.saveHeadImage(R.drawable.head7, headImageFile, headImagePath);
                    break;
                case 7:
                    headImageUploader.saveHeadImage(R.drawable.head8, headImageFile, headImagePath);
                    break;
                case 8:
                    headImageUploader.saveHeadImage(R.drawable.head9, headImageFile, headImagePath);
                    break;
            }
        }
    };

    private View.OnClickListener headClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Camera and gallery both crop into headImageUri. The image comes back through
            // onActivityResult to takeSuccess, which uploads the compressed copy.
            switch (view.getId()) {
                //拍照上传
                case R.id.btn_head_camera:
                    if (headPopup != null) {
                        headPopup.dismiss();
                    }
                    takePhoto.onPickFromCaptureWithCrop(headImageUri, cropOptionsBuilder.create());
                    takePhoto.onEnableCompress(compressConfig, false);
                    break;

                //从相册中选择
                case R.id.btn_head_gallery:
                    if (headPopup != null) {
                        headPopup.dismiss();
                    }
                    takePhoto.onPickFromGalleryWithCrop(headImageUri, cropOptionsBuilder.create());
                    takePhoto.onEnableCompress(compressConfig, false);
                    break;
                case R.id.btn_head_default:
                    if (headPopup != null) {
                        headPopup.dismiss();
                    }
                    handler.sendEmptyMessageAtTime(111, 0);
                    break;
                default:
                    break;
            }

        }
    };

    private Runnable scrollToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls only when the content is taller than the view. For example, 900 px of
            // content in a 600 px view scrolls to 300.
            int offset = titleAudiosLayout.getMeasuredHeight() - scrollView.getHeight();
            if (offset > 0) {
                scrollView.scrollTo(0, offset);
            }
        }
    };

    @Override
    public void takeSuccess(TResult result) {
        // Uploads the compressed image under the user's key, replacing any default chosen earlier.
        headImageUploader.saveHeadImage(headImagePath, result.getImage().getCompressPath());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        Log.i(TAG, "takeFail:" + msg);
    }

    @Override
    public void takeCancel() {
        Log.i(TAG, getResources().getString(R.string.msg_operation_canceled));
    }

    /**
     * Its methods run on the WebView's bridge thread, so view work goes through the handler or
     * runOnUiThread.
     */
    private class VoiceJsBridge {
        public VoiceJsBridge(Context context) {
        }

        @android.webkit.JavascriptInterface
        public void getParamsAudioshow(String params) {
            // Every key is required: a missing key throws, and the exception is only printed, so
            // neither mock mode nor recording starts.
            try {
                JSONObject jsonParams = new JSONObject(params);
                appId = jsonParams.getString("appID");
                guid = jsonParams.getString("guid");
                final String appEName = jsonParams.getString("appEName");
                final int allTestID = jsonParams.getInt("allTestID");
                final int jdTestId = jsonParams.getInt("JDTestID");
                final String styleType = jsonParams.getString("StyleType");
                final int cptID = jsonParams.getInt("cptID");
                final int styleID = jsonParams.getInt("styleID");

                audioOssUtils.setAppID(appId);
                audioOssUtils.setGuid(guid);
                audioOssUtils.setAppEname(appEName);
                audioOssUtils.setAllTestID(allTestID);
                audioOssUtils.setJDTestID(jdTestId);
                audioOssUtils.setStyleType(styleType);
                audioOssUtils.setCptID(cptID);
                audioOssUtils.setStyleID(styleID);
                audioOssUtils.isSimulated = true;
                isSimulated = true;
                // Recording starts right away. Below API 23 the recorder's own flag is passed to
                // the page through message 2000 or 2001; on API 23 and above permission code 2 is
                // requested.
                audioRecorder.startRecording();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (audioRecorder.isRecording) {
                        Message msg = Message.obtain();
                        msg.obj = audioRecorder.isRecording;
                        msg.what = 2000;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = audioRecorder.isRecording;
                        msg.what = 2001;
                        handler.sendMessage(msg);
                    }
                } else {
                    MyUtils.requestRecordPermission(MainActivity.this, 2);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //显示某一道题详情的时候
        @android.webkit.JavascriptInterface
        public void getSingleParamsAndshow(final String params) {
            // Keys are read in order, so a missing key stops the update partway through. For
            // example, without "content" the ids and flag are updated but message 100 is never
            // sent.
            try {
                JSONObject jsonParams = new JSONObject(params);
                appId = jsonParams.getString("appID");
                guid = jsonParams.getString("guid");
                questionId = jsonParams.getString("questionID");
                rejoinId = jsonParams.getString("RejoinID");
                flag = jsonParams.getString("flag");
                hasRecorded = jsonParams.getBoolean("recorded");
                questionContent = jsonParams.getString("content");

                audioOssUtils.setAppID(appId);
                audioOssUtils.setGuid(guid);
                audioOssUtils.setQuestionID(questionId);
                audioOssUtils.setRejoinID(rejoinId);
                audioOssUtils.setFlag(flag);
                audioOssUtils.isSimulated = false;
                isSimulated = false;
                handler.sendEmptyMessageAtTime(100, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        //点击答辩窗口关闭按钮时删除录音文件
        @android.webkit.JavascriptInterface
        public void hide(final String params) {
            // Stops any playback at once and leaves saving an active take and hiding the panel to
            // message 200.
            Log.e("ldd", "-----hide前端方法");

            stopAudioPlayback();
            handler.sendEmptyMessageAtTime(200, 0);

        }

        @android.webkit.JavascriptInterface
        public void stopRecord() {
            // Runs stopRecorder on the bridge thread.
            stopRecorder();
        }

        //删除上一条录音 数据
        @JavascriptInterface
        public void deleteRecordedAudio(final String params) {
            // The list is emptied on the main thread, and message 300 then refreshes the adapter
            // and deletes the files.
            Log.e("ldd", "delete" + params);
            // 列表只在主线程修改，避免绘制中的列表与适配器不一致
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Iterator<AudioBean> iterator = audioList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                    handler.sendEmptyMessageAtTime(300, 0);
                }
            });
        }


    }

    private class VideoJsBridge {

        public VideoJsBridge(Context context) {
        }

        @android.webkit.JavascriptInterface
        public void getVideoUrl(final String url, final int isVipFlag) {
            LogUtils.e(TAG, isVipFlag);
            if (EmptyUtils.isNotEmpty(url) && EmptyUtils.isNotEmpty(isVipFlag)) {
                if (isVipFlag == 0) {
                    isVip = false;
                } else {
                    isVip = true;
                }
                videoUrl = url;
                MyUtils.requestStoragePermission(MainActivity.this, 3);
            } else {
                handler.sendEmptyMessageAtTime(800, 0);
            }
        }

        //隐藏视频窗口
        @android.webkit.JavascriptInterface
        public void hideVideo(final String params) {
            // Message 900 ends guidance, resets the countdown and hides the player.
            handler.sendEmptyMessageAtTime(900, 0);
        }

    }

    private class WebAppJsBridge {

        public WebAppJsBridge(Context context) {
        }

        @android.webkit.JavascriptInterface
        public void getWXParams(String json) {
            // Parses the page's JSON into OrderInfo with Gson and starts payment through
            // WxPayHelper.
            orderInfo = new Gson().fromJson(json, OrderInfo.class);
            orderManager = new WxPayHelper(MainActivity.this, orderInfo);
            orderManager.pay();

        }

        //获取用户ID，自定义头像上传
        @android.webkit.JavascriptInterface
        public void getUserID(final String params) {
            // Stores the id used in the head-image key, then requests camera permission code 1.
            userId = params;
            MyUtils.requestCameraPermission(MainActivity.this, 1);
        }

        /**
         * js调用native的方法,，拨打电话
         */
        @android.webkit.JavascriptInterface
        public void call(String phoneNumber) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Uri uri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }

        //js调用native的方法,清除缓存
        @android.webkit.JavascriptInterface
        public void cleanCacheFolder(String key) {
            UIHelper.clearDataDialog(MainActivity.this);

        }

        //剪切板获取
        @android.webkit.JavascriptInterface
        public void clip(String text) {
            // Empty text is ignored. Otherwise the text is copied and message 1000 shows the
            // confirmation toast.
            if (!StringUtils.isEmpty(text)) {
                ClipboardUtils.copyText(MainActivity.this, text);
                Message message = handler.obtainMessage();
                message.what = 1000;
                message.obj = text;
                handler.sendMessage(message);
            }
        }

        //网页端更新通知
        @android.webkit.JavascriptInterface
        public void update(String info) {
            // Message 400 asks the page's checkVersion to compare versions.
            handler.sendEmptyMessageAtTime(400, 0);
        }

        //APP端更新通知
        @android.webkit.JavascriptInterface
        public void jsUpdated(String newJsVersion) {
            // Versions are compared as integers. For example, a stored 5 and a new 7 clear the
            // cache and store 7. An empty stored value just stores the new one, and an empty new
            // value changes nothing.
            jsVersion = (String) SharedPreferencesUtils.getParam(MainActivity.this, "JSVersion", "20170102");
            if (!StringUtils.isEmpty(newJsVersion)) {
                if (!StringUtils.isEmpty(jsVersion)) {
                    if (Integer.parseInt(jsVersion) < Integer.parseInt(newJsVersion)) {
                        MyUtils.clearCacheFolder(MainActivity.this.getCacheDir(), System.currentTimeMillis());
                        SharedPreferencesUtils.setParam(MainActivity.this, "JSVersion", newJsVersion);
                    }
                } else {
                    SharedPreferencesUtils.setParam(MainActivity.this, "JSVersion", newJsVersion);
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void remindUserForRefresh(final String params) {
            // Message 600 warns that refreshing mid-session discards the current answers.
            handler.sendEmptyMessageAtTime(600, 0);
        }

    }
}
