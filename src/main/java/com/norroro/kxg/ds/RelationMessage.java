/*
 * Fetches relation messages (internal invitations and follow applications) from the server page by
 * page and shows them in a list with accept and ignore buttons. GetRelationMessage appends the
 * parsed messages to a caller-owned list and uses the list's current size as the paging offset.
 * RelationMessageAdapter renders that kind of list and hands button clicks to listeners supplied
 * by its owner, tagging each button with its row position. The three static handlers only send the
 * accept, ignore or invite requests and do not touch any local list.
 */
package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.NetworkHelper.ReceiveData;
import com.norroro.kxg.util.NetworkHelper.SendData;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationMessage {
	/**
	 * 自定义消息类型。
	 * INVITATION，内部邀请。
	 * APPLICATON，关注申请。
	 */
	public static final class RelationMessageType {
		public static final int INVITATION = 0;
		public static final int APPLICATON = 1;
	}
	
	/**
	 * 消息类别。
	 */
	public int Type = RelationMessageType.APPLICATON;
	/**
	 * 相关用户
	 */
	public Friend theUser = null;
	/**
	 * 相关宝宝
	 */
	public Baby theBaby = null;
	/**
	 * 接受状态。0=未处理，1=接受，其他=忽略。
	 */
	public int AcceptStatus = Constants.AcceptFlag.FLAG_NONE;
	
	/**
	 * 处理内部邀请。
	 * 
	 * @param baby_id
	 * @param accept
	 * @return
	 */
	public static ReceiveData HandleInternalInvitation(String baby_id,
			boolean accept) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "haninv";
		send.OtherParams.put("baby_id", baby_id);
		// The boolean travels as the text "true" or "false".
		send.OtherParams.put("is_accept", String.valueOf(accept));
		return _Runtime.NET.SendRequest(send, null);
	}

	/**
	 * 处理关注申请。
	 * 
	 * @param userid
	 * @param babyid
	 * @param accept
	 * @return
	 */
	public static ReceiveData HandleApplication(String userid,
			String babyid, boolean accept) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "acpapl";
		send.OtherParams.put("query_user_id", userid);
		send.OtherParams.put("baby_id", babyid);
		send.OtherParams.put("is_accept", String.valueOf(accept));
		return _Runtime.NET.SendRequest(send, null);
	}

	/**
	 * 内部邀请用户关注Baby。
	 * 
	 * @param queryuser
	 * @param babyid
	 * @return
	 */
	public static ReceiveData InviteInternal(String queryuser, String babyid) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "itlinv";
		send.OtherParams.put("query_user_id", queryuser);
		send.OtherParams.put("baby_id", babyid);
		return _Runtime.NET.SendRequest(send, null);
	}

	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * 查询关系消息。
	 * 
	 * @param msg
	 * @return
	 */
	public static ReceiveData GetRelationMessage(ArrayList<Object> msg) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "relmsg";
		send.OtherParams.put("request_size", String.valueOf(15));
		// The list's current size is the offset, so each call asks for the next 15 messages after
		// those already held. The list must grow only through this method for the offset to stay
		// correct.
		send.OtherParams.put("offset", msg.size());

		ReceiveData result = _Runtime.NET.SendRequest(send, null);
		if (result.isSuccess) {
			// optJSONArray returns null when "messages" is missing or is not an array, which
			// leaves the list and the count unchanged.
			JSONArray a = result.ReceiveJSON.optJSONArray("messages");
			if (a != null) {
				int len = a.length();
				for (int i = 0; i < len; i++) {
					JSONObject json = a.optJSONObject(i);
					// Entries that are not JSON objects are skipped and not counted.
					if (json != null) {
						RelationMessage m = new RelationMessage();
						m.Type = json.optInt("type");
						// One JSON object supplies the type, the user, the baby and the accept
						// status alike.
						m.theUser = Friend.FillEntityFromNetworkReceive(json);
						m.theBaby = Baby.FillDataByNetworkReceived(json);
						m.AcceptStatus = json.optInt("accept_flag");

						msg.add(m);
						// Counts the messages this call added to the list.
						result.intParams++;// 统计
					}
				}// for each message
			}// if data exists
		}// if succeeded
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////////

	public static class RelationMessageAdapter extends BaseAdapter {
		/**
		 * The adapter reads its rows straight from this list, so the list must hold the messages
		 * before the list view asks for rows.
		 */
		public ArrayList<RelationMessage> Data = new ArrayList<RelationMessage>();
		public View.OnClickListener _acceptListener;
		public View.OnClickListener _ignoreListener;

		public RelationMessageAdapter(View.OnClickListener accept,
				View.OnClickListener ignore) {
			_acceptListener = accept;
			_ignoreListener = ignore;
		}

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
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelationMessage m = Data.get(position);

			ViewHolder v;
			// A recycled view already carries its ViewHolder as its tag, set when the view was
			// first inflated.
			if (convertView != null) {
				v = (ViewHolder) convertView.getTag();
			} else {
				v = new ViewHolder();

				LayoutInflater inflater = LayoutInflater.from(_Runtime
						.getAppContext());
				// Inflating with a null parent means the inflater does not apply the root layout
				// params from the XML.
				View view = inflater.inflate(
						R.layout.item_relation_message, null);
				v.bar = view.findViewById(R.id.item_relation_message_bar);
				v.portrait = (IMG_UserPortrait) view
						.findViewById(R.id.item_relation_message_portrait);
				v.nick = (TextView) view
						.findViewById(R.id.item_relation_message_nick);
				v.buttons = (LinearLayout) view
						.findViewById(R.id.item_relation_message_buttons);
				v.acceptBtn = (Button) view
						.findViewById(R.id.item_relation_message_accept);
				v.ignoreBtn = (Button) view
						.findViewById(R.id.item_relation_message_ignore);
				v.status = (TextView) view
						.findViewById(R.id.item_relation_message_status);
				v.description = (TextView) view
						.findViewById(R.id.item_relation_message_description);

				view.setTag(v);
				convertView = view;
			}

			// Invitations get a yellow bar and every other type gets a blue one; the description
			// text below follows the same split.
			if (m.Type == RelationMessageType.INVITATION) {
				v.bar.setBackgroundResource(R.color.message_yellow);
			} else {
				v.bar.setBackgroundResource(R.color.profile_blue);
			}
			_Runtime.ImageLoader.setImage(v.portrait, m.theUser.UserPortrait);
			v.nick.setText(m.theUser.UserNick);
			if (m.Type == RelationMessageType.INVITATION) {
				v.description.setText("邀请您关注 " + m.theBaby.BabyNick);
			} else {
				v.description.setText("申请关注 " + m.theBaby.BabyNick);
			}
			// Only unhandled messages show the buttons. Listeners and tags are set on every bind
			// because rows are recycled, and the position tag lets a click handler look up
			// Data.get(position).
			if (m.AcceptStatus == Constants.AcceptFlag.FLAG_NONE) {
				v.status.setVisibility(View.GONE);
				v.buttons.setVisibility(View.VISIBLE);
				v.acceptBtn.setOnClickListener(_acceptListener);
				v.acceptBtn.setTag(position);
				v.ignoreBtn.setOnClickListener(_ignoreListener);
				v.ignoreBtn.setTag(position);
			} else {
				v.status.setVisibility(View.VISIBLE);
				v.buttons.setVisibility(View.GONE);
				// Any status other than none or accept is shown as ignored.
				if (m.AcceptStatus == Constants.AcceptFlag.FLAG_ACCEPT) {
					v.status.setText("已接受");
				} else {
					v.status.setText("已忽略");
				}
			}

			return convertView;
		}

		class ViewHolder {
			View bar;
			IMG_UserPortrait portrait;
			TextView nick;
			LinearLayout buttons;
			Button acceptBtn;
			Button ignoreBtn;
			TextView status;
			TextView description;
		}
	}// adapter
}
