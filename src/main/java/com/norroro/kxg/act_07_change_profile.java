/*
 * Edits the signed-in user's nickname and portrait. onCreate loads the user's Friend record from
 * the local cache into the form. Tapping the portrait line opens an image dialog whose pick and
 * crop results come back through onActivityResult, leaving a cropped file named in _tempPortrait.
 * Saving validates the nickname and runs AsyncChangeProfile, which uploads the nickname and any
 * new portrait. It then renames the temp file to the server's name and writes the record back to
 * the cache.
 */
package com.norroro.kxg;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.ImageHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

public class act_07_change_profile extends act_00_base implements android.view.View.OnClickListener
{	
	protected IMG_UserPortrait _portrait;
	protected EditText _nick;
	/**
	 * Empty means no new portrait was chosen; onActivityResult sets it only while the cropped
	 * image was processed successfully.
	 */
	private String _tempPortrait = "";
	/**
	 * Loaded from the local cache in onCreate and written back after a successful save, so screens
	 * that read the cache see the change.
	 */
	private Friend _self = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_07_change_profile);

		_navigator = (NavigationBar)findViewById(R.id.act_07_navigator_3);
		_navigator.setTitleText("修改资料");
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("保  存", this);

		_portrait = (IMG_UserPortrait)findViewById(R.id.act_07_portrait_img);
		_nick = (EditText)findViewById(R.id.act_07_nick_text);

		findViewById(R.id.act_07_portrait_line).setOnClickListener(new android.view.View.OnClickListener() {
	  			public void onClick(View v) { showDialog(DIALOG_IMAGE); }
	  	});
		
		_self = new Friend();//准备从缓存里边读出用户数据
		_self.UserID = _Runtime.User.UserID;
		_self.ReadDataFromLocalCache();
		
		_Runtime.ImageLoader.setImage(_portrait, _self.UserPortrait);
		_nick.setText(_self.UserNick);
	}

	@Override
	public void onClick(View view)
	{
		String _nick_str = _nick.getText().toString();
		if(!TextHelper.showValidationWarning(TextHelper.inputNickNameValidate(_nick_str))) return;
		new AsyncChangeProfile().startAsync();
		MiscHelper.closeSoftKeyboard(_nick.getWindowToken());
	}
	
	private class AsyncChangeProfile extends BaseAsyncTask
	{
		String nick;
		
		protected NetworkHelper.ReceiveData doInBackground(Void... params)
		{
			// Kept in a field so onSuccess stores the same nickname that was sent.
			nick = _nick.getText().toString();
			NetworkHelper.SendData sendData = _Runtime.NET.new SendData();
			sendData.SendCode = "chgpfl";
			sendData.OtherParams.put("user_nick", nick);
			return _Runtime.NET.SendRequest(sendData, _tempPortrait);//可能没有头像
		}
		protected void onSuccess(NetworkHelper.ReceiveData result)
		{ 
			// Only when a new portrait was uploaded: the cached image for the old name is dropped,
			// and the local temp file takes the name returned as user_portrait so later loads find
			// it under that name.
			if(_tempPortrait!=null && _tempPortrait.length()>0)
			{
				_Runtime.ImageLoader.clearImageCache(_self.UserPortrait);
				String newname = result.ReceiveJSON.optString("user_portrait");
				FileHelper.renameFile(_tempPortrait, newname);
				_self.UserPortrait = newname;
			}
			_self.UserNick = nick;
			
			_self.ReplaceDataToLocalCache();//缓存
			MiscHelper.showNews("资料更改成功");
			act_07_change_profile.this.finish();//退出
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if(resultCode!=RESULT_OK) return;//如果取消选择图片
		// Any other request code is treated as the image-pick result and handed to the crop step,
		// whose own result returns here.
		if(requestCode==333)//裁切完成后的返回（usage: 333）
		{
			_tempPortrait = "user_head.png";//用户头像的临时文件名
			// If processing fails, the name is reset so that saving sends no portrait.
			if(ImageHelper.processPortraitSelectResult(intent, _tempPortrait, false))
			{
				_portrait.setPicture(new BitmapDrawable(_Runtime.getAppContext().getResources(), BitmapFactory.decodeFile(FileHelper.getLocalPath(_tempPortrait))));
			}
			else _tempPortrait = "";
		}
		else { ImageHelper.StartPortraitCropActivity(this, requestCode, intent); }//对选中的图片进行裁切(usage: 333)
	}
}
