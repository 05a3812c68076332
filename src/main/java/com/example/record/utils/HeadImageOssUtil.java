/*
 * Uploads a head image to OSS in three stages. saveHeadImage(int, File, String) writes a drawable
 * to a JPEG file. saveHeadImage(String, String) asks the app server for the endpoint and bucket.
 * upload then puts the file, with a signer that sends each request's text to the server to be
 * signed. Every stage runs asynchronously, and callers learn the outcome only through CodeResult
 * events on EventBus, because none of the methods returns it.
 */
package com.example.record.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.example.record.ApiConstants;
import com.example.record.CodeResult;
import com.example.record.beans.SignInfo;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像上传到OSS，与AudioOSSUtils一样向应用服务器取上传参数和签名。
 * The user the key names ("head/<userId>.jpg") is the guid the app server is asked with.
 * Posts CodeResult 4 on success, 3 on failure.
 */
public class HeadImageOssUtil {
    /**
     * Used to decode resources and handed to the OSS client.
     */
    private Context context;

    /**
     * The page reloads itself on CodeResult 4, so the WebView is not kept.
     */
    public HeadImageOssUtil(Context context, WebView webView) {
        this.context = context;
    }

    /**
     * Writes the drawable to the file as JPEG, then uploads the file under the key.
     */
    public void saveHeadImage(int drawableId, File file, String objectKey) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. The stream is closed by try-with-resources before the upload
            // reads the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("HeadImageOssUtil", "save " + file, e);
            EventBus.getDefault().post(new CodeResult(3));
            return;
        }
        // The upload starts only after the file has been written and closed. On a write error, 3
        // has already been posted and the method has returned.
        saveHeadImage(objectKey, file.getAbsolutePath());
    }

    public void saveHeadImage(final String objectKey, final String localPath) {
        // Example: key head/42.jpg has file name 42.jpg and gives guid 42. A key that does not end
        // in .jpg keeps its whole file name, because replaceFirst then matches nothing.
        final String guid = new File(objectKey).getName().replaceFirst("\\.jpg$", "");
        // The guid is appended without URL encoding, so it goes into the query string as it
        // stands.
        RequestParams params = new RequestParams(ApiConstants.apiUrl + "/api/oss/audioparam?guid=" + guid);
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // status is compared as text, so optString lets both a JSON number 200 and the
                // string "200" pass. A missing data object counts as a failure.
                if ("200".equals(response.optString("status")) && data != null) {
                    // UpPath is used as the OSS endpoint. A missing field becomes an empty string
                    // through optString.
                    upload(guid, data.optString("UpPath"), data.optString("Bucket"), objectKey, localPath);
                } else {
                    EventBus.getDefault().post(new CodeResult(3));
                }
            }

            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                Log.e("HeadImageOssUtil", "audioparam", error);
                EventBus.getDefault().post(new CodeResult(3));
            }

            // A cancelled request posts nothing, so a listener waiting for 3 or 4 receives no
            // event.
            @Override
            public void onCancelled(CancelledException cancelled) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void upload(final String guid, String endpoint, String bucket, String objectKey, String localPath) {
        // OSS calls signContent with the text each request needs signed. The text is posted to the
        // server together with the guid, and the server's msg is returned as the signature.
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                try {
                    RequestParams params = new RequestParams(ApiConstants.apiUrl + "/api/oss/audiosign");
                    params.addBodyParameter("guid", guid);
                    params.addBodyParameter("signParam", content);
                    // postSync waits for the answer. The @HttpResponse annotation on SignInfo
                    // makes JsonResponseParser turn the answer into that bean.
                    SignInfo signInfo = x.http().postSync(params, SignInfo.class);
                    // A status other than 200, or any thrown error, gives null as the signature.
                    return 200 == signInfo.getStatus() ? signInfo.getMsg() : null;
                } catch (Throwable throwable) {
                    Log.e("HeadImageOssUtil", "audiosign", throwable);
                    return null;
                }
            }
        };
        ClientConfiguration conf = new ClientConfiguration();
        // Connect and socket timeouts are 15000 ms each, and a failed request is retried at most
        // once.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxErrorRetry(1);
        PutObjectRequest put = new PutObjectRequest(bucket, objectKey, localPath);
        ObjectMetadata meta = new ObjectMetadata();
        // The content type is set explicitly so the object is stored as a JPEG image.
        meta.setContentType("image/jpeg");
        put.setMetadata(meta);
        new OSSClient(context, endpoint, credentialProvider, conf).asyncPutObject(put,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        EventBus.getDefault().post(new CodeResult(4));
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Logs whichever exception OSS supplied, preferring the client exception
                        // when both are present.
                        Log.e("HeadImageOssUtil", "upload failed", clientException != null ? clientException : serviceException);
                        EventBus.getDefault().post(new CodeResult(3));
                    }
                });
    }
}
