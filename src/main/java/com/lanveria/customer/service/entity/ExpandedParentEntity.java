/*
 * Holds a message text, a display date string and an unread flag. The two setDate overloads put a
 * date into the string field, either from epoch seconds or by checking a date string, and fall
 * back to the current time formatted as "yyyy-MM-dd HH:mm".
 */
package com.lanveria.customer.service.entity;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpandedParentEntity {
	/**
	 * matches() below must match the whole input, so only a bare yyyy-MM-dd date with a year from
	 * 2000 to 2039 passes.
	 */
	String timeRex = "^(20[0-3][0-9]-(0[13578]|1[02])-(0[1-9]|[12][0-9]|3[01]))|(20[0-3][0-9]-(0[2469]|11)-(0[1-9]|[12][0-9]|30))$";
	private Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String msg;
	private String date;
	private boolean isUnreadable;
	public ExpandedParentEntity() {
		super();
	}
	public ExpandedParentEntity(String msg, String date) {
		super();
		this.msg = msg;
		this.date = date;
	}
	public ExpandedParentEntity(String msg, String date, boolean isUnreadable) {
		super();
		this.msg = msg;
		this.date = date;
		this.isUnreadable = isUnreadable;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getDate() {
		return date;
	}
	/**
	 * Takes seconds; multiplying by 1000 gives the milliseconds the formatter reads, and zero
	 * leaves the date unchanged.
	 */
	public void setDate(long unixTimeStamp) {
		if(unixTimeStamp!=0){
			this.date = format.format(unixTimeStamp*1000);
		}
	}
	/**
	 * For example, "2015-07-31" is kept, while "2015-07-31 10:00" or "2015-04-31" fails and the
	 * current time is stored instead. Null makes matcher throw and reaches the catch with the same
	 * result.
	 */
	public void setDate(String date){
		try {
			Pattern pattern = Pattern.compile(timeRex);
			Matcher matcher= pattern.matcher(date);
			if(matcher.matches()){
				this.date = date;
			}else{
				this.date = format.format(System.currentTimeMillis());
			}
		} catch (Exception e) {
			this.date = format.format(System.currentTimeMillis());
		}
	}
	public boolean isUnreadable() {
		return isUnreadable;
	}
	public void setUnreadable(boolean isUnreadable) {
		this.isUnreadable = isUnreadable;
	}
	@Override
	public String toString() {
		return "ExpandedParentEntity [msg=" + msg + ", date=" + date
				+ ", isUnreadable=" + isUnreadable + "]";
	}
}
