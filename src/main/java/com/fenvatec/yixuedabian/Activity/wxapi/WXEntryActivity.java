/*
 * Receives WeChat SDK callbacks sent to this activity and, when a sign-in authorization succeeds,
 * forwards the returned code to MainActivity. onCreate and onNewIntent both pass the launching
 * intent to the IWXAPI, which calls back onResp. onResp shows toasts, takes the code from a
 * successful SendAuth response, posts it to the handler and then finishes. The handler runs after
 * onResp returns and starts MainActivity with the code in a bundle stored under weixinDataBundle.
 */
package com.fenvatec.yixuedabian.Activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.record.activity.MainActivity;
import com.fenvatec.yixuedabian.Activity.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI wxApi;
	
	
	 private String code=  "";
	/**
	 * Runs on the main looper once onResp has returned, so MainActivity is launched after finish()
	 * was already requested; msg.obj must be the String code.
	 */
	Handler handler= new Handler(){
		public void handleMessage(Message msg) {
			String code = (String)msg.obj;
			Intent intent = new Intent();
			intent.setClass(WXEntryActivity.this,
					MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("code", code);
			
			intent.putExtra("weixinDataBundle", bundle);
			startActivity(intent);
			WXEntryActivity.this.finish();
		};
	};

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req) {
		
	}

	// 应用发送请求到微信，请求结果的回调
	@Override
	public void onResp(BaseResp resp) {
		Toast.makeText(this, resp.toString(), Toast.LENGTH_SHORT).show();
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Only authorization responses carry a code; other successful response types go
			// straight to the toasts.
			if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH ){

				code  = ((SendAuth.Resp) resp).code; 
				Message msg =new Message();
				msg.what=200;
				msg.obj=code;
				handler.sendMessage(msg);
			}
			break;
		default:
			break;
		}
		Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? R.string.errcode_success : R.string.errcode_unknown, Toast.LENGTH_LONG).show();
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		wxApi.registerApp("YOUR_WX_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Toast.makeText(getApplicationContext(), "onNewIntent", Toast.LENGTH_SHORT).show();
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	
}
