/*
 * Signs a user in with a user name and password, or through a Sina or QQ partner account, and
 * links to the password-reset screen. The name field is prefilled from the shared _Runtime.User.
 * On login the user name and hashed password are written into that object before AsyncLogin
 * authenticates from it. A partner login opens the post-login destination for a registered
 * account. For an unknown one it opens registration with the partner code. This screen finishes
 * after any successful login.
 */
package com.norroro.kxg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.UserConfig;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_02_login extends act_00_base implements View.OnClickListener {

    protected EditText _usnText;
    protected EditText _pwdText;
    protected Button _btnHelp;
    protected Button _btnLogin;
    protected RelativeLayout _btnSina;
    protected RelativeLayout _btnQQ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_02_login);
		
		_navigator = (NavigationBar)findViewById(R.id.act_02_navigator);
		_navigator.setTitleText("用户登录");
		_usnText = (EditText)findViewById(R.id.act_02_usn);
		_pwdText = (EditText)findViewById(R.id.act_02_pwd);
        _btnHelp = (Button)findViewById(R.id.act_02_help);
        _btnLogin = (Button)findViewById(R.id.act_02_login_button);
        _btnSina = (RelativeLayout)findViewById(R.id.act_02_sina_login);
        _btnQQ = (RelativeLayout)findViewById(R.id.act_02_qq_login);
        
        _btnHelp.setOnClickListener(this);
        _btnLogin.setOnClickListener(this);
        _btnSina.setOnClickListener(this);
        _btnQQ.setOnClickListener(this);
        
        // Prefills the last known user name kept in the shared user object, so a returning user
        // only types the password.
        _usnText.setText(_Runtime.User.UserName);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_02_sina_login:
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
			// Same flow as the Sina button: after the QQ authentication succeeds, the callback
			// starts the app-side partner login with code "qq".
			TencentQQ.getInstance().authenticate(this, new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					// 登录QQ成功，在关联登录
					new AsyncPartnerLogin("qq").startAsync();
					return false;
				}
			});
			break;
		case R.id.act_02_help:
			startActivity(new Intent(_Runtime.getAppContext(), act_02_forget_password.class));
			break;
		case R.id.act_02_login_button:
	        // 验证用户身份有效性
	        if (TextHelper.showValidationWarning(TextHelper.inputUserNameValidate(_usnText.getText().toString())) &&
	        		TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(_pwdText.getText().toString()))) {
	        	// The credentials are stored on the shared _Runtime.User before AsyncLogin starts,
	        	// because Authenticate reads them from there rather than taking arguments.
	        	_Runtime.User.UserName = _usnText.getText().toString();
	            // 输入密码进行了MD5加密
	        	_Runtime.User.Password = UserConfig.MD5_Encryption(_pwdText.getText().toString());
	            // 启动线程执行登录任务
	            new AsyncLogin().startAsync();
	 			MiscHelper.closeSoftKeyboard(_usnText.getWindowToken());
	        }
			break;
		}
	}
	
	public class AsyncLogin extends BaseAsyncTask {
		
		public AsyncLogin() {
		}
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// Authenticates with the credentials just stored on _Runtime.User by the login button.
			NetworkHelper.ReceiveData result = _Runtime.User.Authenticate(false);
			return result;
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			// 登录成功跳转
			_Runtime.User.intentAfterLogin(act_02_login.this);
			act_02_login.this.finish();
		}
	}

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
			// A missing or non-"true" flag counts as unregistered; see Boolean.valueOf's
			// case-insensitive "true" test.
			Boolean isRegisted = Boolean.valueOf(result.ReceiveJSON.optString("is_registed"));
			if (isRegisted) {
				_Runtime.User.intentAfterLogin(act_02_login.this);
			}
			else {
				// An unregistered partner account goes to registration, carrying the partner code
				// so that screen knows which profile to load.
				act_03_register.GoThere(act_02_login.this, _code);
			}
			// Finishes in both branches, so going back from the next screen skips the login form.
			act_02_login.this.finish();
		}
	}
}
