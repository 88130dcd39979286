/*
 * Fetches comment messages from the server and shows them in a list. GetMessage turns each object
 * in the reply's comments array into a ContentMessage. Each message holds the comment itself, plus
 * the post it belongs to and the comment it answers, when the reply includes them.
 * ContentMessageAdapter renders each message with any reply text appended and the parent post
 * quoted beneath it.
 */
package com.norroro.kxg.ds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util.TextHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentMessage {
	public Comment mainComment=null;
	public Post parentPost=null;
	public Comment replyComment=null;
	
	/**
	 * Results are appended to msg without clearing it, one ContentMessage per JSON object in
	 * comments. Entries that are not objects are skipped.
	 */
	public static NetworkHelper.ReceiveData GetMessage(ArrayList<Object> msg)
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode="cntmsg";
			send.OtherParams.put("request_size", String.valueOf(15));
			NetworkHelper.ReceiveData result = 
					_Runtime.NET.SendRequest(send,null);
			if (result.isSuccess)
			{
				JSONArray arr = result.ReceiveJSON.optJSONArray("comments");
				if (arr != null) {
					int count = arr.length();
					for (int i = 0; i < count; i++) {
						JSONObject json = arr.optJSONObject(i);
						if (json != null) {
							ContentMessage cnt=new ContentMessage();
							
							cnt.mainComment=Comment.FillEntityFromNetworkReceive(json);
							
							JSONObject p = json.optJSONObject("post");
							// The post is parsed with the main comment's BabyID, which is passed
							// to Post's parser alongside the nested JSON.
							if (p != null)
								cnt.parentPost = Post.FillEntityFromNetworkReceive(p,cnt.mainComment.BabyID);
							
							JSONObject r = json.optJSONObject("reply_comment");
							if (r!=null)
								cnt.replyComment=Comment.FillEntityFromNetworkReceive(r);
							
							msg.add(cnt);
						}
					}
				}
			}
			result.intParams=14;
			return result;
		}
		
	}

	/**
	 * Data is filled by the caller. Each entry needs a non-null mainComment, because getView reads
	 * it without a check.
	 */
	public static class ContentMessageAdapter extends BaseAdapter {
		public ArrayList<ContentMessage> Data = new ArrayList<ContentMessage>();

		class ViewHolder {
			IMG_UserPortrait portrait;
			TextView nick;
			TextView date;
			TextView content;
			TextView pnick;
			TextView pcontent;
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
			return 0;
		}

		@Override
		public View getView(int position, View c, ViewGroup arg2) {
			ContentMessage s = Data.get(position);
			ViewHolder v;
			if (c == null) {
				// Six child views are looked up once per inflated row and cached in the tag, and
				// recycled rows reuse them.
				v = new ViewHolder();

				c = LayoutInflater.from(_Runtime.getAppContext()).inflate(
						R.layout.item_content_message, null);
				v.portrait=(IMG_UserPortrait)c.findViewById(R.id.item_content_message_portrait);
				v.nick=(TextView)c.findViewById(R.id.item_content_message_nick);
				v.date=(TextView)c.findViewById(R.id.item_content_message_date);
				v.content=(TextView)c.findViewById(R.id.item_content_message_content);
				v.pnick=(TextView)c.findViewById(R.id.item_content_message_pnick);
				v.pcontent = (TextView) c.findViewById(R.id.item_content_message_pcontent);
				c.setTag(v);

			} else {
				v = (ViewHolder) c.getTag();
			}
			_Runtime.ImageLoader.setImage(v.portrait,s.mainComment.UserPortrait);
			v.nick.setText(s.mainComment.UserNick);
			v.date.setText(DateTimeHelper.getTimeDescription(s.mainComment.PublishDate));
			String cont=s.mainComment.Content;
			// A reply is shown inline. For example, main content "Nice" answering a comment by
			// "Ann" that reads "Hi" becomes "Nice //@Ann：Hi" before rich-text formatting.
			if (s.replyComment!=null)
				cont=cont+" //@"+s.replyComment.UserNick+"："+s.replyComment.Content;
			v.content.setText(TextHelper.FormatRichText(cont));
			// A message without its post leaves the quote empty, also on a recycled row.
			if (s.parentPost != null) {
				// The post author's nick gets a trailing colon, so "Bob" shows as "Bob:" above the
				// formatted post content.
				v.pnick.setText(s.parentPost.UserNick+":");
				v.pcontent.setText(s.parentPost.getFormattedContent());
			} else {
				v.pnick.setText("");
				v.pcontent.setText("");
			}
			return c;
		}

	}
	
}
