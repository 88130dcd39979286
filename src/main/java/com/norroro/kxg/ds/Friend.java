/*
 * Represents a user linked to a baby, cached in the local Friend table (ID, nick, portrait) along
 * with its Relation rows, and filled from network JSON. GetFriendsList requests a baby's friend
 * list. For owners and editors it sends the last sync date and merges the reply into the cache,
 * which ReadDataFromLocalCacheByBaby later reads back. Other callers get the reply directly in
 * their list. FriendListAdapter renders such a list using each friend's first relation, and
 * parcelling carries only the three cached strings.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norroro.kxg.R;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend implements Parcelable{

	public String UserID;
	public String UserNick;
	public String UserPortrait;
	
	public boolean IsOnline;
	public Date LastLoginDate;
	public int PostCount;
	public int CommentCount;
	public int OwnBabyCount;
	public int FollowBabyCount;
	
	public ArrayList<Relation> UserRelations;
	
	/**
	 * Strings start empty rather than null and the relation list is allocated here, so the adapter
	 * and callers can use a fresh Friend without null checks.
	 */
	public Friend(){
		UserID="";
		UserNick="";
		UserPortrait="";
		
		IsOnline=false;
		LastLoginDate=null;
		PostCount=0;
		CommentCount=0;
		OwnBabyCount=0;
		FollowBabyCount=0;
		
		UserRelations=new ArrayList<Relation>();
	}
	
	/**
	 * UserID is unique, so the replace statement below overwrites the existing row for a user
	 * instead of adding a duplicate.
	 */
	public final static String SQLStatement_Create="create table Friend (UserID text unique,UserNick text,UserPortrait text)";
	public final static String SQLStatement_DeleteAll="delete from Friend";
	
	private final static String SQLStatement_SelectOne="select * from Friend where UserID=?";
	/**
	 * 0-UserID
	 */
	private String[] SQLParameters_One(){
		return new String[]{this.UserID};
	}
	
	private final static String SQLStatement_Replace="replace into Friend (UserID,UserNick,UserPortrait) values (?, ?, ?)";
	/**
	 * 0-UserID,1-UserNick,2-UserPortrait
	 */
	private String[] SQLParameters_Replace(){
		return new String[]{this.UserID,this.UserNick,this.UserPortrait};
	}
	
	private final static String SQLStatement_DeleteOne="delete from Friend where UserID=?";

	/**
	 * 读取本地缓存单条记录
	 */
	public void ReadDataFromLocalCache(){
		// If no row matches, the fields keep their current values, but relations are still read
		// for this UserID.
		Cursor c=_Runtime.DB.executeForResult(SQLStatement_SelectOne, SQLParameters_One());
		if (c.moveToFirst()){
			this.FillEntityFromLocalCache(c);
		}
		c.close();
		Relation.ReadDataFromLocalCacheByUser(this.UserRelations, this.UserID);
	}
	
	private void FillEntityFromLocalCache(Cursor c){
		this.UserID=c.getString(c.getColumnIndex("UserID"));
		this.UserNick=c.getString(c.getColumnIndex("UserNick"));
		this.UserPortrait=c.getString(c.getColumnIndex("UserPortrait"));
	}
	
	/**
	 * 插入或更新本地缓存
	 */
	public void ReplaceDataToLocalCache(){
		// The friend row is replaced first, then each relation in UserRelations is replaced in
		// turn, so a friend built from a network reply also stores its baby relation.
		_Runtime.DB.executeNonResult(SQLStatement_Replace, SQLParameters_Replace());
		for(Relation r:this.UserRelations){
			r.ReplaceDataToLocalCache();
		}
	}	
	
	/**
	 * 删除本地缓存
	 */
	public void DeleteDataInLocalCache(){
		// The friend row is deleted by UserID, then Relation is asked to delete the cached rows
		// for the same UserID.
		_Runtime.DB.executeNonResult(SQLStatement_DeleteOne, SQLParameters_One());
		Relation.DeleteDataInLocalCacheByUser(this.UserID);
	}
	
	
	//读取本地缓存数据列表
	private final static String SQLStatement_SelectByBaby=
			"select Friend.UserNick as UserNick, Friend.UserPortrait as UserPortrait, r.UserID as UserID, r.BabyID as BabyID, r.UserPermission as UserPermission, r.UserRelation as UserRelation from Friend inner join (select * from Relation where BabyID=?) as r on Friend.UserID=r.UserID order by r.UserPermission asc";		
	/**
	 * @param bbid 0
	 */
	private static String[] SQLParameters_SelectByBaby(String bbid){
		return new String[]{bbid};
	}
	/**
	 * 读取最新的本地缓存
	 * @param data 用于填充结果
	 */
	public static void ReadDataFromLocalCacheByBaby(ArrayList<Friend> data,String babyid){
		// The list is cleared first, so an empty result leaves it empty. Each joined row yields a
		// new Friend holding exactly one Relation read from the same cursor row, so a user appears
		// once per matching Relation row for this baby, ordered by UserPermission ascending.
		data.clear();
		Cursor c=_Runtime.DB.executeForResult(SQLStatement_SelectByBaby, SQLParameters_SelectByBaby(babyid));
		if (c.moveToFirst()){
			do{
				Friend f=new Friend();
				f.FillEntityFromLocalCache(c);
				f.UserRelations.add(Relation.FillEntityFromLocalCache(c));
				data.add(f);

			}while(c.moveToNext());

		}
		c.close();
	}
	
	//Networking Part
	/**
	 * 读取某宝贝的好友列表(同时下载更新本地缓存)
	 * @param data 用于填充结果
	 * @param mypermission 我在该baby的权限
	 */
	public static NetworkHelper.ReceiveData GetFriendsList(ArrayList<Friend> data,String babyid,int mypermission){
		NetworkHelper.SendData send=_Runtime.NET.new SendData();
		send.SendCode="frdlst";
		// Only owners and editors sync incrementally: the request carries the last sync date
		// stored for this baby under the friendlist_ prefix, and the reply goes into the database
		// while data is left untouched.
		boolean isCacheLocal=(mypermission==Constants.Permission.OWNER)||(mypermission==Constants.Permission.EDITOR);
		if (isCacheLocal){
			SyncState s=new SyncState("friendlist_");
			s.setBabyID(babyid);
			send.LastSyncDate=s.getSyncState();
		}
		send.OtherParams.put("query_baby_id", babyid);
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		if (retval.isSuccess){
			//缓存数据
			if (isCacheLocal){
				SyncState s=new SyncState("friendlist_");
				s.setBabyID(babyid);
				s.LastSyncDate=retval.SyncDate;
				s.setSyncState();
			}else{
				data.clear();
			}
			
			JSONArray arr=retval.ReceiveJSON.optJSONArray("friends");
			if (arr!=null){
				final int count=arr.length();
				for(int i=0;i<count;i++){
					JSONObject m=arr.optJSONObject(i);
					if (m!=null){
						Friend f=FillEntityFromNetworkReceive(m);
						Relation r=Relation.FillEntityFromNetworkReceive(m);
						// The relation in the reply is bound to the requested baby before it is
						// stored or returned.
						r.BabyID=babyid;
						f.UserRelations.add(r);
						if (isCacheLocal){
							// For a deleted entry, a user with more than one cached relation loses
							// only this baby's relation; with one or none the whole friend is
							// dropped. Example: a user linked to two babies keeps the friend row
							// and loses only the link to babyid.
							if (Boolean.parseBoolean(m.optString("is_delete"))){
								ArrayList<Relation> allrelations=new ArrayList<Relation>();
								Relation.ReadDataFromLocalCacheByUser(allrelations, f.UserID);
								if (allrelations.size()>1){
									r.DeleteDataInLocalCache();
								}else{
									f.DeleteDataInLocalCache();
								}
							}else{
								f.ReplaceDataToLocalCache();
							}
						}else{
							data.add(f);
						}						
					}
				}
			}
		}
		return retval;
	}
	
	/**
	 * 查询朋友信息
	 */
	public static NetworkHelper.ReceiveData GetFriendProfile(String uid){
		NetworkHelper.SendData send=_Runtime.NET.new SendData();
		send.SendCode="frdpfl";
		send.OtherParams.put("query_user_id", uid);
		NetworkHelper.ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		return retval;
	}
	
	/**
	 * Missing keys give optString's empty string and optInt's 0; IsOnline is true only when
	 * is_online reads true, ignoring case. Relations are not read here and are added by
	 * GetFriendsList.
	 */
	public static Friend FillEntityFromNetworkReceive(JSONObject m){
		Friend f=new Friend();
		f.UserID=m.optString("user_id");
		f.UserNick=m.optString("user_nick");
		f.UserPortrait=m.optString("user_portrait");
		
		f.IsOnline=Boolean.valueOf(m.optString("is_online"));
		f.LastLoginDate=DateTimeHelper.parseDateTime(m.optString("last_login_date"));
		f.PostCount=m.optInt("post_count");
		f.CommentCount=m.optInt("comment_count");
		f.OwnBabyCount=m.optInt("own_baby_count");
		f.FollowBabyCount=m.optInt("follow_baby_count");
		
		return f;
	}
	
	public static class FriendListAdapter extends BaseAdapter{
		
		public ArrayList<Friend> Data=new ArrayList<Friend>();
		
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled through ViewHolder tags, so every field below, including hiding
			// the badge, must be set on every call or a previous row's values would show.
			final Friend f=Data.get(position);
			ViewHolder v;
			if (convertView==null){
				v=new ViewHolder();
				convertView=LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_friend_list, null);
				v.portrait=(IMG_UserPortrait) convertView.findViewById(R.id.item_friend_portrait);
				v.nick=(TextView) convertView.findViewById(R.id.item_friend_nick);
				v.relation=(TextView) convertView.findViewById(R.id.item_friend_relation);
				v.permission=(TextView) convertView.findViewById(R.id.item_friend_permission);
				convertView.setTag(v);
			}else{
				v=(ViewHolder) convertView.getTag();
			}
			_Runtime.ImageLoader.setImage(v.portrait, f.UserPortrait);
			v.nick.setText(f.UserNick);
			String relation="";
			if (f.UserRelations!=null&&f.UserRelations.size()>0){
				relation=f.UserRelations.get(0).UserRelation;
				if (relation==null){
					relation="";
				}
			}
			v.relation.setText(relation);
			// A friend without relations counts as a reader, which hides the badge; only owner and
			// editor get a label.
			int permission=Constants.Permission.READER;
			if (f.UserRelations!=null&&f.UserRelations.size()>0){
				permission=f.UserRelations.get(0).UserPermission;
			}
			switch(permission){
				case Constants.Permission.OWNER:
					v.permission.setVisibility(View.VISIBLE);
					v.permission.setBackgroundResource(R.drawable.friend_owner);
					v.permission.setText("管理员");
					break;
				case Constants.Permission.EDITOR:
					v.permission.setVisibility(View.VISIBLE);
					v.permission.setBackgroundResource(R.drawable.friend_editor);
					v.permission.setText("家  人");
					break;
				default:
					v.permission.setVisibility(View.GONE);
					break;
			}
			return convertView;
		}
		
		class ViewHolder{
			IMG_UserPortrait portrait;
			TextView nick;
			TextView relation;
			TextView permission;
		}
	}
	
	/**
	 * Reads the three strings in the order writeToParcel writes them; all other fields come back
	 * as constructor defaults with an empty relation list.
	 */
	static final public Parcelable.Creator<Friend> CREATOR=new Creator<Friend>() {

		@Override
		public Friend createFromParcel(Parcel source) {
			Friend f=new Friend();
			f.UserID=source.readString();
			f.UserNick=source.readString();
			f.UserPortrait=source.readString();
			return f;
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.UserID);
		dest.writeString(this.UserNick);
		dest.writeString(this.UserPortrait);
	}
}
