/*
 * Shows the signed-in user's profile summary and settings menu. onCreate builds self with only the
 * user ID, wires the rows to onClick, shows the Sina and QQ binding status and starts
 * AsyncRefresh. onResume fills the view from the local cache, so edits saved by the profile screen
 * appear on return, and AsyncRefresh replaces self with the server profile and redraws. onClick
 * opens the profile or password screens, or runs partner authentication and refreshes the binding
 * label in its callback. It can also switch user by wiping local data and restarting from the
 * splash screen.
 */
package com.norroro.kxg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.StatisticItem;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Guidance;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_07_personal_setting extends act_00_base implements android.view.View.OnClickListener 
{
	protected IMG_UserPortrait _portrait;
	protected ProgressBar _progress;
	protected TextView _nick;
	protected StatisticItem _numberFollow;
	protected StatisticItem _numberPost;
	protected StatisticItem _numberComment;
	protected TextView _sinaStatus;
	protected TextView _qqStatus;
	/**
	 * Shared by onResume, setUserProfile and AsyncRefresh; the refresh replaces the object, so a
	 * later onResume reloads the cache into the server-filled one.
	 */
	private Friend self = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_07_personal_setting);
		
		_navigator = (NavigationBar)findViewById(R.id.act_07_navigator);
		_navigator.setTitleText("个人设置");
		setSystemMenuOnNavigator();
		_navigator.setRightButtonText("更  多" , new android.view.View.OnClickListener() {
  			  public void onClick(View v) {
  				  startActivity(new Intent(_Runtime.getAppContext(), act_08_more_option.class));
  				  // Moving to the more-options screen closes this one instead of stacking it.
  				  finish();
  			  }
  		});
		
		_portrait = (IMG_UserPortrait)findViewById(R.id.act_07_portrait_img);
		_nick = (TextView)findViewById(R.id.act_07_nick);
		_progress = (ProgressBar)findViewById(R.id.act_07_progress);
		_numberFollow = (StatisticItem)findViewById(R.id.act_07_number_follow);
		_numberPost = (StatisticItem)findViewById(R.id.act_07_number_post);
		_numberComment = (StatisticItem)findViewById(R.id.act_07_number_comment);
		
		self = new Friend();//准备从缓存里边读出用户数据
		// Only the ID is set here; onResume, which always follows onCreate, reads the rest from
		// the cache.
		self.UserID = _Runtime.User.UserID;
		
		findViewById(R.id.act_07_profile_line).setOnClickListener(this);
		findViewById(R.id.act_07_password_line).setOnClickListener(this);
		findViewById(R.id.act_07_sina_line).setOnClickListener(this);
		findViewById(R.id.act_07_qq_line).setOnClickListener(this);
		findViewById(R.id.act_07_change_user).setOnClickListener(this);
		
		_sinaStatus = (TextView)findViewById(R.id.act_07_bind_sina_status);
		setBindSinaStatus();
		_qqStatus = (TextView)findViewById(R.id.act_07_bind_qq_status);
		setBindQQStatus();
		
		// The progress bar stays visible until the server profile arrives or the task is
		// cancelled.
		new AsyncRefresh().startAsync();
		Guidance.CheckGuidance(this, Guidance.GuidanceID_MENU);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		self.ReadDataFromLocalCache();
		setUserProfile();
	}
	
	private void setUserProfile()
	{
		_nick.setText(self.UserNick);
		_Runtime.ImageLoader.setImage(_portrait, self.UserPortrait);
		_numberFollow.setNumber(self.FollowBabyCount);
		_numberPost.setNumber(self.PostCount);
		_numberComment.setNumber(self.CommentCount);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.act_07_profile_line:
				startActivity(new Intent(_Runtime.getAppContext(), act_07_change_profile.class)); break;
			case R.id.act_07_password_line:
				startActivity(new Intent(_Runtime.getAppContext(), act_07_change_password.class)); break;
			case R.id.act_07_sina_line:
				// The callback refreshes the binding label once authentication reports back.
				SinaWeibo.authenticate(this, new MiscHelper.SomethingListener(){ public boolean doSomething(Object data) { setBindSinaStatus(); return false; } }); break;
			case R.id.act_07_qq_line:
				TencentQQ.getInstance().authenticate(this, new MiscHelper.SomethingListener(){ public boolean doSomething(Object data) { setBindQQStatus(); return false; } }); break;
			case R.id.act_07_change_user:
				// Order matters: the database and files are cleared before the runtime shuts down,
				// and the splash screen is started with FLAG_ACTIVITY_CLEAR_TOP to start over.
				_Runtime.DB.clearDatabase();
				FileHelper.deleteFile("", "change user");
				_Runtime.shutdown(false);
				startActivity(new Intent(_Runtime.getAppContext(), act_01_splash.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			default: break;
		}
	}
	
    private void setBindSinaStatus()
    {
    	// Three states: a valid session shows the partner nickname in blue, or a generic bound
    	// label when the nickname is empty. If any of UID, token or expiry is empty, it shows
    	// unbound in gray. Otherwise the stored credentials are complete but not valid, and it
    	// shows expired in orange.
    	if(SinaWeibo.isValid())//如果有效
		{
    		String name = _Runtime.User.SinaNick;
			if(name.length()==0) _sinaStatus.setText("已绑定");
			else _sinaStatus.setText(name);
			_sinaStatus.setTextColor(Color.rgb(0, 124, 230));
		}
    	else if( _Runtime.User.SinaUID.length()==0 ||
    			 _Runtime.User.SinaToken.length()==0 ||
    			 _Runtime.User.SinaExpire.length()==0)
    	{
	    	_sinaStatus.setText("未绑定");
	    	_sinaStatus.setTextColor(Color.GRAY);
    	}
    	else { _sinaStatus.setText("绑定过期"); _sinaStatus.setTextColor(Color.rgb(255, 96, 0));}
    } 
    
    private void setBindQQStatus()
    {
  		// Same three-state rule as the Sina label, using the QQ session and the QQ fields of the
  		// user config.
  		if(TencentQQ.getInstance().isSessionValid())
		{
    		String name = _Runtime.User.QQNick;
			if(name.length()==0) _qqStatus.setText("已绑定");
			else _qqStatus.setText(name);
			_qqStatus.setTextColor(Color.rgb(0, 124, 230));
		}
    	else if( _Runtime.User.QQUID.length()==0 ||
    			 _Runtime.User.QQToken.length()==0 ||
    			 _Runtime.User.QQExpire.length()==0)
    	{
	    	_qqStatus.setText("未绑定");
	    	_qqStatus.setTextColor(Color.GRAY);
    	}
    	else { _qqStatus.setText("绑定过期"); _qqStatus.setTextColor(Color.rgb(255, 96, 0));}
    } 

    private class AsyncRefresh extends BaseAsyncTask
	{
		protected void onPreExecute() { _progress.setVisibility(View.VISIBLE); }
		protected NetworkHelper.ReceiveData doInBackground(Void... arg)
		{ return Friend.GetFriendProfile(self.UserID); }
		protected void onCancelled() { _progress.setVisibility(View.GONE); }
		protected void onPostExecute(NetworkHelper.ReceiveData result)
		{
			// On failure the server's note is shown and the cached profile stays on screen.
			if(result.isSuccess)
			{
				self = Friend.FillEntityFromNetworkReceive(result.ReceiveJSON);
				self.UserID = _Runtime.User.UserID;//此时self.UserID尚未赋值
				setUserProfile();//显示文字及图片
			}
			else MiscHelper.showNews(result.ReceiveNote);
			// Hidden on both success and failure; onCancelled covers the remaining path.
			_progress.setVisibility(View.GONE);
		}
	}
}
