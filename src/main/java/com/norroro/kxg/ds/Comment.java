/*
 * Keeps post comments in a local database table and exchanges them with the server. Rows are
 * written by InsertIntoLocalCache and read back through FillEntityFromLocalCache. Server replies
 * become Comment objects through FillEntityFromNetworkReceive, which GetCommentList uses to append
 * one page at a time to a caller's list. PublishDate is stored as formatted text and parsed back
 * whenever a row or reply is read. CommentListAdapter draws a list of these comments as rows of an
 * Android list view.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;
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
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment {
	/**
	 * Every column is text, so PublishDate is kept as the string from
	 * DateTimeHelper.getDateTimeFormat and must go through DateTimeHelper.parseDateTime on the way
	 * back.
	 */
	public static final String SQLStatement_Create=
		"create table Comment (" +
		"CommentID text," +
		"PostID text," +
		"BabyID text," +
		"UserID text," +
		"UserNick text," +
		"UserPortrait text," +
		"UserRelation text," +
		"Content text," +
		"PublishDate text)";
	public static final String SQLStatement_DeleteAll = "delete from Comment";
	
	private static final String SQLStatement_DeleteByPost = "delete from Comment where PostID=?";
	private static final String SQLStatement_DeleteByBaby = "delete from Comment where BabyID=?";
	private static final String SQLStatement_DeleteOne = "delete from Comment where CommentID=?";
	private static final String SQLStatement_Insert =
			"insert into Comment(" +
			"CommentID,PostID,BabyID,UserID,UserNick,UserPortrait,UserRelation,Content,PublishDate" +
			") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQLStatement_SelectByPost = "select * from Comment where PostID=?";
	private static final String SQLStatement_SelectOne = "select * from Comment where CommentID=?";
	
	public String CommentID="";
	public String PostID="";
	public String BabyID="";
	public String UserID="";
	public String UserNick="";
	public String UserPortrait="";
	public String UserRelation="";
	public String Content="";
	/**
	 * Defaults to the moment the object is built, so a new comment carries that time until a cache
	 * row or server reply overwrites it.
	 */
	public Date PublishDate=DateTimeHelper.Now();
	
	private String[] SQLParameters_Insert()
	{
		// The array order must match the column list of SQLStatement_Insert one to one: CommentID
		// binds to the first placeholder and the formatted PublishDate to the ninth. Reordering
		// either side stores values under the wrong columns.
		return new String[]{
				CommentID,PostID,BabyID,UserID,UserNick,UserPortrait,UserRelation,
				Content,DateTimeHelper.getDateTimeFormat(PublishDate)};
	}
	private static String[] SQLParameters_ByBaby(String babyid)
	{
		return new String[]{babyid};
	}
	private static String[] SQLParameters_ByPost(String postid)
	{
		return new String[]{postid};
	}
	private String[] SQLParameters_One()
	{
		return new String[]{CommentID};
	}
	
	public static void DeleteLocalCacheByBaby(String babyid)
	{
		_Runtime.DB.executeNonResult(SQLStatement_DeleteByBaby,SQLParameters_ByBaby(babyid));
	}
	public static void DeleteLocalCacheByPost(String postid) {
		_Runtime.DB.executeNonResult(SQLStatement_DeleteByPost,SQLParameters_ByPost(postid));
	}
	
	public static void ReadDataFromLocalCacheByPost(ArrayList<Comment> cmt,
			String postid) {
		// The list is cleared first, so a post with no cached rows leaves the caller with an empty
		// list rather than stale comments.
		cmt.clear();
		Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectByPost,SQLParameters_ByPost(postid));
		if (c.moveToFirst())
		{
			do {
				Comment cc = new Comment();
				cc.FillEntityFromLocalCache(c);
				cmt.add(cc);
			} while (c.moveToNext());
		}
		// The cursor is closed on both paths, including when moveToFirst finds no rows.
		c.close();
	}
	public void DeleteFromLocalCache() {
		_Runtime.DB.executeNonResult(SQLStatement_DeleteOne,SQLParameters_One());
	}
	public void InsertIntoLocalCache() {
		_Runtime.DB.executeNonResult(SQLStatement_Insert,SQLParameters_Insert());
	}
	public void ReadDataFromLocalCache()
	{
		Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectOne,SQLParameters_One());
		// When no row matches CommentID, the fields keep their current values instead of being
		// reset.
		if (c.moveToFirst())
			FillEntityFromLocalCache(c);
		c.close();
	}
	private void FillEntityFromLocalCache(Cursor c) {
		// Columns are looked up by name, so the column order returned by select * does not matter.
		CommentID=c.getString(c.getColumnIndex("CommentID"));
		PostID=c.getString(c.getColumnIndex("PostID"));
		BabyID=c.getString(c.getColumnIndex("BabyID"));
		UserID=c.getString(c.getColumnIndex("UserID"));
		UserNick=c.getString(c.getColumnIndex("UserNick"));
		UserPortrait=c.getString(c.getColumnIndex("UserPortrait"));
		UserRelation=c.getString(c.getColumnIndex("UserRelation"));
		Content=c.getString(c.getColumnIndex("Content"));
		PublishDate=DateTimeHelper.parseDateTime(c.getString(c.getColumnIndex("PublishDate")));
	}
	
	public static NetworkHelper.ReceiveData GetCommentList(ArrayList<Comment> comments,String postid,String babyid)
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode="getcmt";
			send.OtherParams.put("post_id", postid);
			send.OtherParams.put("request_size", 15);
			// Paging works from the end of the list. When comments already holds items, the
			// CommentID of the last one goes out as old_seq_id, so repeated calls with the same
			// list fetch successive pages of up to 15. An empty list asks for the first page.
			if (!comments.isEmpty())
				send.OtherParams.put("old_seq_id", comments.get(comments.size() - 1).CommentID);
			NetworkHelper.ReceiveData retval =_Runtime.NET.SendRequest(send,null);
			
			if (retval.isSuccess)
			{
				// A successful reply without a comments array adds nothing and returns the result
				// unchanged. Entries that are not JSON objects are skipped.
				JSONArray arr = retval.ReceiveJSON.optJSONArray("comments");
				if (arr != null) {
					int count = arr.length();
					for (int i = 0; i < count; i++) {
						JSONObject json = arr.optJSONObject(i);
						if (json != null) {
							Comment m = FillEntityFromNetworkReceive(json);
							// PostID and BabyID from the arguments replace whatever the reply
							// carried, so every appended comment is tagged with the requested post
							// and baby.
							m.PostID=postid;
							m.BabyID=babyid;
							comments.add(m);
							// intParams rises by one per comment appended, so after a full page of
							// 15 it is 15 higher than the value the reply came with.
							retval.intParams++;
						}
					}
				}
			}
			return retval;
		}
	}
	public NetworkHelper.ReceiveData CreateComment(String replycommentid)
	{
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode="crtcmt";
			send.OtherParams.put("post_id", PostID);
			send.OtherParams.put("content", Content);
			// A null or empty replycommentid sends a plain comment, and any other value sends it
			// as a reply to that comment.
			if ((replycommentid!=null)&&(replycommentid.length()>0))
				send.OtherParams.put("reply_comment_id", replycommentid);
			NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send,null);
			if (retval.isSuccess)
				CommentID = retval.ReceiveJSON.optString("comment_id");
			return retval;
		}
	}
	public NetworkHelper.ReceiveData DeleteComment() {
		{
			NetworkHelper.SendData send = _Runtime.NET.new SendData();
			send.SendCode="delitm";
			send.OtherParams.put("is_post", "false");
			send.OtherParams.put("item_id", CommentID);
			NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send,null);
			// The cached row is removed only after the server reports success, so a failed request
			// leaves both copies in place.
			if (retval.isSuccess)
				DeleteFromLocalCache();
			return retval;
		}	
	}
	public static Comment FillEntityFromNetworkReceive(JSONObject m)
	{
		Comment c=new Comment();
		// optString yields an empty string for a missing key, so absent fields become empty rather
		// than null.
		c.CommentID=m.optString("comment_id");
		c.PostID=m.optString("post_id");
		c.BabyID=m.optString("baby_id");
		c.UserID=m.optString("user_id");
		c.UserNick=m.optString("user_nick");
		c.UserPortrait=m.optString("user_portrait");
		c.UserRelation=m.optString("user_relation");
		c.Content=m.optString("content");
		c.PublishDate=DateTimeHelper.parseDateTime(m.optString("publish_date"));
		return c;
		
	}
	
	/**
	 * Data is a public list that the owner fills. The adapter does not notify the list view when
	 * that list changes.
	 */
	public static class CommentListAdapter extends BaseAdapter {
		public ArrayList<Comment> Data = new ArrayList<Comment>();
		class ViewHolder {
			IMG_UserPortrait portrait;
			TextView nick;
			TextView relation;
			TextView date;
			TextView content;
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
			// Every row reports ID 0, so rows cannot be told apart by ID.
			return 0;
		}

		@Override
		public View getView(int position, View c, ViewGroup arg2) {
			Comment data = Data.get(position);
			ViewHolder holder;
			// A fresh row is inflated and its child views are cached in a ViewHolder tag, while a
			// recycled row reuses that tag. Because rows are reused, all five views are set below
			// on every call so that none shows the previous row's values.
			if (c == null) {
				holder = new ViewHolder();

				c = LayoutInflater.from(_Runtime.getAppContext()).inflate(
						R.layout.item_comment_list, null);
				holder.portrait=(IMG_UserPortrait)c.findViewById(R.id.item_comment_portrait);
				holder.nick=(TextView)c.findViewById(R.id.item_comment_nick);
				holder.relation=(TextView)c.findViewById(R.id.item_comment_relation);
				holder.date=(TextView)c.findViewById(R.id.item_comment_date);
				holder.content=(TextView)c.findViewById(R.id.item_comment_content);
				c.setTag(holder);

			} else {
				holder = (ViewHolder) c.getTag();
			}
			_Runtime.ImageLoader.setImage(holder.portrait, data.UserPortrait);
			holder.nick.setText(data.UserNick);
			holder.relation.setText(data.UserRelation);
			holder.date.setText(DateTimeHelper.getTimeDescription(data.PublishDate));
			holder.content.setText(TextHelper.FormatRichText(data.Content));
			return c;
		}

	}
}
