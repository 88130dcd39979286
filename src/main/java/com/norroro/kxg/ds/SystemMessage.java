/*
 * Models server-sent system messages and shows them in a list. GetMessage requests one page of
 * messages and appends the parsed entries to the caller's list, using the last entry's ID to ask
 * for older ones. FillDataFromNetworkReceive turns each JSON object into a SystemMessage and keeps
 * MessageType within 0..4. SystemMessageAdapter then uses that type as an index into the colour
 * and title tables to pick each row's bar colour, title, portrait and arrow.
 */
package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessage {
	public final static int TYPE_READ_ONLY = 0;
	public final static int TYPE_BIRTHDAY = 1;
	public final static int TYPE_INVITE_ACCEPT = 2;
	public final static int TYPE_APPLY_ACCEPT = 3;
	public final static int TYPE_RELATION_CHANGE = 4;
	
	/**
	 * Indexed by MessageType, so the order must match the TYPE_ constants; TYPE_INVITE_ACCEPT,
	 * TYPE_APPLY_ACCEPT and TYPE_RELATION_CHANGE share one colour.
	 */
	private final static int [] resourceColor = {
		R.color.profile_blue,
		R.color.message_yellow,
		R.color.profile_green,
		R.color.profile_green,
		R.color.profile_green
	};

	/**
	 * Row titles, indexed by MessageType in the same order as resourceColor; both arrays must keep
	 * exactly five entries.
	 */
	private final static String [] resourceTitle = {
		"系统消息",
		"生日提醒",
		"邀请接受通知",
		"申请接受通知",
		"变化通知"
	};

	public String MessageID = "";
	public int MessageType = SystemMessage.TYPE_READ_ONLY;
	public Friend theUser = new Friend();
	public Baby theBaby = new Baby();
	public String MessageContent = "";
	public Date MessageDate = DateTimeHelper.Now();
	
	/**
	 * The caller's list acts as the paging cursor, so it must hold only SystemMessage objects or
	 * the cast throws. An empty list asks for the newest page; otherwise the request carries the
	 * last element's MessageID. The result is returned even on failure, and intParams is raised
	 * once for each message appended.
	 */
	public static NetworkHelper.ReceiveData GetMessage(ArrayList<Object> msg){
		NetworkHelper.SendData send = _Runtime.NET.new SendData();
		send.SendCode = "sysmsg";
		send.OtherParams.put("request_size", String.valueOf(15));
		
		if(!msg.isEmpty()){
			// The last element is taken to be the oldest loaded message, so new results must keep
			// being appended at the end.
			SystemMessage sysm = (SystemMessage)msg.get(msg.size() - 1);
			send.OtherParams.put("old_seq_id", sysm.MessageID);
		}
		
		NetworkHelper.ReceiveData result = _Runtime.NET.SendRequest(send, null);
		if(result.isSuccess){
			JSONArray arr = result.ReceiveJSON.optJSONArray("messages");
			if(arr != null){
				int count = arr.length();
				for(int i=0;i<count;i++){
					JSONObject o = arr.optJSONObject(i);
					// Non-object entries in the array are skipped and are not counted in
					// intParams.
					if(o!=null){
						msg.add(SystemMessage.FillDataFromNetworkReceive(o));
						result.intParams++;
					}
				}
			}
		}
		return result;
	}
	
	private static SystemMessage FillDataFromNetworkReceive(JSONObject m){
		SystemMessage s = new SystemMessage();
		s.MessageID = m.optString("message_id");
		s.MessageType = m.optInt("message_type");
		// Out-of-range types fall back to read-only, so the adapter's array lookups cannot
		// overflow; for example message_type 7 becomes 0, and a missing field also gives 0 through
		// optInt.
		if(s.MessageType<0 || s.MessageType>SystemMessage.TYPE_RELATION_CHANGE){
			s.MessageType = SystemMessage.TYPE_READ_ONLY;
		}
		s.MessageContent = m.optString("message_content");
		s.MessageDate = DateTimeHelper.parseDateTime(m.optString("message_date"));
		
		// User data is read only for the three types whose rows show a portrait; for other types
		// theUser keeps its default values.
		if(s.MessageType == SystemMessage.TYPE_INVITE_ACCEPT || s.MessageType == SystemMessage.TYPE_APPLY_ACCEPT || s.MessageType == SystemMessage.TYPE_RELATION_CHANGE){
			s.theUser.UserID = m.optString("user_id");
			s.theUser.UserNick = m.optString("user_nick");
			s.theUser.UserPortrait = m.optString("user_portrait");
		}
		
		// Baby data is read for birthday, apply-accept and relation-change messages, which are
		// types 1, 3 and 4.
		if(s.MessageType != SystemMessage.TYPE_READ_ONLY && s.MessageType != SystemMessage.TYPE_INVITE_ACCEPT){
			s.theBaby.BabyID = m.optString("baby_id");
			s.theBaby.BabyNick = m.optString("baby_nick");
		}
		
		return s;
	}
	
	public static class SystemMessageAdapter extends BaseAdapter{
		public ArrayList<SystemMessage> Data = new ArrayList<SystemMessage>();

		@Override
		public int getCount() {
			return Data.size();
		}

		@Override
		public Object getItem(int position) {
			return Data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0, so the list cannot tell items apart by ID.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SystemMessage s = Data.get(position);
			
			ViewHolder v;
			// Rows are recycled: the views are inflated and looked up once, then stored in the tag
			// and reused.
			if(convertView == null){
				v = new ViewHolder();
				
				LayoutInflater inflater = LayoutInflater.from(_Runtime.getAppContext());
				convertView = inflater.inflate(R.layout.item_system_message, null);

				v.bar = convertView.findViewById(R.id.item_system_message_bar);
				v.title = (TextView)convertView.findViewById(R.id.item_system_message_title);
				v.date = (TextView)convertView.findViewById(R.id.item_system_message_date);
				v.portrait = (IMG_UserPortrait)convertView.findViewById(R.id.item_system_message_portrait);
				v.content = (TextView)convertView.findViewById(R.id.item_system_message_content);
				v.arrow = (ImageView)convertView.findViewById(R.id.item_system_message_arrow);
				
				convertView.setTag(v);
			}else{
				v = (ViewHolder)convertView.getTag();
			}
			
			// Assigning MessageType outside 0..4 directly, without going through
			// FillDataFromNetworkReceive, makes these lookups throw
			// ArrayIndexOutOfBoundsException.
			v.bar.setBackgroundResource(SystemMessage.resourceColor[s.MessageType]);
			v.title.setText(SystemMessage.resourceTitle[s.MessageType]);
			v.date.setText(DateTimeHelper.getTimeDescription(s.MessageDate));
			v.content.setText(s.MessageContent);
			
			// Visibility is set on both branches because a recycled row may still carry the
			// previous item's state.
			if(s.MessageType == SystemMessage.TYPE_INVITE_ACCEPT ||
					s.MessageType == SystemMessage.TYPE_APPLY_ACCEPT ||
					s.MessageType == SystemMessage.TYPE_RELATION_CHANGE){
				v.portrait.setVisibility(View.VISIBLE);
				_Runtime.ImageLoader.setImage(v.portrait, s.theUser.UserPortrait);
			}else{
				v.portrait.setVisibility(View.GONE);
			}
			
			v.arrow.setVisibility(s.MessageType==SystemMessage.TYPE_READ_ONLY ? View.GONE : View.VISIBLE);

			return convertView;
		}
		
		class ViewHolder{
			View bar;
			TextView title;
			TextView date;
			IMG_UserPortrait portrait;
			TextView content;
			ImageView arrow;
		}
	}
}
