package com.example.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import com.example.record.activity.MainActivity;
import com.example.record.beans.OrderInfo;
import com.example.record.utils.SharedPreferencesUtils;
import com.fenvatec.yixuedabian.Activity.R;
import com.fenvatec.yixuedabian.Activity.wxapi.WXEntryActivity;
import com.fenvatec.yixuedabian.Activity.wxapi.WXPayEntryActivity;
import com.tencent.b.b.h.d;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PayTest extends AppTest {

    private static final String ORDER = "{\"orderID\":\"O7\",\"appName\":\"面审\",\"price\":%d,\"buyWay\":0,\"video\":false}";

    /** Calls forJS.getWXParams from the page. */
    private void order(int price) throws Exception {
        if (activity == null) {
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
        int end = started.size();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(end, i);
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Pays an order of 1 and comes back to WXPayEntryActivity as WeChat would. */
    private void payAndReturn() throws Exception {
        order(1);
        Intent[] back = new Intent[1];
        waitFor("pay request", () -> (back[0] = next(WXPayEntryActivity.class)) != null);
        Robolectric.buildActivity(WXPayEntryActivity.class, back[0]).setup();
        idle();
    }

    @Test
    public void orderIsSignedPostedAndSentToWeChat() throws Exception {
        order(1);
        Intent[] back = new Intent[1];
        waitFor("pay request", () -> (back[0] = next(WXPayEntryActivity.class)) != null);
        assertEquals("[O7App]", server.unifiedOrders().toString());
        assertTrue(back[0].getStringExtra("_wxapi_payresp_prepayid").startsWith("wx"));
        assertEquals(5, back[0].getIntExtra("_wxapi_command_type", 0));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.jump_to_wx)));
        OrderInfo saved = SharedPreferencesUtils.getObject(activity, ApiConstants.orderInfoKey, OrderInfo.class);
        assertEquals("O7", saved.getOrderID());
    }

    @Test
    public void answerWithoutPrepayIdSendsNothing() throws Exception {
        order(0);
        waitFor("unified order", () -> !server.unifiedOrders().isEmpty());
        // the prepay task runs on the serial executor: once this runs after it, its result is posted
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
        assertNull(next(WXPayEntryActivity.class));
        assertNull(SharedPreferencesUtils.getObject(activity, ApiConstants.orderInfoKey, OrderInfo.class));
    }

    @Test
    public void unpaidAndFailedPaymentsAreShownAndRestartNothing() throws Exception {
        payAndReturn();
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertNull(next(MainActivity.class));

        d.setNextPayResult(-1);
        payAndReturn();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertNull(next(MainActivity.class));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidOrderRestartsMainAndIsActivated() throws Exception {
        server.markPaid("O7");
        d.setNextPayResult(0);
        payAndReturn();
        assertTrue(ShadowToast.showedToast("支付成功"));
        assertTrue(activity.isFinishing());
        Intent restart = next(MainActivity.class);
        assertNull(restart.getExtras());
        Intent[] activated = new Intent[1];
        waitFor("activation", () -> (activated[0] = next(MainActivity.class)) != null);
        assertEquals("O7", ((OrderInfo) activated[0].getSerializableExtra("orderInfo")).getOrderID());
    }

    @Test
    public void unpaidOrderIsNotActivated() throws Exception {
        d.setNextPayResult(0);
        payAndReturn();
        next(MainActivity.class);
        waitFor("server message", () -> ShadowToast.showedToast("该订单尚未支付"));
        assertNull(next(MainActivity.class));
    }

    @Test
    public void signInResponseStartsMainWithTheCode() {
        Intent response = d.newSignInResponseIntent(RuntimeEnvironment.getApplication(), 0, "C0DE");
        Robolectric.buildActivity(WXEntryActivity.class, response).setup();
        idle();
        Intent main = next(MainActivity.class);
        assertEquals("C0DE", main.getBundleExtra("weixinDataBundle").getString("code"));
    }
}
