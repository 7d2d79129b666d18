/*
 * Holds one entry of a user's feedback history: its text, contact details, type, submit time, any
 * reply with its reply time, and a list of follow-up additions. Instances come from
 * Builder.build(), whose three-argument constructor falls back to LanveriaConversation's current
 * user config for empty identifiers. Every field is fixed at construction except the unread flag,
 * which setUnReadable can flip afterwards, and toString renders the entry as JSON.
 */
package com.lanveria.customer.service.bean;

import android.text.TextUtils;

import com.lanveria.customer.service.main.LanveriaConversation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserHistoryAdviceDomain {

	private final int id;
	private final String gid;
	private final String site_id;
	private final String station_id;
	private final String content;
	private final String phone;
	private final String mail;
	private final long clock;
	private final String advise_type;// 类型
	private final long reply_clock;
	private final String reply;//意见反馈回复

	/**
	 * Not final, unlike the other fields, so a caller can mark the entry read or unread after it
	 * is built.
	 */
	private boolean isUnReadable;
	private List<IMUserCommentAdditionDomain> addtionalDomain;

	private IMUserHistoryAdviceDomain(Builder builder) {
		this.id = builder.id;
		this.gid = builder.gid;
		this.site_id = builder.site_id;
		this.station_id = builder.station_id;

		this.reply = builder.reply;
		this.content = builder.content;
		this.phone = builder.phone;
		this.advise_type = builder.advise_type;
		this.mail = builder.mail;
		this.clock = builder.clock;
		this.reply_clock = builder.reply_clock;
		this.isUnReadable = builder.isUnReadable;

		// The list is assigned as given, so the entry holds the same List object the builder
		// received, and later changes made to that list by its holder are seen through
		// getAddtionDomain.
		this.addtionalDomain = builder.addtionalDomain;

	}

	public List<IMUserCommentAdditionDomain> getAddtionDomain() {
		return addtionalDomain;

	}

	public String getAdvise_type() {
		return advise_type;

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

	public String getContent() {
		return content;
	}

	public String getPhone() {
		return phone;
	}

	public String getMail() {
		return mail;
	}

	public long getClock() {
		return clock;
	}

	public long getReply_clock() {
		return reply_clock;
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
		// The JSON carries every field except gid and the addition list; if a put throws, the
		// trace is printed and the keys added so far are returned, and org.json leaves out null
		// string fields.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj = new JSONObject();
			jobj.put("id", getId());
			jobj.put("site_id", getSite_id());
			jobj.put("station_id", getStation_id());
			jobj.put("content", getContent());
			jobj.put("phone", getPhone());
			jobj.put("mail", getMail());
			jobj.put("clock", getClock());
			jobj.put("advise_type", getAdvise_type());
			jobj.put("reply_clock", getReply_clock());
			jobj.put("reply", getReply());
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
		private String content;
		private String phone;
		private String mail;
		private long clock;
		private long reply_clock;
		private String reply;
		private String advise_type;
		
		private boolean isUnReadable;
		private List<IMUserCommentAdditionDomain> addtionalDomain;

		

		/**
		 * An empty or null argument is replaced from the current user config: gid by getGameId,
		 * site_id by getSiteId and station_id by getStationId. For example, Builder(null, "2", "")
		 * keeps site_id "2" and takes the other two from config.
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
		 * Leaves every field null, 0 or false and never consults LanveriaConversation.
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

		/**
		 * Setter names are shortened from the fields: sid fills site_id, stationId fills
		 * station_id, replyClock fills reply_clock and type fills advise_type.
		 */
		public Builder sid(String site_id) {
			this.site_id = site_id;
			return this;
		}

		public Builder stationId(String station_id) {
			this.station_id = station_id;
			return this;
		}

		public Builder content(String content) {
			this.content = content;
			return this;
		}

		public Builder phone(String phone) {
			this.phone = phone;
			return this;
		}

		public Builder mail(String mail) {
			this.mail = mail;
			return this;
		}

		public Builder clock(long clock) {
			this.clock = clock;
			return this;
		}

		public Builder replyClock(long reply_clock) {
			this.reply_clock = reply_clock;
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

		/*
		 * 建议类型
		 */
		public Builder type(String advise_type) {
			this.advise_type = advise_type;
			return this;
		}

		public Builder addtionalDomain(
				List<IMUserCommentAdditionDomain> addtionalDomain) {
			this.addtionalDomain = addtionalDomain;
			return this;
		}

		public IMUserHistoryAdviceDomain build() {
			return new IMUserHistoryAdviceDomain(this);
		}

	}

}
