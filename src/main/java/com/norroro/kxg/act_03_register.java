/*
 * Completes registration for a user arriving from a Sina or QQ partner login. The partner code
 * comes in as the "pid" extra and sets the title and share text. It also selects which partner
 * profile is fetched to prefill the nickname and download the partner avatar as a portrait. The
 * user may instead pick a portrait, and that choice is kept over the downloaded one. The "next"
 * button validates the fields and registers in the background. On success it can post a share
 * message to the partner, then opens either the invitation wizard or baby creation.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.ImageHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_03_register extends act_00_base {

	/**
	 * Partner code ("sina" or "qq") read from the launching intent; other values leave the
	 * layout's default title and share text.
	 */
	private String _PartnerID = "";
    protected TextView _nickText;
    protected TextView _usnText;
    protected TextView _pwdText;
    protected TextView _promoteText;
    protected CheckBox _promoteCheck;
    protected IMG_UserPortrait _portraitImage;
    protected RelativeLayout _portraitLine;
    /**
     * Local file name of the chosen portrait, or "" when none is set. Both the gallery pick and
     * the partner download write it, and registration sends it.
     */
    private String _tempPortrait = "";
    
    /**
     * The usual way to open this screen; it stores the partner code under "pid", which
     * initialParameters reads back.
     */
    public static void GoThere(Activity from, String PartnerID) {
        Intent i = new Intent(_Runtime.getAppContext(), act_03_register.class);
        Bundle d = new Bundle();
        d.putString("pid", PartnerID);
        from.startActivity(i.putExtras(d));
    }
    
    private void initialParameters() {
    	// Expects the launching intent to carry extras, as GoThere provides; the screen depends on
    	// the "pid" value.
    	_PartnerID = getIntent().getExtras().getString("pid");
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_03_register);
		initialParameters();
		
		_navigator = (NavigationBar)findViewById(R.id.act_03_navigator);
		_promoteText = (TextView)findViewById(R.id.act_03_promote);
		if (_PartnerID.equals("sina")) {
			_navigator.setTitleText("新浪微博用户");
			_promoteText.setText("将开心果分享给微博好友");
		}
		else if (_PartnerID.equals("qq")) {
			_navigator.setTitleText("腾讯QQ用户");
			_promoteText.setText("将开心果分享给好友");
		}
		// registerListener is a field initializer, so it already exists when onCreate passes it
		// here.
		_navigator.setRightButtonText("下一步", registerListener); 
		_nickText = (TextView)findViewById(R.id.act_03_nick);
		_usnText = (TextView)findViewById(R.id.act_03_usn);
		_pwdText = (TextView)findViewById(R.id.act_03_pwd);
		_promoteCheck = (CheckBox)findViewById(R.id.act_03_check_promote);
		_portraitImage = (IMG_UserPortrait)findViewById(R.id.act_03_portrait_img);
		_portraitLine = (RelativeLayout)findViewById(R.id.act_03_portrait);
		_portraitLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出头像选择功能窗
				showDialog(DIALOG_IMAGE);
			}
		});
		// 异步请求当前合作伙伴的用户信息
		if (_PartnerID.equals("sina")) {
			// When the profile arrives, the nickname is filled only if the user has not typed one
			// yet. The avatar download then starts with the avatar URL and the partner UID as the
			// file name.
			SinaWeibo.getMyProfile(this, new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					if (TextUtils.isEmpty(_nickText.getText())) {
						_nickText.setText(_Runtime.User.SinaNick);
					}
					// The task is handed to _Runtime.addTask, which keeps it in the runtime's task
					// list.
					_Runtime.addTask(new AsyncGetPartnerPortrait().execute(
							new String[] { _Runtime.User.SinaAvator, _Runtime.User.SinaUID }));
					return false;
				}
			});
		}
		else if (_PartnerID.equals("qq")) {
			TencentQQ.getInstance().getMyProfile(this, new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					if (TextUtils.isEmpty(_nickText.getText())) {
						_nickText.setText(_Runtime.User.QQNick);
					}
					_Runtime.addTask(new AsyncGetPartnerPortrait().execute(
							new String[] { _Runtime.User.QQAvator, _Runtime.User.QQUID }));
					return false;
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Any other request code goes to StartPortraitCropActivity along with its data.
			// Request code 333 is processed as the final portrait saved under "user_head.png".
			if (requestCode != 333) {
				// 补充处理头像编辑的结果
				ImageHelper.StartPortraitCropActivity(this, requestCode, data);
			}
			else {
				_tempPortrait = "user_head.png";
				if (ImageHelper.processPortraitSelectResult(data, _tempPortrait, false)) {
					_portraitImage.setPicture(new BitmapDrawable(_Runtime.getAppContext().getResources(),
							BitmapFactory.decodeFile(FileHelper.getLocalPath(_tempPortrait))));
				}
				else {
					// Resetting to "" when processing fails keeps a stale file name from being
					// shown or sent.
					_tempPortrait = "";
				}
			}
		}
	}
	
	private class AsyncGetPartnerPortrait extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// params[0] is the avatar URL and params[1] the local file name, matching the arrays
			// built in onCreate.
			String url = params[0];
			String filename = params[1];
			if (!_Runtime.NET.downloadFile(url, filename)) {
				filename = null;
			}
			else {
				Bitmap b = BitmapFactory.decodeFile(FileHelper.getLocalPath(filename));
				if (b == null) {
					// A file that downloaded but cannot be decoded is deleted and reported as no
					// portrait.
					FileHelper.deleteFile(filename, "cannot read partner portrait after download");
					filename = null;
				}
				else {
					if (!ImageHelper.modifyPortrait(b, filename, false)) {
						filename = null;
					}
				}
			}
			// Returns the file name only when download, decoding and modifyPortrait all succeed,
			// otherwise null.
			return filename;
		}

		@Override
		protected void onPostExecute(String filename) {
			// Applies the partner avatar only when no portrait is set yet. For example, if the
			// user already picked a photo, _tempPortrait is "user_head.png" and a later download
			// result is ignored.
			if (filename != null &&
					(_tempPortrait == null || _tempPortrait.length() <= 0)) {
				_tempPortrait = filename;
				_portraitImage.setPicture(new BitmapDrawable(_Runtime.getAppContext().getResources(),
						BitmapFactory.decodeFile(FileHelper.getLocalPath(_tempPortrait))));
			}
		}
	}
    
	private View.OnClickListener registerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // 验证用户输入的昵称、用户名、密码有效性
            if (TextHelper.showValidationWarning(TextHelper.inputNickNameValidate(_nickText.getText().toString())) &&
            		TextHelper.showValidationWarning(TextHelper.inputUserNameValidate(_usnText.getText().toString()))  &&
            				TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(_pwdText.getText().toString()))) {
                // 启动线程执行注册任务
            	new AsyncRegister(_usnText.getText().toString(), _pwdText.getText().toString(), _nickText.getText().toString()).startAsync();
     			MiscHelper.closeSoftKeyboard(_usnText.getWindowToken());
            }
		}
	};
	
	private class AsyncRegister extends BaseAsyncTask {
		
		private String _usn;
		private String _pwd;
		private String _nick;
		
		public AsyncRegister(String usn, String pwd, String nick) {
			_usn = usn;
			_pwd = pwd;
			_nick = nick;
		}
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// _tempPortrait is read when the task runs, so a portrait chosen before tapping "next"
			// is the one sent.
			NetworkHelper.ReceiveData result = _Runtime.User.PartnerRegister(_PartnerID, _nick, _usn, _pwd, _tempPortrait);
			return result;
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			// 如果用户指定同时分享到微博，执行相关操作
	        if (_promoteCheck.isChecked()) {
				if (_PartnerID.equals("sina")) {
					SinaWeibo.addPost(act_03_register.this, null, "我在使用“开心果”应用，记录宝宝成长的喜悦，分享给最亲密的人！大家快来吧，戳这里下载：http://www.download.example", null);
				}
				else if (_PartnerID.equals("qq")) {
					TencentQQ.getInstance().addPost(act_03_register.this, null, "我在使用“开心果”应用，记录宝宝成长的喜悦，分享给最亲密的人！大家快来吧，戳这里下载：http://www.download.example", null, true);
				}
	        }
            // 根据情况启动相应的下一页面
            Boolean hasInvitation = Boolean.valueOf(result.ReceiveJSON.optString("has_invitation"));
            if (hasInvitation) {
                startActivity(new Intent(_Runtime.getAppContext(), act_03_wizard_invitation.class));
            }
            else {
            	act_04_create_baby.GoThere(act_03_register.this, null);
            }
            // Finishes registration so going back does not return to the form.
            act_03_register.this.finish();
		}
	}
}
