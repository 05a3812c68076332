package com.fenvatec.yixuedabian.Activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.record.activity.MainActivity;
import com.fenvatec.yixuedabian.Activity.R;
import com.tencent.b.b.f.c;
import com.tencent.b.b.h.a;
import com.tencent.b.b.h.b;
import com.tencent.b.b.h.d;

public class WXEntryActivity extends Activity implements b{
	private a wxApi;
	
	
	 private String code=  "";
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
	public void a(com.tencent.b.b.d.a req) {
		
	}

	// 应用发送请求到微信，请求结果的回调
	@Override
	public void a(com.tencent.b.b.d.b resp) {
		Toast.makeText(this, ""+resp.toString(), 0).show();
		switch (resp.a) {
		case 0:
			if(resp.a()==1 ){

				code  = ((c.a) resp).e; 
				Message msg =new Message();
				msg.what=200;
				msg.obj=code;
				handler.sendMessage(msg);
			}
			break;
		default:
			break;
		}
		Toast.makeText(this, resp.a == 0 ? R.string.errcode_success : R.string.errcode_unknown, Toast.LENGTH_LONG).show();
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxApi = d.a(this, "YOUR_WX_APP_ID", false);
		wxApi.a("YOUR_WX_APP_ID");
		wxApi.a(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Toast.makeText(getApplicationContext(), "onNewIntent", Toast.LENGTH_SHORT).show();
		setIntent(intent);
		wxApi.a(intent, this);
	}

	
}
