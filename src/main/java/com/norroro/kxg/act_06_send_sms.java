/*
 * Composes and sends an invitation text message to one contact whose name and number arrive as
 * intent extras, then reports the outcome. GoThere packs the extras, and onCreate reads them to
 * fill the recipient line and a default message body. The navigator's send button drives onClick,
 * which validates the input, closes the screen and sends through SmsManager with a broadcast
 * PendingIntent. It also registers an application-context receiver that shows the result and, on
 * success, posts an invitation record to the server.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_06_send_sms extends act_00_base implements android.view.View.OnClickListener
{	
	protected TextView _toUser;
	protected EditText _content;
	/**
	 * Filled from the "name" and "address" extras by initialParameters during onCreate.
	 */
	protected String _toUserName = "", _toUserAddress = "";

	/**
	 * Starts this screen from any activity; the extra keys "name" and "address" must match the
	 * ones initialParameters reads.
	 */
	public static void GoThere(Activity from, String name, String address)
    {
        Intent intent = new Intent(_Runtime.getAppContext(), act_06_send_sms.class);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("address", address);
        from.startActivity(intent.putExtras(bundle));
    }

    private void initialParameters()
    {
    	Bundle extras = this.getIntent().getExtras();
    	_toUserName = extras.getString("name");
    	_toUserAddress = extras.getString("address");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_06_send_sms);
		
		initialParameters();

		_navigator = (NavigationBar)findViewById(R.id.act_06_navigator_2);
		_navigator.setTitleText("发送邀请短信");
		setBackButtonOnNavigator();
		_navigator.setRightButtonText("发送", this);
		
		_toUser = (TextView)findViewById(R.id.act_06_to_user);
		_content = (EditText)findViewById(R.id.act_06_sms_content);
		
		_toUser.setText(_toUserName+" ("+_toUserAddress+")");
		
		String default_msg = "hello，快来“开心果”关注我的宝宝吧，一起分享宝宝成长的喜悦。到官网 www.babyapp.example 免费下载手机应用。";
		_content.setText(default_msg);
	}

	@Override
	public void onClick(View view)
	{
		// Does nothing when the stored address fails the mobile-number check, since only a phone
		// number can receive the message.
		if(!TextHelper.isMobile(_toUserAddress)) return;
		String msg_body = _content.getText().toString();
		if(!TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(msg_body))) return;
		// The screen closes before sending; the PendingIntent and the receiver below use the
		// application context, so they outlive this activity.
		this.finish();
		
		//设置发送短信和短信回执的广播
		SmsManager smsManager = SmsManager.getDefault();
		String broadcastAction = "KXG_SMS_ACTION";//自定义广播的ACTION
		PendingIntent pintent = PendingIntent.getBroadcast(_Runtime.getAppContext(), 0, new Intent(broadcastAction),PendingIntent.FLAG_UPDATE_CURRENT);//发送短信的广播
		// 70 characters is the single-message limit in the UCS-2 encoding used for Chinese text; a
		// longer body is split by divideMessage and each part is sent with the same PendingIntent.
		if(msg_body.length()>70)
		{
			ArrayList<String> parts = smsManager.divideMessage(msg_body);
			for(String msg_part : parts)
			{ smsManager.sendTextMessage(_toUserAddress, null, msg_part, pintent, null); }
		}
		else { smsManager.sendTextMessage(_toUserAddress, null, msg_body, pintent, null); }
		
		BroadcastReceiver receiver = new BroadcastReceiver()//短信回执
		{
			public void onReceive(Context context, Intent intent)
			{
	    		// The result code is the one set on the sent broadcast; anything other than
	    		// RESULT_OK counts as a failure.
	    		if(getResultCode()==Activity.RESULT_OK)
	    		{
	    			MiscHelper.showNews("邀请短信发送成功");
	    			//激活当前宝宝的邀请码映射关系
	    			ArrayList<Baby> babies = new ArrayList<Baby>();
	    			Baby.GetMyBabiesFromLocalCache(babies);
	    			// The server invitation is posted only when the local cache holds at least one
	    			// baby; the task runs without locking controls or reporting failures.
	    			if(!babies.isEmpty())
	    			(new BaseAsyncTask()).setIsEnableControl(false).setIsReportFailure(false).setAsyncProcess(new SimpleAsyncListener()
	    			{ public NetworkHelper.ReceiveData SimpleAsyncProcess() {
	    	        	return ExternalInvitation.sendExternalInvitation("book", _toUserAddress, _toUserName);
	    	        }}).execute();
	    		}
	    		else { MiscHelper.showNews("邀请短信发送失败"); }
	    		// Unregisters after the first result it is delivered, so each onClick's receiver
	    		// handles a single broadcast.
	    		_Runtime.getAppContext().unregisterReceiver(this);
			}
		};
		_Runtime.getAppContext().registerReceiver(receiver, new IntentFilter(broadcastAction));
	}
}
