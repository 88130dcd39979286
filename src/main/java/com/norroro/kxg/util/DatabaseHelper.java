/*
 * Owns the app's local SQLite store. The inner SQLiteOpenHelper creates the tables at version 3.
 * When upgrading to version 3 from version 2 or earlier, it keeps the old login, drops the old
 * tables and rebuilds them. The outer class sends SQL either to the helper's writable database or,
 * between beginTransaction and endTransaction, to the database held for that transaction. Callers
 * must pair those two calls and call commitTransaction before endTransaction for changes to be
 * kept.
 */
package com.norroro.kxg.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper {
	private static final String _DatabaseName = "DB_zfj";
	/**
	 * Raising this triggers onUpgrade, which acts only when newVersion is 3 and oldVersion is at
	 * most 2; other version steps change nothing.
	 */
	private static final int _CurrentVersion = 3;
	
	private Connection _connection = null;
	private boolean isInTransaction = false;
	/**
	 * Meaningful only while isInTransaction is true.
	 */
	private SQLiteDatabase _database = null;
	
	
	private final class Connection extends SQLiteOpenHelper {
		public Connection(Context context) {
			super(context, _DatabaseName, null, _CurrentVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				//-- create database --//
				createDatabase(db);
				
				// An exception skips this line and is only logged, so the endTransaction in
				// finally rolls the table creation back.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				MiscHelper.printError("create db", e);
			} finally {
				db.endTransaction();
			}
		}
		
		
		private void createDatabase(SQLiteDatabase db) {
			// The 14 columns here must match the 14-column insert in onUpgrade; changing one means
			// changing both.
			db.execSQL("create table UserConfig2 (UserID text,UserName text,Password text,IsViewTutorial text,SinaUID text,SinaToken text,SinaExpire text,SinaNick text,SinaAvator text,QQUID text,QQToken text,QQExpire text,QQNick text,QQAvator text)");
			db.execSQL("create table SyncState (SyncFlag text unique,LastSyncDate text)");
			db.execSQL("create table Baby (BabyID text unique,BabyNick text,BabyPortrait text,BabyBirth text,BabyGender text,OwnerID text,MyPermission int,BgLocalID text,BgImagePath text)");
			db.execSQL("create table Relation (UserID text,BabyID text,UserPermission int,UserRelation text,unique(UserID, BabyID))");
			db.execSQL("create table Friend (UserID text unique,UserNick text,UserPortrait text)");
			db.execSQL("create table Guidance (GuidanceID text)");
			
			db.execSQL("create table Post (PostID text unique,BabyID text,UserID text,UserNick text,UserPortrait text,UserRelation text,Type text,SubType text,Content text,PublishDate text,TimelineDate text,ImagePath_R text,ImagePath_S text,ImagePath_M text,HWRatio text,CommentCount text)");
			
			db.execSQL("create table Comment (CommentID text,PostID text,BabyID text,UserID text,UserNick text,UserPortrait text,UserRelation text,Content text,PublishDate text)");
		}

		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//-- this version will drop all tables --//
			
			if (newVersion == 3 && oldVersion <= 2) {
				//-- backup user --//
				
				String usn = "";
				String pwd = "";
				String uid = "";
				
				try {
					// The old login is read before the drop, from the old UserConfig table and its
					// Cache-prefixed columns. If that table is missing, the exception is caught,
					// the values stay empty, and no user row is restored.
					Cursor c = db.rawQuery("select * from UserConfig", null);
					if (c.moveToFirst()) {
						usn = c.getString(c.getColumnIndex("CacheUserName"));
						pwd = c.getString(c.getColumnIndex("CachePassword"));
						uid = c.getString(c.getColumnIndex("UserID"));
					}
					c.close();
				} catch (Exception e) {
					MiscHelper.printError("get user from old db", e);
				}
				
				//-- drop tables --//
				
				db.beginTransaction();
				
				try {
				  db.execSQL("drop table if exists UserConfig");
				  db.execSQL("drop table if exists SyncState");
				  db.execSQL("drop table if exists Friend");
				  db.execSQL("drop table if exists Baby");
				  db.execSQL("drop table if exists Relation");
				  db.execSQL("drop table if exists GuidanceMask");
				  db.execSQL("drop table if exists Milestone");
				  db.execSQL("drop table if exists ViewedUser");
				  db.execSQL("drop table if exists Post");
				  db.execSQL("drop table if exists WordComment");
				  db.execSQL("drop table if exists Gift");
				  db.execSQL("drop table if exists MixItem");
				  
				  db.setTransactionSuccessful();
				} catch (Exception e) {
					MiscHelper.printError("drop old db", e);
				} finally {
					db.endTransaction();
				}
				
				//-- create tables --//
				
				db.beginTransaction();
				try {
					createDatabase(db);
					
					// The row is restored only when the user name, password and user id are all
					// non-empty. IsViewTutorial is set to "false" and every partner field to
					// empty.
					if (usn != null && usn.length() > 0 && 
							pwd != null && pwd.length() > 0 && 
							uid != null && uid.length() > 0) {
						db.execSQL("insert into UserConfig2 (UserID,UserName,Password,IsViewTutorial,SinaUID,SinaToken,SinaExpire,SinaNick,SinaAvator,QQUID,QQToken,QQExpire,QQNick,QQAvator) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { uid, usn, pwd, "false", "", "", "", "", "", "", "", "", "", "" });
					}
					
					db.setTransactionSuccessful();
				} catch (Exception e) {
					MiscHelper.printError("upgrade db", e);
				} finally {
					db.endTransaction();
				}
			}
		}

	}
	
	
	public DatabaseHelper() {
		// The context comes from _Runtime.getAppContext. The database file is opened only on the
		// first getWritableDatabase call.
		_connection = new Connection(_Runtime.getAppContext());
	}
	
	
	public void clean() {
		try {
			// Closes the helper; errors are logged, not thrown.
			_connection.close();
		} catch (Exception e) {
			MiscHelper.printError("clean db", e);
		}
	}
	

	public void executeNonResult(String sql) {
		if (isInTransaction) {
			_database.execSQL(sql);
		} else {
			// Outside a transaction each call asks the helper for the writable database.
			SQLiteDatabase db = _connection.getWritableDatabase();
			db.execSQL(sql);
		}
	}
	
	
	public void executeNonResult(String sql, Object[] params) {
		if (isInTransaction) {
			_database.execSQL(sql, params);
		} else {
			SQLiteDatabase db = _connection.getWritableDatabase();
			db.execSQL(sql, params);
		}
	}
	
	
	public Cursor executeForResult(String sql) {
		// The returned Cursor is left open for the caller to close.
		return isInTransaction ? _database.rawQuery(sql, null) : _connection.getWritableDatabase().rawQuery(sql, null);
	}


	public Cursor executeForResult(String sql, String[] params) {
		return isInTransaction ? _database.rawQuery(sql, params) : _connection.getWritableDatabase().rawQuery(sql, params);
	}
	
	
	public void beginTransaction() {
		// The database and the flag are set before the transaction starts, so the execute methods
		// route to it from the next call on.
		_database = _connection.getWritableDatabase();
		isInTransaction = true;
		_database.beginTransaction();
	}

	
	public void commitTransaction() {
		// Only marks the transaction successful; the changes are written at endTransaction.
		_database.setTransactionSuccessful();
	}

	
	public void endTransaction() {
		// Clearing the flag sends later calls back to the helper's database.
		isInTransaction = false;
		_database.endTransaction();
	}
	
	
	/**
	 * Empties every table except Guidance in one transaction. If any delete throws,
	 * commitTransaction is skipped and all the deletes roll back.
	 */
	public void clearDatabase() {
		beginTransaction();
		try {
			executeNonResult("delete from UserConfig2");
			executeNonResult("delete from SyncState");
			executeNonResult("delete from Baby");
			executeNonResult("delete from Relation");
			executeNonResult("delete from Friend");
			executeNonResult("delete from Post");
			executeNonResult("delete from Comment");
			commitTransaction();
		} catch (Exception e) {
			MiscHelper.printError("clear db", e);
		} finally {
			endTransaction();
		}
	}
	
}
