/*
 * Lets a user request a password reset by user name, or sign in through a Sina or QQ partner
 * account. The reset button validates the name, sends a reset request in the background, and
 * closes the screen on success. The partner buttons run that partner's authentication. Its
 * callback then starts a partner login, which goes on to the app only if the partner account is
 * already registered.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_02_forget_password extends act_00_base implements View.OnClickListener {

    protected EditText _usnText;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_02_forget_password);
		
		_navigator = (NavigationBar)findViewById(R.id.act_02_navigator_2);
		_navigator.setTitleText("忘记密码");
		setBackButtonOnNavigator();
		
		_usnText = (EditText)findViewById(R.id.act_02_usn_2);
        findViewById(R.id.act_02_reset_button).setOnClickListener(this);
        
        findViewById(R.id.act_02_sina_login).setOnClickListener(this);
        findViewById(R.id.act_02_qq_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_02_reset_button:
			String usn = _usnText.getText().toString();
			// showValidationWarning gates the request: the reset starts only when it returns true
			// for the user-name check.
			if (TextHelper.showValidationWarning(TextHelper.inputUserNameValidate(usn))) {
				new AsyncResetPassword(usn).startAsync();
				MiscHelper.closeSoftKeyboard(_usnText.getWindowToken());
			}
			break;
		case R.id.act_02_sina_login:
			// The callback runs after the partner's own authentication and starts the app-side
			// login for that partner. Its false return value goes back to the partner helper.
			SinaWeibo.authenticate(this, new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					// 登录Sina成功，在关联登录
					new AsyncPartnerLogin("sina").startAsync();
					return false;
				}
			});
			break;
		case R.id.act_02_qq_login:
			TencentQQ.getInstance().authenticate(this, new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					// 登录QQ成功，在关联登录
					new AsyncPartnerLogin("qq").startAsync();
					return false;
				}
			});
			break;
		}
	}
	
	/**
	 * The code passed in ("sina" or "qq") tells PartnerLogin which partner account to use.
	 */
	public class AsyncPartnerLogin extends BaseAsyncTask {
		
		private String _code;
		
		public AsyncPartnerLogin(String partnerCode) {
			_code = partnerCode;
		}
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			NetworkHelper.ReceiveData result = _Runtime.User.PartnerLogin(_code);
			return result;
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			// optString yields "" for a missing key, and Boolean.valueOf is true only for "true"
			// in any case, so a missing or malformed flag counts as not registered.
			Boolean isRegisted = Boolean.valueOf(result.ReceiveJSON.optString("is_registed"));
			if (isRegisted) {
				_Runtime.User.intentAfterLogin(act_02_forget_password.this);
				// Clears the activity stack held by _Runtime so the login screens behind this one
				// do not remain.
				_Runtime.clearActivity();
			}
			else {
				// Unlike the login screen, this path does not offer registration; an unregistered
				// partner account only gets a message.
				MiscHelper.showNews("对不起，没有这个用户");
			}
		}
	}

    public class AsyncResetPassword extends BaseAsyncTask {
		
    	private String _usn;
    	
    	public AsyncResetPassword(String usn) {
    		_usn = usn;
    	}
    	
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
            // 准备发送重置密码数据
            NetworkHelper.SendData send = _Runtime.NET.new SendData();
            send.SendCode = "fgtpwd";
            send.OtherParams.put("user_name", _usn);
            // 启动网络服务传送重置密码数据
            NetworkHelper.ReceiveData result = _Runtime.NET.SendRequest(send, null);
            return result;
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
            // 显示提示信息
    		MiscHelper.showNews("重置的密码已发送给您，请注意查收");
    		// Closes this screen after the reset notice, returning to whatever screen opened it.
    		act_02_forget_password.this.finish();
		}
    }
}
