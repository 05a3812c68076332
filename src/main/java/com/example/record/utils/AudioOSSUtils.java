/*
 * Uploads a recorded audio file to Alibaba Cloud OSS in two steps, driven by fields the caller
 * fills through the setters first. getAudioParam asks the app's API for the bucket, callback URL
 * and endpoint, and on success calls uploadAudio. uploadAudio builds an OSS client whose signer
 * sends each string to sign back to the API, then puts the file under a generated key with a
 * server callback body. Outcomes go out as EventBus CodeResult events: 2 while bytes are still
 * being sent, 1 with the object URL and length on success, and 3 on failure.
 */
package com.example.record.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.blankj.utilcode.utils.LogUtils;
import com.blankj.utilcode.utils.ToastUtils;
import com.example.record.ApiConstants;
import com.example.record.CodeResult;
import com.example.record.beans.AudioBean;
import com.example.record.beans.SignInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AudioOSSUtils {
    private AudioBean mAudioBean;

    /**
     * Last signature the API returned; a failed or thrown sign request hands back this earlier
     * value, which is null before any success.
     */
    private String sign;
    private String filePath;
    /**
     * Bucket, callback URL and endpoint are set by getAudioParam before uploadAudio reads them.
     */
    private String bucket;
    private String callBackUrl;
    private String upPath;

    private String guid;
    private String appID;
    private String appEname;
    private String rejoinID;
    private String questionID;
    private int audioLen;
    private String flag;

    /**
     * These style and test ids go into the callback body only when isSimulated is true.
     */
    private int JDTestID;
    private int allTestID;
    private String styleType;
    private int cptID;
    private int StyleID;

    private boolean answered = false;

    /**
     * Defaults to true; it selects the longer callback body and replaces callBackUrl with the
     * API's audiocallback route.
     */
    public boolean isSimulated = true;

    private Context mContext;

    private OSSCustomSignerCredentialProvider credentialProvider;

    public AudioOSSUtils(Context context) {
        this.mContext = context;
    }

    protected void uploadAudio() {
        // postSync blocks until the API answers. A status of 200 stores and returns the new
        // signature; any other status shows the message as a toast and returns the previous
        // signature.
        credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                try {
                    RequestParams params = new RequestParams(ApiConstants.apiUrl + "/api/oss/audiosign");
                    params.addBodyParameter("guid", guid);
                    params.addBodyParameter("signParam", content);
                    SignInfo signinfo = x.http().postSync(params, SignInfo.class);
                    if (200 == signinfo.getStatus()) {
                        sign = signinfo.getMsg();
                        return sign;
                    } else {
                        ToastUtils.showShortToastSafe(mContext, signinfo.getMsg());
                        return sign;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return sign;
            }
        };

        // Key example: appID "12" gives audio/12/, then 14 digits of local time, then 0 to 999
        // unpadded, then .mp3, such as audio/12/<14 digits>523.mp3.
        final String audioPath = "audio/" + appID + "/" + getRandomFileName() + ".mp3";
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(1500); // 连接超时时间
        conf.setSocketTimeout(15 * 1000); // Socket超时时间
        conf.setMaxConcurrentRequest(5); // 最大并发请求上传书
        conf.setMaxErrorRetry(1); // 错误重试次数

        // upPath from the API is used as the OSS endpoint.
        OSS oss = new OSSClient(mContext, upPath, credentialProvider, conf);
        PutObjectRequest put = new PutObjectRequest(bucket, audioPath, filePath);

        ObjectMetadata meta = new ObjectMetadata();

        meta.setContentType("audio/mp3");

        put.setMetadata(meta);

        // Overrides the callback URL from getAudioParam, so in this mode the server's CallBack
        // value is not used.
        if (isSimulated) {
            callBackUrl = ApiConstants.apiUrl + "/api/rejoin/audiocallback";
        }

        // The map is built here, so the callback body captures the field values as they are now;
        // later setter calls don't change it. The simulated body adds appEName, allTestID,
        // JDTestID, StyleType, cptID and styleID to the shared fields. Both bodies carry the
        // object's full public URL as filePath.
        put.setCallbackParam(new HashMap<String, String>() {
            {
                put("callbackUrl", callBackUrl);

                if (isSimulated) {
                    put("callbackBody", "appID=" + appID + "&guid=" + guid + "&questionID=" + questionID + "&filePath=http://audio-files.oss.example/" + audioPath + "&RejoinID=" + rejoinID + "&audioLen=" + audioLen + "&appEName=" + appEname + "&allTestID=" + allTestID + "&JDTestID=" + JDTestID + "&StyleType=" + styleType + "&cptID=" + cptID + "&styleID=" + StyleID);
                } else {
                    put("callbackBody", "appID=" + appID + "&guid=" + guid + "&questionID=" + questionID + "&filePath=http://audio-files.oss.example/" + audioPath + "&RejoinID=" + rejoinID + "&audioLen=" + audioLen);
                }

            }
        });

        System.out.println(put.getCallbackParam());

        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Fires once per progress report before the last byte, so receivers may get many
                // code-2 events for one upload.
                if (currentSize < totalSize) {
                    EventBus.getDefault().post(new CodeResult(2));
                }
                Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putObjectRequest, PutObjectResult putObjectResult) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", putObjectResult.getETag());
                Log.d("RequestId", putObjectResult.getRequestId());
                LogUtils.e("http://audio-files.oss.example/" + audioPath);

                // The success event carries the same public URL sent in the callback body, along
                // with audioLen.
                EventBus.getDefault().post(new CodeResult(1, "http://audio-files.oss.example/" + audioPath, audioLen));
            }

            @Override
            public void onFailure(PutObjectRequest putObjectRequest, ClientException clientException, ServiceException serviceException) {
                // The failure event is posted before any logging, whether the fault was on the
                // client or the service side.
                EventBus.getDefault().post(new CodeResult(3));

                if (clientException != null) {
                    clientException.printStackTrace();
                }
                // Service exception
                if (serviceException != null) {
                    // Logs the client exception too, which may be null here.
                    Log.e("MainActivity", "clientExcepion:" + clientException);
                    Log.e("MainActivity", "serviceException:" + serviceException);
                    Log.e("ErrorCode", String.valueOf(serviceException.getErrorCode()));
                    Log.e("RequestId", String.valueOf(serviceException.getRequestId()));
                    Log.e("HostId", String.valueOf(serviceException.getHostId()));
                    Log.e("RawMessage", String.valueOf(serviceException.getRawMessage()));
                }
            }
        });
    }

    public int getAllTestID() {
        return allTestID;
    }

    public String getAppEname() {
        return appEname;
    }

    public String getAppID() {
        return appID;
    }

    public AudioBean getAudioBean() {
        return mAudioBean;
    }

    public int getAudioLen() {
        return audioLen;
    }

    /**
     * Step one of the upload: loads the bucket, callback URL and endpoint for guid, then calls
     * uploadAudio only on status "200".
     */
    public void getAudioParam() {
        // guid is appended to the query string as is. onError and a JSON parse failure post code
        // 3; a non-200 status only shows a toast and posts no event.
        RequestParams params = new RequestParams(ApiConstants.apiUrl + "/api/oss/audioparam?guid=" + guid);
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onCancelled(CancelledException cancelled) {
            }

            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                Log.e("ossutil", "签名失败", error);
                EventBus.getDefault().post(new CodeResult(3));
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    System.out.println("回调地址+" + response);
                    // getString turns a numeric 200 into "200" as well, so either form passes.
                    if ("200".equals(response.getString("status"))) {
                        JSONObject object = response.getJSONObject("data");

                        bucket = object.getString("Bucket");
                        // When isSimulated is true, uploadAudio later replaces this value.
                        callBackUrl = object.getString("CallBack");
                        System.out.println("callback+" + callBackUrl);
                        upPath = object.getString("UpPath");

                        uploadAudio();
                    } else {
                        Toast.makeText(mContext, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new CodeResult(3));
                }
            }
        });

    }

    public int getCptID() {
        return cptID;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFlag() {
        return flag;
    }

    public String getGuid() {
        return guid;
    }

    public int getJDTestID() {
        return JDTestID;
    }

    public String getQuestionID() {
        return questionID;
    }

    /**
     * The name is 14 date-time digits plus a random 0 to 999. Two calls in the same second repeat
     * a name only if they draw the same random number, a 1 in 1000 chance.
     */
    public String getRandomFileName() {
        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date) + new Random().nextInt(1000);
    }

    public String getRejoinID() {
        return rejoinID;
    }

    public String getSDPath() {
        File sdDir = null;
        // Uses external storage only when its state is exactly MEDIA_MOUNTED.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();

        }
        // Null when external storage is not mounted.
        return sdDir == null ? null : sdDir.toString();
    }

    public int getStyleID() {
        return StyleID;
    }

    public String getStyleType() {
        return styleType;
    }

    public void setAllTestID(int allTestID) {
        this.allTestID = allTestID;
    }

    public void setAppEname(String appEname) {
        this.appEname = appEname;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAudioBean(AudioBean audioBean) {
        mAudioBean = audioBean;
    }

    public void setAudioLen(int audioLen) {
        this.audioLen = audioLen;
    }

    public void setCptID(int cptID) {
        this.cptID = cptID;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setJDTestID(int JDTestID) {
        this.JDTestID = JDTestID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public void setRejoinID(String rejoinID) {
        this.rejoinID = rejoinID;
    }

    public void setStyleID(int styleID) {
        StyleID = styleID;
    }

    public void setStyleType(String styleType) {
        this.styleType = styleType;
    }
}
