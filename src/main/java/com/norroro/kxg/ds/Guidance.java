/*
 * Shows each first-run guidance overlay once, recording it in the Guidance table and in a static
 * flag array that skips the database query on later calls in the same process.
 */
package com.norroro.kxg.ds;

import android.app.Activity;
import android.database.Cursor;

import com.norroro.kxg.ctrl.GuidanceMask;
import com.norroro.kxg.util._Runtime;

public class Guidance {
	
	public final static String SQLStatement_Create="create table Guidance (GuidanceID text)";
	public final static String SQLStatement_DeleteAll="delete from Guidance";
	
	public static final int GuidanceID_MENU=0;
	public static final int GuidanceID_IMAGE=1;
	public static final int GuidanceID_BALL=2;
	/**
	 * One flag per ID constant above, indexed by guidanceID, so IDs must stay within 0 to 2.
	 */
	private static boolean[] GuidanceResult=new boolean[3];
	
	private final static String SQLStatement_SelectOne="select * from Guidance where GuidanceID=?";
	private final static String SQLStatement_Insert="insert into Guidance (GuidanceID) values (?)";
	/**0-GuidanceID*/
	private static String[] SQLParameters_One(int g){
		return new String[]{String.valueOf(g)};
	}
	
	/**
	 *  检测相应的引导事件是否已经记录，若无则插入并显示引导
	 */
	public static void CheckGuidance(Activity act,int guidanceID){	
		if(!GuidanceResult[guidanceID]){
			//检测是否已经记录过
			Cursor c=_Runtime.DB.executeForResult(SQLStatement_SelectOne, SQLParameters_One(guidanceID));
			if (c.moveToFirst()){
				GuidanceResult[guidanceID]=true;
			}
			c.close();
			//没有记录过，记录并创建提示
			if(!GuidanceResult[guidanceID]){
				_Runtime.DB.executeNonResult(SQLStatement_Insert,SQLParameters_One(guidanceID));
				GuidanceResult[guidanceID]=true;
				new GuidanceMask(act,guidanceID).show();
			}
		}
	}
}
