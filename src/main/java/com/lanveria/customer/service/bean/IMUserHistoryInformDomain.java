/*
 * Holds one entry of a user's report history: the reported member id, report type, text, picture
 * string, submit time and any reply, tagged with game, site and station ids. It follows the same
 * pattern as the advice history entry. Builder.build() creates an instance whose fields are fixed
 * except the unread flag, and toString renders all of them, gid included, as JSON.
 */
package com.lanveria.customer.service.bean;

import android.text.TextUtils;

import com.lanveria.customer.service.main.LanveriaConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserHistoryInformDomain {

	private final int id;

	private final String gid;
	private final String site_id;
	private final String station_id;

	private final String report_mid;
	private final String report_type;
	private final long clock;
	private final String report_content;
	private final String report_pics;
	private final String reply;

	/**
	 * The only mutable field; setUnReadable changes it after construction.
	 */
	private boolean isUnReadable;

	private IMUserHistoryInformDomain(Builder builder) {
		this.id = builder.id;
		this.gid = builder.gid;
		this.site_id = builder.site_id;
		this.station_id = builder.station_id;
		this.reply = builder.reply;
		this.clock = builder.clock;
		this.report_mid = builder.report_mid;
		this.report_type = builder.report_type;
		this.report_content = builder.report_content;
		this.report_pics = builder.report_pics;
		this.isUnReadable = builder.isUnReadable;
	}

	public int getId() {
		return id;
	}

	public String getGid() {
		return gid;

	}

	public String getSite_id() {
		return site_id;
	}

	public String getStation_id() {
		return station_id;
	}

	public long getClock() {
		return clock;
	}

	public String getReport_mid() {
		return report_mid;
	}

	public String getReport_type() {
		return report_type;
	}

	public String getReport_content() {
		return report_content;
	}

	public String getReport_pics() {
		return report_pics;
	}

	public String getReply() {
		return reply;
	}

	public boolean isUnReadable() {
		return isUnReadable;
	}

	public void setUnReadable(boolean isUnReadable) {
		this.isUnReadable = isUnReadable;
	}

	@Override
	public String toString() {
		// If a put throws, the stack trace is printed and the JSON holds only the keys added
		// before it; fields left null are omitted by org.json.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj = new JSONObject();
			jobj.put("id", getId());
			jobj.put("gid", getGid());
			jobj.put("site_id", getSite_id());
			jobj.put("station_id", getStation_id());
			jobj.put("reply", getReply());

			jobj.put("report_mid", getReport_mid());
			jobj.put("report_type", getReport_type());
			jobj.put("clock", getClock());
			jobj.put("report_content", getReport_content());
			jobj.put("report_pics", getReport_pics());
			jobj.put("isUnReadable", isUnReadable());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();

	}

	public static class Builder {
		private int id;
		private String gid;
		private String site_id;
		private String station_id;
		private String reply;

		private String report_mid;
		private String report_type;
		private String report_content;
		private String report_pics;
		private long clock;
		private boolean isUnReadable;

		/**
		 * Empty or null arguments fall back to the current user config from LanveriaConversation:
		 * gid to the game id, site_id to the site id, station_id to the station id. For example,
		 * Builder("7", null, null) keeps gid "7" and fills both others from config.
		 */
		public Builder(String gid, String site_id, String station_id) {

			this.gid = TextUtils.isEmpty(gid) ? LanveriaConversation.getInstance()
					.getCurrentUserConfig().getGameId() : gid;
			this.site_id = TextUtils.isEmpty(site_id) ? LanveriaConversation
					.getInstance().getCurrentUserConfig().getSiteId() : site_id;
			this.station_id = TextUtils.isEmpty(station_id) ? LanveriaConversation
					.getInstance().getCurrentUserConfig().getStationId()
					: station_id;
		}
		
		/**
		 * Leaves every field null, 0 or false and never reads LanveriaConversation.
		 */
		public Builder(){
			
		}

		public Builder id(int id) {
			this.id = id;
			return this;
		}

		public Builder gid(String gid) {
			this.gid = gid;
			return this;
		}

		public Builder sid(String site_id) {
			this.site_id = site_id;
			return this;
		}

		public Builder stationId(String station_id) {
			this.station_id = station_id;
			return this;
		}

		/**
		 * mid fills report_mid, the reported member, not station_id; content, pics and type
		 * likewise fill the matching report_ fields.
		 */
		public Builder mid(String report_mid) {
			this.report_mid = report_mid;
			return this;
		}

		public Builder content(String content) {
			this.report_content = content;
			return this;
		}

		public Builder pics(String pics) {
			this.report_pics = pics;
			return this;
		}

		/**
		 * The long is stored as supplied; nothing here converts or checks it.
		 */
		public Builder clock(long clock) {
			this.clock = clock;
			return this;
		}

		/**
		 * report_type is stored as a String here, while IMUserInformDomain carries its report_type
		 * as an int.
		 */
		public Builder type(String type) {
			this.report_type = type;
			return this;
		}

		public Builder reply(String reply) {
			this.reply = reply;
			return this;
		}

		public Builder isUnReadable(boolean isUnReadable) {
			this.isUnReadable = isUnReadable;
			return this;
		}

		public IMUserHistoryInformDomain build() {
			return new IMUserHistoryInformDomain(this);
		}

	}

}
