/*
 * Receives WeChat pay results and, on success, checks the order with the server before returning
 * to MainActivity. onCreate loads the pending order from SharedPreferences into a static field,
 * then lets IWXAPI dispatch the launching intent to onResp. A successful payment with buyWay 0
 * posts message 1 to the handler, which waits three seconds and calls checkPayResult.
 * checkPayResult asks WeiXinController about the order ID and, on a 200 reply, opens MainActivity
 * carrying the order. Every path through onResp ends in finish().
 */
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
import com.example.record.utils.WeiXinController;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.fenvatec.yixuedabian.Activity.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;
	private WeiXinController weiXinController;
	

	
	
	/**
	 * Static, so it is shared by all instances and still read by the handler's check after this
	 * activity finishes; when nothing was cached it is null and onResp only finishes.
	 */
	private static OrderInfo orderInfo;
	

	public void loadOrderInfo(){
		// 从缓存中加载订单信息
		orderInfo = SharedPreferencesUtils.getObject(this, ApiConstants.orderInfoKey, OrderInfo.class);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		weiXinController = new WeiXinController(this);
		loadOrderInfo();
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	 Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The sleep runs on the looper thread that owns this handler and holds it for 3000
				// ms before the server check starts.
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
		   weiXinController.judgeActivationSuccess(orderInfo.getOrderID(), new Handler(){
				public void handleMessage(Message msg) {
					// A what of 200 means the order was confirmed; any other value is expected to
					// carry a String message in obj.
					if(msg.what == 200){
						Intent intent  = new Intent(WXPayEntryActivity.this,MainActivity.class);
						intent.putExtra("orderInfo", orderInfo);
						startActivity(intent);
					}else{
						Toast.makeText(WXPayEntryActivity.this,(String) msg.obj, Toast.LENGTH_SHORT).show();
					}
				};
			});
	   }
	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("WXPayEntryActi", "onPayFinish, errCode = "
                + resp.errCode);
		Log.d("WXPayEntryActi", "-------------------onPayFinish, errCode = "
                + resp.errCode);
		if (orderInfo != null) {
		Log.d("WXPayEntryActi", "onPayFinish, errCode = "
                + resp.errCode);
		if ((ConstantsAPI.COMMAND_PAY_BY_WX == resp.getType())) {

			if (resp.errCode == BaseResp.ErrCode.ERR_OK) { // 支付成功
				// Only buyWay 0 is handled; any other value shows an unrecognized payment method
				// toast.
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
			} else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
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
