/*
 * Parses and formats dates with two fixed patterns, and turns elapsed time into short Chinese
 * labels. A new SimpleDateFormat is created on every call, because instances of that class keep
 * internal state and must not be shared between threads.
 */
package com.dalvotia.app.and.dailylife.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateHelper {
	public final static SimpleDateFormat datetimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	}

	public final static SimpleDateFormat noSecondFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	}

	/**
	 * Input that cannot be parsed returns the current time instead of throwing.
	 */
	public final static Date datetimeFromString(String datetime) {
		try {
			return datetimeFormat().parse(datetime);
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}
	
	public final static String datetimeToString(Date date) {
		return datetimeFormat().format(date);
	}

	public final static String datetimeToNoSecond(Date date) {
		return noSecondFormat().format(date);
	}
	
	/**
	 * 获得一个一般人读得懂的时间，如多久之前等
	 * @param from				算起的日期
	 * @param target	目标日期
	 */
	public final static String humanInterval(Date from, Date target) {
		// Works in whole seconds after integer division. For example, 250 s gives "1分钟前" and 7200
		// s or more gives "不久前". A negative gap, where target is before from, falls into "刚刚".
		long time = target.getTime() - from.getTime();
		time /= 1000L;
		if(time < 60) {
			return "刚刚";
		} else if(time < 300) {
			return "1分钟前";
		} else if(time < 600) {
			return "5分钟前";
		} else if(time < 1800) {
			return "10分钟前";
		} else if(time < 3600) {
			return "半小时前";
		} else if(time < 7200) {
			return "1小时前";
		} else {
			return "不久前";
		}
	}
	
	public final static String humanInterval(Date from) {
		return humanInterval(from, new Date());
	}

	/**
	 * Compares the minute index since the epoch, so 12:00:59 and 12:01:00 count as different
	 * minutes. A null argument gives false.
	 */
	public final static boolean inSameMinute(Date one, Date two) {
		return one != null && two != null && one.getTime() / 60000L == two.getTime() / 60000L;
	}

	public final static boolean inSameMinuteByLong(long one, long two) {
		return one / 60000L == two / 60000L;
	}
}
