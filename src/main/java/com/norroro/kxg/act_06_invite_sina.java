/*
 * Pages through the user's Sina Weibo friends and posts an @mention invitation to the one chosen.
 * refresh requests a page at nextCursor with this activity as both context and reply listener.
 * doSomething parses the reply text into the shared adapter and keeps the cursor the server
 * returns. A row tap posts the invite, and on success it also registers the invitation with the
 * server when at least one baby is cached locally.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.partner.SinaWeibo;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class act_06_invite_sina extends act_00_base implements View.OnClickListener, MiscHelper.SomethingListener {
	protected MoreItemList _list;
	private SinaWeibo.SinaFriendAdapter _adapter;
	
	/**
	 * Cursor for the next page, 0 for the first request, replaced by each reply's next_cursor.
	 */
	private int nextCursor=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_06_invite_partner);
		
		_navigator = (NavigationBar)findViewById(R.id.act_06_navigator);
		_navigator.setTitleText("邀请新浪微博好友");
		setBackButtonOnNavigator();
		
		_list = (MoreItemList)findViewById(R.id.act_06_friends);
		_adapter = new SinaWeibo.SinaFriendAdapter(this);
		_list.setAdapter(_adapter);
		_list.setOnRefreshListener(new MoreItemList.OnRefreshListener() {
			
			@Override
			public void OnRefresh(boolean isUpSide) {
				refresh();
			}
		});
			
		refresh();
		
	}
	
	private void refresh() {
		// While a request is still running, a pull only closes the footer, so no overlapping page
		// request is made.
		if (isLoading())
			_list.setFooterRefreshComplete();
		else {
			SinaWeibo.getMyFriends(this, nextCursor, this, this);
			_list.assertFooterRefreshBegin();
		}
	}

	@Override
	public boolean doSomething(Object o) {
		if (o==null)
			_list.setFooterRefreshComplete();
		else {
			try {
				// The reply arrives as text and is parsed here, so a non-JSON reply lands in the
				// catch.
				JSONObject json = new JSONObject(String.valueOf(o));
				// The cursor is overwritten even when the page holds no users.
				nextCursor = json.getInt("next_cursor");
				int count = 0;
				JSONArray usr = json.optJSONArray("users");
				if (usr!=null) {
					int size = usr.length();
					for (int i=0;i<size;++i) {
						JSONObject item = usr.getJSONObject(i);
						SinaWeibo.SinaFriend f = new SinaWeibo.SinaFriend();
						f.UID = item.getString("id");
						f.ScreenName = item.getString("screen_name");
						f.RemarkName = item.getString("remark");
						f.AvatorPath = item.getString("profile_image_url");
						
						_adapter.Data.add(f);
						++count;
					}
				}
				_adapter.notifyDataSetChanged();
				// More pages are offered only after a full page of 15 with a non-zero cursor: 15
				// users with cursor 15 shows the footer, while 9 users or cursor 0 hides it.
				_list.setShowFooter(count==15&&nextCursor!=0);
			}
			catch (Exception e) {
				MiscHelper.showNews("数据错误");
			}
			finally {
				_list.setFooterRefreshComplete();
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int index = MiscHelper.parseInt(String.valueOf(v.getTag()),-1);
		if (index!=-1) {
			final SinaWeibo.SinaFriend f=_adapter.Data.get(index);
			String inviteMessage = "@"+f.ScreenName
					+" 快来开心果关注我的宝宝吧，共同分享成长的喜悦！戳这里下载：http://www.download.example";
			SinaWeibo.addPost(this, new MiscHelper.SomethingListener() {
				
				@Override
				public boolean doSomething(Object o) {
					
					// Only true or the string "true" in any letter case counts as a successful
					// post.
					if (Boolean.valueOf(String.valueOf(o))) {
						MiscHelper.showNews("邀请发送成功");
						
						ArrayList<Baby> babies = new ArrayList<Baby>();
						Baby.GetMyBabiesFromLocalCache(babies);
						if (!babies.isEmpty())
							new BaseAsyncTask()
							.setIsEnableControl(false)
							.setIsReportFailure(false)
							.setAsyncProcess(new SimpleAsyncListener(){
								
								@Override
								public NetworkHelper.ReceiveData SimpleAsyncProcess() {
									// Records the invitation on the server under the "sina"
									// channel with the friend's UID and screen name.
									return ExternalInvitation.sendExternalInvitation("sina", f.UID, f.ScreenName);
								}}).startAsync();
							
					}
					else
						MiscHelper.showNews("邀请发送失败");
					return false;
				}
			},
			inviteMessage, null);
		}
	}
}
