/*
 * Shows a baby's friend list in a titled panel with an invite button, filling rows first from the
 * local cache and then from the server. setBaby must be called before showMenu, which does nothing
 * until isShowing is true and builds the adapter only on its first call. Both that first load and
 * each click on the list's "more" row start an AsyncGetFriendsList task. On success the task swaps
 * in the new rows, refreshes the count in the title and hides the more row; on failure it shows
 * the server's note. Every result ends by resetting the row's refresh state.
 */
package com.norroro.kxg.ctrl;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.act_05_invite;
import com.norroro.kxg.act_17_user_profile;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

public class FriendsMenu extends ViewGroup {
		 
	private Context _context;
	private View _view;
	
	private TextView _title;
	private MoreItemList _list;
	
	private Baby _baby = null;
	private Friend.FriendListAdapter _adapter = null;
	
	public boolean isShowing = false;
	
	public FriendsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
		_context = context;
		// Inflated without a parent; onLayout and onMeasure give it the full bounds of this group.
		_view = LayoutInflater.from(_context).inflate(R.layout.ctrl_friends_menu, null);
		addView(_view);
		_title = (TextView)_view.findViewById(R.id.friends_menu_title);
		_list = (MoreItemList)_view.findViewById(R.id.friends_menu_list);
		_list.setDivider(getResources().getDrawable(R.color.menu_divider_color));
		_list.setDividerHeight(1);
		
		_view.findViewById(R.id.friends_menu_invite).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View arg0) {
				// The context must be an Activity for the invite screen and the profile screen to
				// be opened.
				act_05_invite.GoThere((Activity)_context);
			}
		});
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_view.layout(0,  0, r-l, b-t);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		_view.measure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	public void setBaby(Baby baby) {
		
		_baby = baby;
		setTitle();
		
		// Each click on the more row starts another server fetch, and the row shows its busy state
		// until onPostExecute resets it.
		_list.setOnRefreshListener(new MoreItemList.OnRefreshListener() {
			@Override
			public void OnRefresh(boolean isUpSide) {
				_Runtime.addTask(new AsyncGetFriendsList().execute());
				_list.assertFooterRefreshBegin();
			}
		});
	}
	
	private void setTitle() {
		String title = "";
		if(_baby != null) title = _baby.BabyNick + "的亲友团";
		// Example: nick "Bao" with three loaded friends gives "Bao的亲友团 (3)"; with no baby and no
		// adapter the title is empty.
		if(_adapter != null) title += " (" + String.valueOf(_adapter.Data.size()) + ")";
		_title.setText(title);
	}
	
	public void showMenu() {
		if(isShowing == false) return;
		
		if(_adapter == null) {
			_adapter = new Friend.FriendListAdapter();			
			_list.setAdapter(_adapter);	
			_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Friend f = (Friend)parent.getItemAtPosition(position);
					if(f != null) {
						Activity act = (Activity)_context;
						act_17_user_profile.GoThere(act, f);
					}
				}
			});
			
			// get data from cache
			// only permissions 0 and 1 read the local cache
			if(_baby.MyPermission == Constants.Permission.OWNER || _baby.MyPermission == Constants.Permission.EDITOR) {
				Friend.ReadDataFromLocalCacheByBaby(_adapter.Data, _baby.BabyID);
				_adapter.notifyDataSetChanged();
				setTitle();
			}
			
			// try to update from server
			_Runtime.addTask(new AsyncGetFriendsList().execute());
			_list.assertFooterRefreshBegin();
		}
	}
	
	private class AsyncGetFriendsList extends AsyncTask<Void, Integer, NetworkHelper.ReceiveData> {
		
		private ArrayList<Friend> temp;
		
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			// A copy of the current rows is handed to the network call instead of the adapter's
			// own list, which the UI thread keeps reading while this runs.
			temp = (ArrayList<Friend>)_adapter.Data.clone();
			return Friend.GetFriendsList(temp, _baby.BabyID, _baby.MyPermission);
		}
		
		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result) {
			if(result.isSuccess) {
				
				// Owners and editors reload from the local cache, the same source showMenu reads
				// first; other permissions take the rows returned in the copy.
				if(_baby.MyPermission == Constants.Permission.OWNER || _baby.MyPermission == Constants.Permission.EDITOR) {
					_adapter.Data.clear();
					Friend.ReadDataFromLocalCacheByBaby(_adapter.Data, _baby.BabyID);
				} else {
					_adapter.Data = null;
					_adapter.Data = temp;
				}
				
				_adapter.notifyDataSetChanged();
				setTitle();
				// setShowFooter only sets a flag; the setFooterRefreshComplete call below is what
				// redraws the row in its collapsed form.
				_list.setShowFooter(false);
				
			} else {
				MiscHelper.showNews(result.ReceiveNote);
			}
			
			_list.setFooterRefreshComplete();
		}
	}
}
