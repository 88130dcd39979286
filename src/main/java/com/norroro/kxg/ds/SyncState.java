/*
 * Stores the last sync date for each sync flag in the local SyncState table. A flag is built from
 * one of the prefix constants, with setBabyID appending a baby ID where needed. getSyncState then
 * reads the stored date for that flag, and setSyncState writes LastSyncDate back under the same
 * flag.
 */
package com.norroro.kxg.ds;

import android.database.Cursor;

import com.norroro.kxg.util._Runtime;

/**
 * 同步状态数据模型。
 *
 */
public final class SyncState {

	/**
	 * 定义字符串标记。
	 * 
	 * 关注列表标志。
	 */
	public static final String SYNCFLAG_FriendList_ = "friendlist_";// +
																	// BabyID
	/**
	 * 定义字符串标记。
	 * 
	 * 基本信息标志。
	 */
	public static final String SYNCFLAG_BabyPath_ = "babypath_";// +
																// BabyID
	/**
	 * 定义字符串标记。
	 * 
	 * 用户关注Baby列表标记。
	 */
	public static final String SYNCFLAG_BabyList_My = "babylist_my";
	/**
	 * 清除缓存标志。
	 */
	public static final String SYNCFLAG_ClearCache = "clearcache";

	/**
	 * SyncFlag
	 */
	public String SyncFlag = "";
	/**
	 * LastSyncDate
	 */
	public String LastSyncDate = "";

	public SyncState() {
	}

	public SyncState(String syncFlag) {
		this.SyncFlag = syncFlag;
	}

	/**
	 * SyncFlag
	 * 
	 * @return
	 */
	private String[] SQLParameters_SelectOne() {
		return new String[] { SyncFlag };
	}

	/**
	 * SyncFlag, LastSyncDate
	 * 
	 * @return
	 */
	private String[] SQLParameters_Replace() {
		return new String[] { SyncFlag, LastSyncDate };
	}

	// ////////////////////////////////////////////////////////////////////////////////

	public void setBabyID(String babyID) {
		// Appends rather than replaces, so the flag should start as a prefix. For example, new
		// SyncState(SYNCFLAG_FriendList_) followed by setBabyID("42") gives "friendlist_42", and a
		// second call would append again.
		SyncFlag += babyID;
	}

	/**
	 * 获取上次同步日期。
	 * 
	 * @return
	 */
	public String getSyncState() {
		String retval = "";
		Cursor c = _Runtime.DB.executeForResult(SQLStatement_SelectOne,
				SQLParameters_SelectOne());
		// With no row for the flag, returns "" and leaves LastSyncDate unchanged.
		if (c.moveToFirst()) {
			this.LastSyncDate = c.getString(c
					.getColumnIndex("LastSyncDate"));
			retval = this.LastSyncDate;
		}
		c.close();
		return retval;
	}

	/**
	 * 保存同步状态。
	 */
	public void setSyncState() {
		// SyncFlag is unique, so replace overwrites any earlier date stored under the same flag.
		_Runtime.DB.executeNonResult(SQLStatement_Replace,
				SQLParameters_Replace());
	}

	// /////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 创建表语句。
	 */
	public static final String SQLStatement_Create = "create table SyncState (SyncFlag text unique,LastSyncDate text)";
	/**
	 * 根据SyncFlag查询语句。
	 */
	private final static String SQLStatement_SelectOne = "select * from SyncState where SyncFlag=?";

	/**
	 * 更新数据语句。
	 */
	private final static String SQLStatement_Replace = "replace into SyncState (SyncFlag, LastSyncDate) values (?, ?)";

	/**
	 * 删除全部语句。
	 */
	public static final String SQLStatement_DeleteAll = "delete from SyncState";

}
