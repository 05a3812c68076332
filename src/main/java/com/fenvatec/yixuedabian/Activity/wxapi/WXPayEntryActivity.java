package com.fenvatec.yixuedabian.Activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.record.ApiConstants;
import com.example.record.activity.MainActivity;
import com.example.record.beans.OrderInfo;
import com.example.record.utils.SharedPreferencesUtils;
import com.example.record.utils.WeiXinCroller;
import com.tencent.b.b.h.a;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;
import com.fenvatec.yixuedabian.Activity.R;

public class WXPayEntryActivity extends Activity implements b {
	private a wxApi;
	private WeiXinCroller weiXinCroller;
	

	
	
	private static OrderInfo orderInfo;
	

	public void loadOrderInfo(){
		// 从缓存中加载订单信息
		orderInfo = SharedPreferencesUtils.getObject(this, ApiConstants.orderInfoKey, OrderInfo.class);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		weiXinCroller = new WeiXinCroller(this);
		loadOrderInfo();
		wxApi = d.a(this, "YOUR_WX_APP_ID");
		wxApi.a(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.a(intent, this);
	}

	 Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(1==msg.what ){
					
					try {
						Thread.sleep(3000);
						checkPayResult();
						
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
	   };
	   
	   /**
	    * 校验支付结果
	    */
	   private void checkPayResult(){
		   weiXinCroller.judgeActivationSuccess(orderInfo.getOrderID(), new Handler(){
				public void handleMessage(Message msg) {
					if(msg.what == 200){
						Intent intent  = new Intent(WXPayEntryActivity.this,MainActivity.class);
						intent.putExtra("orderInfo", orderInfo);
						startActivity(intent);
					}else{
						Toast.makeText(WXPayEntryActivity.this,(String) msg.obj, 0).show();
					}
				};
			});
	   }
	@Override
	public void a(com.tencent.b.b.d.a req) {

	}

	@Override
	public void a(com.tencent.b.b.d.b resp) {
		Log.d("WXPayEntryActi", "onPayFinish, errCode = "
                + resp.a);
		Log.d("WXPayEntryActi", "-------------------onPayFinish, errCode = "
                + resp.a);
		if (orderInfo != null) {
		Log.d("WXPayEntryActi", "onPayFinish, errCode = "
                + resp.a);
		if ((5 == resp.a())) {

			if (resp.a == 0) { // 支付成功
				if (orderInfo.getBuyWay() == 0) {
					Toast.makeText(this, "支付成功",
							Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(1);
					finish();
					MainActivity.instance.finish();
					startActivity(new Intent(this,MainActivity.class));
					
					
				} else {
					Toast.makeText(this, "不能识别支付方式",
							Toast.LENGTH_SHORT).show();
				}
			} else if(resp.a == -2) {
				Toast.makeText(this, "取消支付",
				Toast.LENGTH_SHORT).show();
				

			}
			else{
				Toast.makeText(this, "支付失败",
						Toast.LENGTH_SHORT).show();
				
			}
		}
		}
		finish();
	
	}


}
