/*
 * Shows a private-message conversation with one friend and lets the user send that friend new
 * messages. The friend arrives as a parcelable extra. On create the screen shows the friend's
 * portrait and nick, binds a mail list adapter to them and starts a background refresh. Each
 * refresh clones the adapter's list, hands the copy to Mail.GetMailByUser off the UI thread and
 * swaps the copy in on success. A data-set observer scrolls to the last item after every adapter
 * change. A result with request code 9002 replaces the friend, empties the list and refetches.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Mail;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_09_private_mail extends act_00_base implements View.OnClickListener
{
	public final static void GoThere(Activity from,Friend usr)
	{
		Intent i=new Intent(_Runtime.getAppContext(),act_09_private_mail.class);
		Bundle d=new Bundle();
		
		// Key "user" is the one initialParameters reads back.
		d.putParcelable("user",usr);
		
		from.startActivity(i.putExtras(d));
	}
	
	private void initialParameters()
	{
		// Assumes extras exist, as GoThere puts them; started without extras, getExtras returns
		// null and this line throws.
		_toUser=getIntent().getExtras().getParcelable("user");
	}
	
	private Friend 			_toUser;
	private Mail.MailListAdapter _adapter;
	
	protected IMG_UserPortrait	_portrait;
	protected TextView			_nick;
	protected MoreItemList		_list;
	protected EditText			_sendText;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_09_private_mail);	
				
		initialParameters();
		
		// navigation bar
		_navigator=(NavigationBar)findViewById(R.id.act_09_navigator_2);
		_navigator.setTitleText("私  信");
		setBackButtonOnNavigator();

		// user info line
		findViewById(R.id.act_09_to_user_line).setOnClickListener(this);
		_portrait=(IMG_UserPortrait)findViewById(R.id.act_09_to_user_portrait);
		_nick=(TextView)findViewById(R.id.act_09_to_user_nick);
		
		// send text line
		_sendText=(EditText)findViewById(R.id.act_09_send_text);
		findViewById(R.id.act_09_send_button).setOnClickListener(this);
		
		// mail list
		_list=(MoreItemList)findViewById(R.id.act_09_mail_list);
		_adapter=new Mail.MailListAdapter();
		_adapter.setTargetUser(_toUser);
		_list.setAdapter(_adapter);
		
		// add register to set the list scroll to latest item
		_adapter.registerDataSetObserver(
				new DataSetObserver()
				{
					@Override
					public void onChanged()
					{
						super.onChanged();
						// Fires on every notifyDataSetChanged, after a refresh, a send or a clear,
						// so the last item, where a sent mail is appended, comes into view.
						_list.setSelection(_adapter.getCount()-1);
					}
				});
		
		// add refresh
		_list.setOnRefreshListener(
				new MoreItemList.OnRefreshListener()
				{
					@Override
					public void OnRefresh(boolean isUpSide)
					{
						// The direction flag is ignored; a pull at either end runs the same
						// refresh.
						new AsyncRefresh().startAsync();
					}
				});
		
		// make activity ready to use
		showTargetUser();
		// First load; the footer spinner starts in onPreExecute.
		new AsyncRefresh().startAsync();
	}
	
	@Override
	protected boolean promptUnsave()
	{
		// Any text in the box counts as unsaved, even spaces only.
		if(_sendText.getText().length()>0)
			return true;
		else
			return false;
	}
			
	private void showTargetUser()
	{
		_Runtime.ImageLoader.setImage(_portrait, _toUser.UserPortrait);
		_nick.setText(_toUser.UserNick);
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.act_09_to_user_line:
			act_09_mail_users.GoThere(this);
			break;
		case R.id.act_09_send_button:
			{
				String m=_sendText.getText().toString();
				// The send task starts only when showValidationWarning returns true for the
				// empty-input check.
				if(TextHelper.showValidationWarning(TextHelper.inputEmptyValidate(m)))
				{
					new AsyncSendMail(m).startAsync();

					// The keyboard closes at once, but the box keeps its text until the send
					// succeeds.
					MiscHelper.closeSoftKeyboard(_sendText.getWindowToken());
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		if(resultCode==RESULT_OK)
		{
			if(requestCode==9002)
			{
				// The picked friend comes back in the "friend" extra and replaces the target for
				// both the header and the adapter.
				_toUser=data.getParcelableExtra("friend");
				_adapter.setTargetUser(_toUser);
				
				showTargetUser();
				// Clearing first means the next refresh clones an empty list, so no mails from the
				// previous friend stay in view.
				_adapter.Data.clear();
				_adapter.notifyDataSetChanged();						
				new AsyncRefresh().startAsync();
			}
		}
	}
	
	private class AsyncRefresh extends BaseAsyncTask
	{
		@Override
		protected void onPreExecute()
		{
			_list.assertFooterRefreshBegin();
		}
		
		/**
		 * Written in doInBackground and read in onPostExecute, so each refresh keeps its own copy.
		 */
		private ArrayList<Mail> temp=null;
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void...params)
		{
			// GetMailByUser gets a clone, not the live list, so any change it makes stays off the
			// adapter until onPostExecute swaps it in on the UI thread.
			temp=(ArrayList<Mail>)_adapter.Data.clone();
			return Mail.GetMailByUser(temp,_toUser.UserID);
		}
		
		@Override
		protected void onCancelled()
		{
			// A cancelled refresh still ends the footer spinner.
			_list.setFooterRefreshComplete();
		}
	    
	    @Override
	    protected void onPostExecute(NetworkHelper.ReceiveData result)
	    {
	    	if(result.isSuccess)
	    	{
	    		// The list reference is replaced, not copied into; the adapter now holds temp
	    		// itself.
	    		_adapter.Data=null;
	    		_adapter.Data=temp;

	    		_adapter.notifyDataSetChanged();
	    		
	    		// The footer stays visible only when intParams is exactly 15; 14 or 0 hides it.
	    		_list.setShowFooter(result.intParams==15);
	    	}
	    	else
	    	{
	    		MiscHelper.showNews(result.ReceiveNote);
	    	}
	    	
	    	// Runs on both success and failure so the spinner never stays on.
	    	_list.setFooterRefreshComplete();
	    }
	}
	
	private class AsyncSendMail extends BaseAsyncTask
	{
		private Mail _m;
		
		public AsyncSendMail(String content)
		{
			super();
			
			// The mail is built on the UI thread when the task is created, so it goes to the
			// friend selected at that moment even if the target changes later.
			_m=new Mail();
			_m.Type=Mail.TYPE_FROM_ME;
			_m.FromUserID=_Runtime.User.UserID;
			_m.ToUserID=_toUser.UserID;
			_m.SendDate=DateTimeHelper.Now();
			_m.MailContent=content;
		}

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void...params)
		{
			return _m.SendMail();
		}
		
	    @Override
	    protected void onSuccess(NetworkHelper.ReceiveData result)
	    {
	    	// The sent mail is appended locally rather than refetched, and the box is cleared only
	    	// in this callback.
	    	_adapter.Data.add(_m);
			_adapter.notifyDataSetChanged();
				
			_sendText.setText("");
	    }
	}	
}
