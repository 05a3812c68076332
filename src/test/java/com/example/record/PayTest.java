/*
 * Drives the main activity's payment and sign-in flows under Robolectric, with a WeChat package
 * installed in the shadow package manager. order calls the page's forJS bridge and starts the
 * app's pay call. The app's request to WeChat is then found among the started activities through
 * next. answer plays back WeChat's reply into the app's wxapi activities, which payAndReturn
 * builds and sets up. The started list keeps intents drained from Robolectric until claimed, so
 * each intent is claimed once, in start order, within a test.
 */
package com.example.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;

import com.example.record.activity.MainActivity;
import com.example.record.beans.OrderInfo;
import com.example.record.utils.SharedPreferencesUtils;
import com.fenvatec.yixuedabian.Activity.R;
import com.fenvatec.yixuedabian.Activity.wxapi.WXEntryActivity;
import com.fenvatec.yixuedabian.Activity.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PayTest extends AppTest {

    /**
     * Order JSON passed to getWXParams; the price is the only placeholder, and orderID O7 is the
     * id the server and saved-order checks look for.
     */
    private static final String ORDER = "{\"orderID\":\"O7\",\"appName\":\"面审\",\"price\":%d,\"buyWay\":0,\"video\":false}";

    /**
     * Pay activity class declared in the installed package's metadata; the SDK's pay request shows
     * up as a started intent for this class, which is how next finds it.
     */
    private static final String WECHAT_PAY = "com.tencent.mm.PayUI";

    /** Installs a WeChat that supports pay, as the SDK sees it: package, signature and metadata. */
    private static void installWeChat() throws Exception {
        // The SDK's own expected signature is read reflectively and reused, so the installed
        // package passes the SDK's signature check.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", WECHAT_PAY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Answers as WeChat does: starts the app's activity with the response and its checksum. */
    private static void answer(String activity, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = args.targetPkgName + ".wxapi." + activity;
        args.bundle = new Bundle();
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        resp.toBundle(args.bundle);
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
    }

    /** Calls forJS.getWXParams from the page. */
    private void order(int price) throws Exception {
        // Only the first order in a test installs WeChat and starts the activity. Later orders
        // reuse both. A test that starts the activity itself first skips the install, as
        // withoutWeChatNothingIsOrdered does.
        if (activity == null) {
            installWeChat();
            startMain();
        }
        Object bridge = shadowOf(webView).getJavascriptInterface("forJS");
        Method m = bridge.getClass().getMethod("getWXParams", String.class);
        m.setAccessible(true);
        m.invoke(bridge, String.format(ORDER, price));
        idle();
    }

    private final List<Intent> started = new ArrayList<>();

    /** The first started activity of that class not taken yet (Robolectric hands the latest first). */
    private Intent next(Class<?> type) {
        return next(type.getName());
    }

    private Intent next(String type) {
        // Robolectric returns the newest start first, so each drained intent goes in at the same
        // index end, ahead of the newer ones drained before it. Example: started holds [X] and
        // Robolectric yields C, B, A; inserting at 1 gives [X, C], then [X, B, C], then [X, A, B,
        // C].
        int end = started.size();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(end, i);
        }
        // The earliest unclaimed intent with a matching class is removed and returned. The result
        // is null when none has started yet, which is what the waitFor callers poll on.
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type)) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Orders for 1 and has WeChat answer with that error code (0 paid). */
    private void payAndReturn(int errCode) throws Exception {
        order(1);
        Intent[] request = new Intent[1];
        waitFor("pay request", () -> (request[0] = next(WECHAT_PAY)) != null);
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // The reply carries the prepay id taken from the request, as WeChat's own reply would.
        resp.prepayId = request[0].getStringExtra("_wxapi_payreq_prepayid");
        answer("WXPayEntryActivity", resp);
        // The entry activity is built from the intent that answer started, so it receives the
        // response bundle.
        Robolectric.buildActivity(WXPayEntryActivity.class, next(WXPayEntryActivity.class)).setup();
        idle();
    }

    @Test
    public void orderIsSignedPostedAndSentToWeChat() throws Exception {
        order(1);
        Intent[] request = new Intent[1];
        waitFor("pay request", () -> (request[0] = next(WECHAT_PAY)) != null);
        assertEquals("[O7App]", server.unifiedOrders().toString());
        assertTrue(request[0].getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));
        assertEquals(5, request[0].getIntExtra("_wxapi_command_type", 0));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.jump_to_wx)));
        // The order is kept in shared preferences under orderInfoKey, for use after returning from
        // WeChat.
        OrderInfo saved = SharedPreferencesUtils.getObject(activity, ApiConstants.orderInfoKey, OrderInfo.class);
        assertEquals("O7", saved.getOrderID());
    }

    @Test
    public void withoutWeChatNothingIsOrdered() throws Exception {
        // Starting the activity before order skips installWeChat, so no WeChat package is present.
        startMain();
        order(1);
        assertTrue(ShadowToast.showedToast("您还没有安装微信,请安装微信。"));
        assertTrue(server.unifiedOrders().isEmpty());
    }

    @Test
    public void answerWithoutPrepayIdSendsNothing() throws Exception {
        // With price 0 the test expects no pay request and no saved order once the server's answer
        // is handled.
        order(0);
        waitFor("unified order", () -> !server.unifiedOrders().isEmpty());
        // the prepay task runs on the serial executor: once this runs after it, its result is posted
        CountDownLatch done = new CountDownLatch(1);
        // If the queued task never finishes, await gives up after 30 seconds and the assertion
        // fails instead of hanging.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
        assertNull(next(WECHAT_PAY));
        assertNull(SharedPreferencesUtils.getObject(activity, ApiConstants.orderInfoKey, OrderInfo.class));
    }

    @Test
    public void unpaidAndFailedPaymentsAreShownAndRestartNothing() throws Exception {
        // Both rounds run in one activity, since the second order reuses it. Neither failure may
        // restart MainActivity or finish the current one.
        payAndReturn(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertNull(next(MainActivity.class));

        payAndReturn(BaseResp.ErrCode.ERR_COMM);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(next(MainActivity.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidOrderRestartsMainAndIsActivated() throws Exception {
        // The server must know O7 as paid before the return; otherwise activation is refused, as
        // in unpaidOrderIsNotActivated.
        server.markPaid("O7");
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        assertTrue(ShadowToast.showedToast("支付成功"));
        assertTrue(activity.isFinishing());
        // Claims come in start order, so the first MainActivity intent is the plain restart. The
        // one with orderInfo arrives later, hence waitFor.
        Intent restart = next(MainActivity.class);
        assertNull(restart.getExtras());
        Intent[] activated = new Intent[1];
        waitFor("activation", () -> (activated[0] = next(MainActivity.class)) != null);
        assertEquals("O7", ((OrderInfo) activated[0].getSerializableExtra("orderInfo")).getOrderID());
    }

    @Test
    public void unpaidOrderIsNotActivated() throws Exception {
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        // The restart intent is claimed and dropped, so the final check sees only a possible
        // activation.
        next(MainActivity.class);
        waitFor("server message", () -> ShadowToast.showedToast("该订单尚未支付"));
        assertNull(next(MainActivity.class));
    }

    @Test
    public void signInResponseStartsMainWithTheCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "C0DE";
        // No order is needed here: the sign-in reply goes straight to WXEntryActivity, which
        // passes the code to MainActivity inside weixinDataBundle.
        answer("WXEntryActivity", resp);
        Robolectric.buildActivity(WXEntryActivity.class, next(WXEntryActivity.class)).setup();
        idle();
        Intent main = next(MainActivity.class);
        assertEquals("C0DE", main.getBundleExtra("weixinDataBundle").getString("code"));
    }
}
