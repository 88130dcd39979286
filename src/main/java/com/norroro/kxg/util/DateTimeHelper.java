/*
 * Formats and parses dates with fixed-pattern formatters held in shared static fields, and builds
 * display text from a Date: a relative age label measured against the current time, an age in
 * years and months, and entries picked from two fixed name tables. Formatters return an empty
 * string for null, and parsers fall back to the current time.
 */
package com.norroro.kxg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeHelper {
	
	public static Date Now()
	{
		return (new Date());
	}
	
	private static final SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static String getDateTimeFormat(Date d)
	{
		return ((d == null) ? "" : DateTimeFormat.format(d));
	}
	/**
	 * Null, empty or unparseable input yields the current time, so callers never get null. Only a
	 * parse failure is logged.
	 */
	public static Date parseDateTime(String d)
	{
		Date retval;
		if (d == null || d.length() == 0)
		{
			retval = Now();
		}
		else
		{
			try
			{
				retval = DateTimeFormat.parse(d);
			}
			catch (Exception e)
			{
				MiscHelper.printError("parse date time", e);
				retval = Now();
			}
		}
		
		return (retval);
	}
	
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static String getDateFormat(Date d)
	{
		return ((d == null) ? "" : DateFormat.format(d));
	}
	public static Date parseDate(String d)
	{
		Date retval;
		if (d == null || d.length() == 0)
		{
			retval = Now();
		}
		else
		{
			try
			{
				retval = DateFormat.parse(d);
			}
			catch (Exception e)
			{
				MiscHelper.printError("parse date", e);
				retval = Now();
			}
		}
		
		return (retval);
	}
	
	private static final SimpleDateFormat TimeFormat = new SimpleDateFormat("HH:mm:ss");
	public static String getTimeFormat(Date d)
	{
		return ((d == null) ? "" : TimeFormat.format(d));
	}
	
	/**
	 * Prints month and day only, without the year.
	 */
	private static final SimpleDateFormat YearFormat = new SimpleDateFormat("MM-dd");
	private static final String CharSecond = "秒";
	private static final String CharAgo = "前";
	public static final String CharMinute = "分钟";
	private static final String CharHour = "小时";
	private static final String CharLast = "昨";
	private static final String CharDay = "天";
	private static final String CharWeek = "周";
	private static final String CharMonth = "个月";
	private static final int MaxMonth = 3;
	public static String getTimeDescription(Date d)
	{
		String retval = "";
		if (d == null)
		{
			retval = "";
		}
		else
		{
			Date cur = Now();
			
			// Age in whole seconds. A future time is clamped to 0 and reads as zero seconds ago.
			int diff = (int)((cur.getTime() - d.getTime()) / 1000L);
			if (diff < 0)
			{
				diff = 0;
			}
			
			if (diff < 60)
			{
				retval = String.valueOf(diff) + CharSecond + CharAgo;
			}
			else
			{
				int seconds = diff;
				diff /= 60;		// minutes
				if (diff < 60)
				{
					retval = String.valueOf(diff) + CharMinute + CharAgo;
				}
				else
				{
					diff /= 60;		// hours
					// Day buckets are measured from the current time of day. At 10:30, an age under
					// 10.5 hours reads as hours ago, 10.5 to 34.5 hours as yesterday plus time,
					// and 34.5 to 58.5 hours as the day before plus time.
					int today = (cur.getHours() * 60 + cur.getMinutes()) * 60 + cur.getSeconds();
					if (seconds < today)
					{
						retval = String.valueOf(diff) + CharHour + CharAgo;
					}
					else if (seconds >= today && seconds < (today + 24 * 3600))
					{
						retval = CharLast + CharDay + TimeFormat.format(d);
					}
					else if (seconds >= (24 * 3600 + today) && seconds < (48 * 3600 + today))
					{
						retval = "前天" + TimeFormat.format(d);
					}
					else
					{
						// This branch is reached only for ages at least 48 hours past the start of
						// today. For example, 100 days is 2400 hours, which becomes 100 days, then
						// 14 weeks, then 3 months below.
						diff /= 24;		// days
						if (diff < 7)
						{
							retval = String.valueOf(diff) + CharDay + CharAgo;
						}
						else
						{
							diff /= 7;		// weeks
							if (diff < 4)
							{
								retval = String.valueOf(diff) + CharWeek + CharAgo;
							}
							else
							{
								// A month here is four weeks. From MaxMonth months on, the
								// month-day form is used only while the count is below the 0-based
								// current month; otherwise the full date is used.
								diff /= 4;		// months
								if (diff < MaxMonth)
								{
									retval = String.valueOf(diff) + CharMonth + CharAgo;
								}
								else if (diff >= MaxMonth && diff < cur.getMonth())
								{
									retval = YearFormat.format(d);
								}
								else
								{
									retval = DateFormat.format(d);
								}
							}
						}
					}
				}
			}
		}
		return (retval);
	}
	
	private static final String CharYear = "岁";
	private static final String CharUnmonth = "未满月";
	private static final String CharUnbirth = "未出生";
	public static String getAgeDescription(Date d)
	{
		String retval = "";
		
		if (d == null)
		{
			retval = "";
		}
		else
		{
			Date cur = Now();
			if (cur.before(d))
			{
				retval = CharUnbirth;
			}
			else
			{
				// The age becomes a Date counted from the epoch in the default time zone, so
				// getYear() minus 70 gives whole years and getMonth() gives the extra months. For
				// example, 400 days is year 71, month 1, and reads as 1 year 1 month.
				Date dif = new Date(new Date().getTime() - d.getTime());
				if (dif.getYear() == 70 && dif.getMonth() == 0)
				{
					retval = CharUnmonth;
				}
				else
				{
					retval = "";
					if (dif.getYear() > 70)
					{
						retval += String.valueOf(dif.getYear()-70) + CharYear;
					}
					
					if (dif.getMonth() > 0)
					{
						retval += String.valueOf(dif.getMonth()) + CharMonth;
					}
				}
			}
		}
		
		return (retval);
	}
	
	private static String ConstellationName[]={"水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
	                                                "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};//星座
	private static int constellationEdgeDay[] = {19,18,20,19,20,21,22,22,22,23,22,21};//两个星座分割日
	/**
	 * Months are 0-based. A day on or before the edge day belongs to the previous entry, so
	 * February 10 gives index 0. January up to the 19th gives -1, which falls through to the last
	 * entry.
	 */
	public static String getConstellation(Date dt){
		int month= dt.getMonth();
	    int day=dt.getDate();
	    if(day<=constellationEdgeDay[month]){
            month = month-1;}
	    if(month>=0){
            return(ConstellationName[month]);}
	    //default to return 摩羯
	    return(ConstellationName[11]);
    }
	
	private static String shuxiangName[] = {"猴", "鸡", "狗", "猪", "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊"};
	public static String getShuxiang(Date dt)
	{
		// getYear() counts from 1900, so 1900 is added back and the full year modulo 12 picks the
		// table entry.
		int year = dt.getYear() + 1900;
		return shuxiangName[year % 12];
	}
}
