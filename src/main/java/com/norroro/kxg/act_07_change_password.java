/*
 * Lets the signed-in user change their password. onClick checks that all three fields pass
 * validation and that both new entries match, then starts AsyncChangePassword. That task sends a
 * "chgpwd" request and, on success, stores the MD5 of the new password in the runtime user config,
 * saves it and closes the screen.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.UserConfig;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_07_change_password extends act_00_base implements android.view.View.OnClickListener
{	
	protected EditText _oldPwd;
	protected EditText _newPwd;
	protected EditText _newPwd2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_07_change_password);

		_navigator = (NavigationBar)findViewById(R.id.act_07_navigator_2);
		_navigator.setTitleText("修改密码");
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("修  改", this);
		
		_oldPwd = (EditText)findViewById(R.id.act_07_old_pwd);
		_newPwd = (EditText)findViewById(R.id.act_07_new_pwd);
		_newPwd2 = (EditText)findViewById(R.id.act_07_new_pwd_2);
	}

	@Override
	public void onClick(View view)
	{
		String currentPwd = _oldPwd.getText().toString();
		String newPwd = _newPwd.getText().toString();
		String newPwd2 = _newPwd2.getText().toString();
		// The checks run in field order and return at the first failure, so only one warning shows
		// at a time.
		if(!TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(currentPwd))) return;
		if(!TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(newPwd))) return;
		if(!TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(newPwd2))) return;
		if(!newPwd.equals(newPwd2)) { MiscHelper.showNews("两次输入的新密码不一致"); return; }
		// The keyboard is closed right after the task starts; the old-password field's window
		// token stands for the whole window.
		new AsyncChangePassword(currentPwd, newPwd).startAsync();
		MiscHelper.closeSoftKeyboard(_oldPwd.getWindowToken());
	}
	
	private class AsyncChangePassword extends BaseAsyncTask
	{
		private String oldpwd, newpwd;
		
		public AsyncChangePassword(String old, String now)
		{
			oldpwd = old;
			newpwd = now;
		}
		
		protected NetworkHelper.ReceiveData doInBackground(Void... params)
		{
			NetworkHelper.SendData sendData = _Runtime.NET.new SendData();
			sendData.SendCode = "chgpwd";
			// The old password goes out as its MD5 hash, the new one as typed.
			sendData.OtherParams.put("old_password", UserConfig.MD5_Encryption(this.oldpwd));
			sendData.OtherParams.put("new_password", this.newpwd);
			// Passes null where the profile screen passes a file name to upload.
			return _Runtime.NET.SendRequest(sendData, null);
		}
		protected void onSuccess(NetworkHelper.ReceiveData result)
		{ 
			// The locally saved password is the MD5 hash of the new one, the same form in which
			// the old one was sent.
			_Runtime.User.Password = UserConfig.MD5_Encryption(newpwd);
			_Runtime.User.Save();
			MiscHelper.showNews("密码更改成功");
			act_07_change_password.this.finish();
		}
	}
}
