/*
 * Maps a user's relation to a baby (permission level and relation label) between three forms: rows
 * in the local Relation table, JSON objects from the server, and Parcels. Static helpers read or
 * delete rows by user. Instance methods read, replace or delete the single row keyed by UserID and
 * BabyID. The network methods send "delfrd", "folbby" or "chgfrd" requests through _Runtime.NET.
 * The table's unique(UserID, BabyID) constraint allows at most one row per pair, which the replace
 * statement relies on.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper.ReceiveData;
import com.norroro.kxg.util.NetworkHelper.SendData;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 用户、BABY、关系数据模型。
 */
public class Relation implements Parcelable {
	/**
	 * 默认关系
	 */
	public static final String DefaultRelation = "亲友";
	/**
	 * 关系集合
	 */
	public static final String[] Collection = { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆",
			"叔叔", "阿姨", "伯伯", "伯母", "姑姑", "姑父", "婶婶", "姨父", "舅舅", "舅妈", "哥哥",
			"姐姐", "其他" };

	// Fields

	/**
	 * UserID
	 */
	public String UserID = "";
	/**
	 * BabyID
	 */
	public String BabyID = "";
	/**
	 * UserPermission
	 */
	public int UserPermission = Constants.Permission.VISITOR;
	/**
	 * UserRelation
	 */
	public String UserRelation = "";

	/**
	 * 是否游客
	 */
	public int VisitorType = Constants.VisitorFlag.NONE;

	// //////////////////////////////////////////////////////////////////////////////////////

	/**
	 * UserID + BabyID
	 * 
	 * @return
	 */
	private String[] SQLParameters_One() {
		// Order matches the two placeholders of the select-one and delete-one statements: UserID
		// first, then BabyID.
		return new String[] { UserID, BabyID };
	}

	/**
	 * UserID
	 * 
	 * @param userid
	 * @return
	 */
	private static String[] SQLParameters_ByUser(String userid) {
		return new String[] { userid };
	}

	/**
	 * UserID, BabyID, UserPermission, UserRelation
	 * 
	 * @return
	 */
	private String[] SQLParameters_Replace() {
		// Order must match the column list of the replace statement, and the permission goes in as
		// text.
		return new String[] { UserID, BabyID, String.valueOf(UserPermission),
				UserRelation };
	}

	// //////////////////////////////////////////////////////////////////////////////////////

	public static void ReadDataFromLocalCacheByUser(ArrayList<Relation> af,
			String userid) {
		// The list is cleared first, so it ends up holding only this user's cached rows, or
		// nothing if none exist.
		af.clear();

		Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectByUser,
				SQLParameters_ByUser(userid));
		// moveToFirst positions the cursor on the first row before the do-while reads it, and an
		// empty result skips the loop entirely.
		if (c.moveToFirst()) {
			do {
				af.add(FillEntityFromLocalCache(c));
			} while (c.moveToNext());
		}
		c.close();
	}

	public static Relation FillEntityFromLocalCache(Cursor c) {
		Relation r = new Relation();
		r.UserID = c.getString(c.getColumnIndex("UserID"));
		r.BabyID = c.getString(c.getColumnIndex("BabyID"));
		// Permission is stored and read as text and then parsed, with the new object's default
		// VISITOR passed as the fallback argument.
		r.UserPermission = MiscHelper.parseInt(
				c.getString(c.getColumnIndex("UserPermission")),
				r.UserPermission);
		r.UserRelation = c.getString(c.getColumnIndex("UserRelation"));
		return r;
	}

	public void ReadDataFromLocalCache() {
		// UserID and BabyID must already be set, because they form the query key; if no row
		// matches, both fields keep their current values.
		Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectOne,
				SQLParameters_One());
		if (c.moveToFirst()) {
			UserPermission = MiscHelper.parseInt(
					c.getString(c.getColumnIndex("UserPermission")),
					UserPermission);
			UserRelation = c.getString(c.getColumnIndex("UserRelation"));
		}
		c.close();
	}

	public void ReplaceDataToLocalCache() {
		// Because of the unique (UserID, BabyID) constraint, SQLite's replace removes any existing
		// row for the pair before inserting this one, so saving twice still leaves a single row.
		_Runtime.DB.executeNonResult(SQLStatement_Replace,
				SQLParameters_Replace());
	}

	public void DeleteDataInLocalCache() {
		_Runtime.DB.executeNonResult(SQLStatement_DeleteOne,
				SQLParameters_One());
	}

	public static void DeleteDataInLocalCacheByUser(String userid) {
		_Runtime.DB.executeNonResult(SQLStatement_DeleteByUser,
				SQLParameters_ByUser(userid));
	}

	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * 从服务器返回的JSON数据填充数据实体。
	 * 
	 * @param o
	 * @return
	 */
	public static Relation FillEntityFromNetworkReceive(JSONObject o) {
		Relation r = new Relation();
		// optString yields an empty string for a missing key, so absent IDs become "" rather than
		// null.
		r.UserID = o.optString("user_id");
		r.BabyID = o.optString("baby_id");
		r.UserPermission = MiscHelper.parseInt(
				o.optString("user_permission"), r.UserPermission);
		r.UserRelation = o.optString("user_relation");
		// VisitorType is filled only here, and optInt gives 0 when the key is missing.
		r.VisitorType = o.optInt("visitor_flag");
		return r;
	}

	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * 取消关注一个BABY。
	 * 
	 * @param babyid
	 * @return
	 */
	public static ReceiveData CancelFollowBaby(String babyid) {
		// 执行操作
		return DeleteFriend(_Runtime.User.UserID, babyid);
	}

	/**
	 * 删除关注或好友关系。
	 * 
	 * @param userid
	 * @param babyid
	 * @return
	 */
	public static ReceiveData DeleteFriend(String userid, String babyid) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "delfrd";
		send.OtherParams.put("from_user_id", userid);
		send.OtherParams.put("to_baby_id", babyid);

		// 执行操作
		ReceiveData retval = _Runtime.NET.SendRequest(send, null);
		// The local cache changes only after the server reports success.
		if (retval.isSuccess) {
			// When the current user drops the relation, the baby's whole cached record is removed;
			// for any other user only that one relation row is deleted. CancelFollowBaby always
			// takes the first branch, since it passes the current user's ID.
			if (userid.equals(_Runtime.User.UserID)) {
				// 删除BABY数据
				Baby b = new Baby();
				b.BabyID = babyid;
				b.DeleteDataFromLocalCache();
			} else {
				// 删除关系
				Relation r = new Relation();
				r.BabyID = babyid;
				r.UserID = userid;
				r.DeleteDataInLocalCache();
			}
		}
		return retval;
	}

	/**
	 * 关注/订阅BABY。
	 * 
	 * @param babyid
	 * @return
	 */
	public static ReceiveData ApplyBaby(String babyid) {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "folbby";
		send.OtherParams.put("baby_id", babyid);
		return _Runtime.NET.SendRequest(send, null);
	}
	
	/**
	 * 修改用户关系。
	 * 
	 * @return
	 */
	public ReceiveData ChangeRelation() {
		SendData send = _Runtime.NET.new SendData();
		send.SendCode = "chgfrd";
		send.OtherParams.put("query_user_id", UserID);
		send.OtherParams.put("baby_id", BabyID);
		// The int permission is sent as its decimal text.
		send.OtherParams.put("user_permission", String.valueOf(UserPermission));
		send.OtherParams.put("user_relation", UserRelation);
		// 执行操作
		return _Runtime.NET.SendRequest(send, null);
	}

	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * 创建表语句。
	 */
	public static final String SQLStatement_Create = "create table Relation (UserID text,BabyID text,UserPermission int,UserRelation text,unique(UserID, BabyID))";
	/**
	 * 根据UserID和BabyID查询语句。
	 */
	private final static String SQLStatement_SelectOne = "select * from Relation where UserID=? and BabyID=?";
	/**
	 * 根据UserID查询语句。
	 */
	private final static String SQLStatement_SelectByUser = "select * from Relation where UserID=?";

	/**
	 * 更新数据语句。
	 */
	private final static String SQLStatement_Replace = "replace into Relation (UserID,BabyID,UserPermission,UserRelation) values (?, ?, ?, ?)";

	/**
	 * 删除一个语句。
	 */
	private final static String SQLStatement_DeleteOne = "delete from Relation where UserID=? and BabyID=?";
	/**
	 * 根据UserID删除语句。
	 */
	private final static String SQLStatement_DeleteByUser = "delete from Relation where UserID=?";
	/**
	 * 删除全部语句。
	 */
	public static final String SQLStatement_DeleteAll = "delete from Relation";

	public static final Parcelable.Creator<Relation> CREATOR = new Parcelable.Creator<Relation>() {

		// 从Parcel读取Relation
		@Override
		public Relation createFromParcel(Parcel source) {
			// Fields are read in the same order writeToParcel writes them, so changing one side
			// without the other would shift values into the wrong fields.
			Relation r = new Relation();
			r.UserID = source.readString();
			r.BabyID = source.readString();
			r.UserPermission = source.readInt();
			r.UserRelation = source.readString();
			return r;
		}

		// 创建Relation数组
		@Override
		public Relation[] newArray(int size) {
			return new Relation[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// 将Relation写入Parcel
		dest.writeString(UserID);
		dest.writeString(BabyID);
		dest.writeInt(UserPermission);
		dest.writeString(UserRelation);
	}
}
