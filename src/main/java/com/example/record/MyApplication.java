/*
 * Initialises third-party services once at process start: Umeng analytics in normal scenario mode,
 * Bugly crash reporting with debug off, the xUtils framework, and LogUtils with output disabled.
 */
package com.example.record;

import android.app.Application;

import com.blankj.utilcode.utils.LogUtils;
import com.tencent.bugly.Bugly;
import com.umeng.analytics.MobclickAgent;

import org.xutils.x;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //友盟统计
        MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        //bugly
        boolean isDebug = false;
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", isDebug);
        //把app传递过去
        x.Ext.init(this);
        //设置调试状态
        x.Ext.setDebug(false);
        //配置log
        LogUtils.getBuilder(getApplicationContext())
                .setLogSwitch(false)
                .create();
        // Logging is turned off twice, through the builder's switch and again through init.
        LogUtils.init(getApplicationContext(), false,
                false, 'e', "TAG");
    }
}
