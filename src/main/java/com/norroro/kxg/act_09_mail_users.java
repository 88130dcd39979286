/*
 * A picker that lists mail users fetched by Mail.GetMailUserList and returns the tapped one to the
 * activity that opened it. GoThere starts it for a result with request code 9002. The list loads
 * once in onCreate and again on each pull-refresh, each time through AsyncRefresh, which fetches
 * into a new list and swaps it into the adapter on success. A tap puts the chosen Friend in an
 * Intent under "friend" and passes it to setResultAndReturnBack.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Mail;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class act_09_mail_users extends act_00_base implements AdapterView.OnItemClickListener
{
	protected MoreItemList _list;
	private Mail.MailUserListAdapter _adapter;

	public static void GoThere(Activity from)
	{
		// The result comes back to the starting activity's onActivityResult with request code
		// 9002.
		Intent i = new Intent(_Runtime.getAppContext(), act_09_mail_users.class);	
		// request code for switching the chat user
		from.startActivityForResult(i, 9002);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This reuses the invite-partner layout, so the view ids below are that layout's act_06
		// ids.
		setContentView(R.layout.act_06_invite_partner);
		
		_navigator = (NavigationBar)findViewById(R.id.act_06_navigator);
		_navigator.setTitleText("切换私信用户");
		setBackButtonOnNavigator();
		
		_list = (MoreItemList)findViewById(R.id.act_06_friends);
		_adapter = new Mail.MailUserListAdapter();
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(this);
		_list.setOnRefreshListener(new MoreItemList.OnRefreshListener() 
		{
			public void OnRefresh(boolean isUpSide) 
			{
				// isUpSide is ignored; a refresh in either direction reloads the whole list.
				new AsyncRefresh().startAsync();
			}
		});
		
		new AsyncRefresh().startAsync();
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		Friend f = (Friend)parent.getItemAtPosition(position);
		setResultAndReturnBack(new Intent().putExtra("friend", f));
	}

	private class AsyncRefresh extends BaseAsyncTask
	{
		private ArrayList<Friend> temp = null;
		
		protected void onPreExecute()
		{
			// This runs on the UI thread before doInBackground, so the footer spinner shows for
			// the whole fetch.
			_list.assertFooterRefreshBegin();
		}

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) 
		{
			// The list is created inside doInBackground, so each refresh fills a fresh list and
			// never appends to the one on screen.
			temp = new ArrayList<Friend>();
			return Mail.GetMailUserList(temp);
		}
		
		@Override
		protected void onCancelled()
		{	
			_list.setFooterRefreshComplete();
		}
		
		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result)
		{
			if (result.isSuccess == true)
			{
				_adapter.Data = null;
				_adapter.Data = temp;
				_adapter.notifyDataSetChanged();
				// The footer is hidden only after a successful load; on failure it stays visible.
				_list.setShowFooter(false);
			}
			else MiscHelper.showNews(result.ReceiveNote);			
			// The footer completes on both success and failure, and onCancelled does the same.
			_list.setFooterRefreshComplete();
		}
	}
}
