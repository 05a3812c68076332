/*
 * Runs an in-app WeChat Pay purchase for one order as a chain of asynchronous callbacks. pay()
 * checks the installed WeChat client, then requestPrepayId builds unified-order parameters and
 * asks WXUtils for a signature, whose reply reaches prepayHandler. That handler turns the signed
 * parameters into XML and starts PrepayTask, which posts the XML to the unified-order URL and
 * parses the XML reply. When a prepay id comes back, startPay builds a PayReq, requests a second
 * signature through appSignHandler and hands the signed request to the WeChat client. The steps
 * pass their data to each other through the instance fields.
 */
package com.example.record.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.blankj.utilcode.utils.ToastUtils;
import com.example.record.ApiConstants;
import com.example.record.beans.OrderInfo;
import com.example.record.utils.SharedPreferencesUtils;
import com.example.record.utils.WXUtils;
import com.example.record.utils.WxPayUtil;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.fenvatec.yixuedabian.Activity.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public class WxPayHelper {
    private Context context;
    private PayReq payRequest;
    /**
     * Unified-order fields built by requestPrepayId; prepayHandler appends the sign before
     * serialising them.
     */
    private LinkedList<NameValuePair> params;
    private ProgressDialog progressDialog;
    /**
     * XML body for the unified-order POST, written by prepayHandler and read by PrepayTask on its
     * worker thread.
     */
    private String requestXml;
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI wxApi;
    private OrderInfo orderInfo;
    private Handler appSignHandler;
    private String sign;

    /**
     * Created in requestPrepayId and reused by requestAppSign, so startPay can only run after
     * requestPrepayId.
     */
    private WXUtils wxUtils;

    public WxPayHelper(Context context, OrderInfo orderInfo) {
        this.context = context;
        this.orderInfo = orderInfo;
    }

    /**
     * Registers the app with the WeChat client on every call, then stops with a toast unless a
     * client is installed and its API level reaches the payment minimum; the install test comes
     * first so a missing client is not reported as outdated.
     */
    public void pay() {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);

        wxApi.registerApp("YOUR_WX_APP_ID");

        // 支持支付的最低微信API版本
        boolean isPaySupported = wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;

        // 没有安装微信
        if (wxApi.getWXAppSupportAPI() == 0) {
            ToastUtils.showShortToast(context,"您还没有安装微信,请安装微信。");
            // 微信版本过低
        } else if (!isPaySupported) {
            ToastUtils.showShortToast(context,"微信版本过低,请您将微信升级至5.0及以上版本。");
        } else
            // 获取预支付ID
            requestPrepayId();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs WxPayHelper, which must have one. Message 200 carries the unified-order signature
     * in obj; any other code only shows a failure toast.
     */
    Handler prepayHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            /*先隐藏加载框*/
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (msg.what == 200) {
                sign = msg.obj.toString();
                // The sign is added after all the fields it covers, so it is the last element in
                // the XML.
                params.add(new BasicNameValuePair("sign", sign));
                String entity = WXUtils.toXml(params);
                try {
                    // Encodes with the platform default charset and decodes as ISO-8859-1, so each
                    // encoded byte becomes exactly one char of requestXml.
                    requestXml = new String(entity.getBytes(), "ISO8859-1");
                    // 获取prepayId
                    new PrepayTask().execute(new Void[0]);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, R.string.getting_prepayid_sign_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 获取预支付ID
     */
    private class PrepayTask extends AsyncTask {

        private ProgressDialog progressDialog;

        private Map<String, String> prepayResult;

        protected Map<String, String> postUnifiedOrder(Void... voids) {
            Log.i("Map", "doInBackground");

            // Runs on the worker thread; the response bytes are decoded with the platform default
            // charset before parsing.
            byte[] buf = WxPayUtil.httpPost(ApiConstants.unifiedOrderUrl, requestXml);
            return parseXml(new String(buf));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return postUnifiedOrder((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPrepayReceived(Map<String, String> result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Payment only continues when the reply holds a non-empty prepay_id; otherwise the
            // flow ends here with no message to the user.
            if (result.get("prepay_id") != null && !result.get("prepay_id").equals("")) {
                prepayResult = result;
                startPay(prepayResult);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread with the map that doInBackground returned.
            onPrepayReceived((Map) o);
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * 启动app支付
     */
    private void startPay(Map<String, String> map) {
        // The order is saved to shared preferences under orderInfoKey before the WeChat client is
        // launched.
        SharedPreferencesUtils.setObject(context, ApiConstants.orderInfoKey, orderInfo);
        payRequest = new PayReq();
        payRequest.appId = "YOUR_WX_APP_ID";
        payRequest.partnerId = "YOUR_WX_MCH_ID";
        payRequest.prepayId = map.get("prepay_id");
        payRequest.packageValue = "Sign=WXPay";
        payRequest.nonceStr = WXUtils.genNonceStr();
        // Seconds since the epoch: 1234567890123 ms becomes "1234567890".
        payRequest.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // Keys are added in ascending ASCII order, as in the unified-order list; keep that order
        // when adding fields.
        LinkedList<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", payRequest.appId));
        signParams.add(new BasicNameValuePair("noncestr", payRequest.nonceStr));
        signParams.add(new BasicNameValuePair("package", payRequest.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", payRequest.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", payRequest.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", payRequest.timeStamp));
        // Replaced on each startPay call; message 200 carries the app signature, which completes
        // payRequest before sendReq hands it to the WeChat client.
        appSignHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    payRequest.sign = msg.obj.toString();

                    // 调起微信支付
                    wxApi.sendReq(payRequest);
                    Toast.makeText(context, R.string.jump_to_wx, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, "获取appSign失败！", Toast.LENGTH_SHORT).show();

                }
            }
        };
        // Reuses the progressDialog created in requestPrepayId.
        requestAppSign(signParams);
    }

    /**
     * Both branches add their fields in ascending key order; the video branch also sends an attach
     * value and uses a different notify_url.
     */
    private void requestPrepayId() {
        wxUtils = new WXUtils(context);
        // 统一下单
        String nonceStr = WXUtils.genNonceStr();
        params = new LinkedList<>();
        if (orderInfo.isVideo()) {

            params.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
            params.add(new BasicNameValuePair("attach", "9020"));
            params.add(new BasicNameValuePair("body", "医学高级职称面审-" + orderInfo.getAppName()));
            params.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
            params.add(new BasicNameValuePair("nonce_str", nonceStr));
            params.add(new BasicNameValuePair("notify_url", "http://api.example:8015/api/video/wxpayNotify"));
            // For example, order 1024 is sent as "1024App".
            params.add(new BasicNameValuePair("out_trade_no", orderInfo.getOrderID() + "App"));
            params.add(new BasicNameValuePair("spbill_create_ip", wxUtils.getHostip()));
            params.add(new BasicNameValuePair("total_fee", orderInfo.getPrice() * 100 + ""));
            params.add(new BasicNameValuePair("trade_type", "APP"));
        } else {
            params.add(new BasicNameValuePair("appid", "YOUR_WX_APP_ID"));
            params.add(new BasicNameValuePair("body", "医学高级职称面审-" + orderInfo.getAppName()));
            params.add(new BasicNameValuePair("mch_id", "YOUR_WX_MCH_ID"));
            params.add(new BasicNameValuePair("nonce_str", nonceStr));
            params.add(new BasicNameValuePair("notify_url", "https://notify.example:8878/WxNotify.aspx"));
            params.add(new BasicNameValuePair("out_trade_no", orderInfo.getOrderID() + "App"));
            params.add(new BasicNameValuePair("spbill_create_ip", wxUtils.getHostip()));
            params.add(new BasicNameValuePair("total_fee", orderInfo.getPrice() * 100 + ""));
            params.add(new BasicNameValuePair("trade_type", "APP"));
        }
        // Shown here and passed to getWXSign; prepayHandler dismisses it when the signature reply
        // arrives.
        progressDialog = ProgressDialog.show(context, null, "正在获取相关数据，请稍后...");
        wxUtils.getWXSign(prepayHandler, params, progressDialog);

    }

    /**
     * 解析xml数据
     */
    private Map<String, String> parseXml(String xmlString) {
        // Flattens a one-level XML reply into a map of element name to text; the root element xml
        // is skipped, and nextText reads each element's text and moves to its end tag. On a parse
        // error the exception is logged and the pairs read so far are returned.
        Map<String, String> map = null;
        try {
            map = new HashMap<>();

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(xmlString));
            int eventType = xmlPullParser.getEventType();
            String key = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        key = xmlPullParser.getName();
                        if (key.equals("xml")) {
                            break;
                        }
                        // A repeated element name overwrites the earlier value.
                        map.put(key, xmlPullParser.nextText());
                        break;
                    default:
                        break;

                }

                eventType = xmlPullParser.next();

            }

        } catch (Exception e) {
            Log.e("orion", e.toString());
        }
        return map;

    }

    /**
     * Signs the client-side payment fields with the same WXUtils call used for the unified order;
     * the reply goes to appSignHandler, which must already be set, as startPay does before calling
     * this.
     */
    private void requestAppSign(LinkedList<NameValuePair> signParams) {
        wxUtils.getWXSign(appSignHandler, signParams, progressDialog);
    }


}
