/*
 * Pages through the user's Tencent Weibo friends and posts an @mention invitation to the one
 * chosen. refresh asks TencentQQ for the friends starting at startIndex, with this activity as the
 * reply listener. doSomething parses each reply into the shared adapter, moves startIndex forward
 * and decides whether the footer offers more. A row tap reads its position from the view tag and
 * posts the invite. On success it also registers the invitation with the server, but only when the
 * local cache holds at least one baby.
 */
package com.norroro.kxg;

import android.os.Bundle;
import android.view.View;

import com.norroro.kxg.ctrl.MoreItemList;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.ExternalInvitation;
import com.norroro.kxg.partner.TencentQQ;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class act_06_invite_qq extends act_00_base implements View.OnClickListener, MiscHelper.SomethingListener {
	protected MoreItemList _list;
	private TencentQQ.QQWeiboFriendAdapter _adapter;
	
	/**
	 * Offset of the next page, equal to the number of friends received so far.
	 */
	private int startIndex=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_06_invite_partner);
		
		_navigator = (NavigationBar)findViewById(R.id.act_06_navigator);
		_navigator.setTitleText("邀请腾讯微博好友");
		setBackButtonOnNavigator();
		
		_list = (MoreItemList)findViewById(R.id.act_06_friends);
		_adapter = new TencentQQ.QQWeiboFriendAdapter(this);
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
		// While a request is still running, a pull only closes the footer, so the same offset is
		// never requested twice at once.
		if (isLoading())
			_list.setFooterRefreshComplete();
		else {
			TencentQQ.getInstance().getMyFriends(this, startIndex, this);
			_list.assertFooterRefreshBegin();
		}
	}

	@Override
	public boolean doSomething(Object o) {
		// A null reply means the request failed; the footer is closed and the list is left
		// unchanged.
		if (o==null)
			_list.setFooterRefreshComplete();
		else {
			try {
				JSONObject json = ((JSONObject)o).getJSONObject("data");
				int hasNext = json.getInt("hasnext");
				int count = 0;
				JSONArray usr = json.optJSONArray("info");
				if (usr!=null) {
					int size = usr.length();
					for (int i=0;i<size;++i) {
						JSONObject item = usr.getJSONObject(i);
						TencentQQ.QQWeiboFriend f = new TencentQQ.QQWeiboFriend();
						f.Name = item.getString("name");
						f.Nick = item.getString("nick");
						f.OpenID = item.getString("openid");
						f.Portrait = item.getString("head");
						// "/40" is appended only to non-empty portrait URLs.
						if (f.Portrait!=null&&f.Portrait.length()>0)
							f.Portrait+="/40";
						
						_adapter.Data.add(f);
						++count;
					}
				}
				_adapter.notifyDataSetChanged();
				// In this code hasnext 0 means more pages follow: with 20 friends received,
				// startIndex goes from 0 to 20 and the footer stays visible; any other value hides
				// it.
				if (hasNext==0)
					startIndex+=count;
				_list.setShowFooter(hasNext==0);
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
			final TencentQQ.QQWeiboFriend f=_adapter.Data.get(index);
			// A friend without an openid cannot be sent an invitation, so the post is never
			// attempted.
			if (f.OpenID==null||f.OpenID.length()==0) {
				MiscHelper.showNews("数据错误，邀请发送失败");
			}
			else {
				String inviteMessage = "@"+f.Name
						+" 快来开心果关注我的宝宝吧，共同分享成长的喜悦！戳这里下载：http://www.download.example";
				TencentQQ.getInstance().addPost(this,
						new MiscHelper.SomethingListener() {
							
							@Override
							public boolean doSomething(Object o) {
								
								// The reply is compared as text, so only true or the string "true"
								// in any letter case counts as success.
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
												return ExternalInvitation.sendExternalInvitation("qq", f.OpenID, f.Nick);
											}}).startAsync();
										
								}
								else
									MiscHelper.showNews("邀请发送失败");
								return false;
							}
						},
						inviteMessage, null, false);
			}
		}
	}
}
