/*
 * Captures one IM connection attempt as an immutable value and renders it as a JSON string through
 * toString. A record holds identifiers, endpoint, device and SDK details, outcome and retry count.
 * Values are collected on the nested Builder, whose three-argument constructor can fill the
 * identifiers from the current user config of LanveriaConversation, and build() copies them into a
 * new instance. There are no setters, so a record changes only by building another one.
 */
package com.lanveria.customer.service.bean;

import android.text.TextUtils;

import com.lanveria.customer.service.main.LanveriaConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserConnStatisticalDomain {

	private final String gid; // 接入游戏ID
	private final String sid; // 接入游戏分站ID
	private final String mid; // 用户ID

	private final String connectivity; // 连接地址
	private final String ip;
	private final String deviceType; // 终端类型
	private final String osVersion; // 操作系统版本
	private final String deviceDetail;
	private final String sdkVersion; // 客户端sdk版本
	private final int success; // 是否连接成功
	private final int retries; // 连接失败的重试次数

	/**
	 * Private, so instances come only from Builder.build(); each field is copied once here, so
	 * later calls on the same builder do not alter instances already built.
	 */
	private IMUserConnStatisticalDomain(Builder builder) {
		this.gid = builder.gid;
		this.sid = builder.sid;
		this.mid = builder.mid;
		this.connectivity = builder.connectivity;
		this.ip = builder.ip;
		this.deviceType = builder.deviceType;
		this.osVersion = builder.osVersion;
		this.deviceDetail = builder.deviceDetail;
		this.sdkVersion = builder.sdkVersion;
		this.success = builder.success;
		this.retries = builder.retries;
	}

	public String getGid() {
		return gid;
	}

	public String getSid() {
		return sid;
	}

	public String getMid() {
		return mid;
	}

	public String getConnectivity() {
		return connectivity;
	}

	public String getIp() {
		return ip;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getDeviceDetail() {
		return deviceDetail;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	public int getSuccess() {
		return success;
	}

	public int getRetries() {
		return retries;
	}

	@Override
	public String toString() {
		// The object is created before the first put, so if a put throws, the stack trace is
		// printed and the returned JSON holds only the keys added before the failure.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			// org.json drops a key whose value is null, so a string field never set on the builder
			// is absent from the output rather than written as null; success and retries are
			// always written and default to 0.
			jobj.put("gid", getGid());
			jobj.put("sid", getSid());
			jobj.put("mid", getMid());
			jobj.put("connectivity", getConnectivity());
			jobj.put("ip", getIp());
			jobj.put("deviceType", getDeviceType());
			jobj.put("deviceDetail", getDeviceDetail());
			jobj.put("osVersion", getOsVersion());
			jobj.put("sdkVersion", getSdkVersion());
			jobj.put("success", getSuccess());
			jobj.put("retries", getRetries());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();

	}

	/**
	 * Fields are mutable and every setter returns this, so calls chain; build() may be called more
	 * than once, each time producing a separate snapshot of the current values.
	 */
	public static class Builder {
		private String gid; // 接入游戏ID
		private String sid; // 接入游戏分站ID
		private String mid; // 用户ID

		private String connectivity; // 连接地址
		private String ip;
		private String deviceType; // 终端类型
		private String osVersion; // 操作系统版本
		private String deviceDetail; // 手机型号
		private String sdkVersion; // 客户端sdk版本
		private int success; // 是否连接成功
		private int retries; // 连接失败的重试次数

		/**
		 * An argument that is null or "" falls back to the current user config from
		 * LanveriaConversation. The third argument fills mid, not sid. Example: Builder("", "3",
		 * null) takes gid and mid from config and sets sid to "3".
		 */
		public Builder(String gid, String site_id, String station_id) {

			this.gid = TextUtils.isEmpty(gid) ? LanveriaConversation.getInstance()
					.getCurrentUserConfig().getGameId() : gid;
			this.sid = TextUtils.isEmpty(site_id) ? LanveriaConversation
					.getInstance().getCurrentUserConfig().getSiteId() : site_id;
			this.mid = TextUtils.isEmpty(station_id) ? LanveriaConversation
					.getInstance().getCurrentUserConfig().getStationId()
					: station_id;
		}

		/**
		 * Leaves every field null or 0 and never consults LanveriaConversation.
		 */
		public Builder() {

		}

		public Builder gid(String gid) {
			this.gid = gid;
			return this;
		}

		public Builder sid(String sid) {
			this.sid = sid;
			return this;
		}

		public Builder mid(String mid) {
			this.mid = mid;
			return this;
		}

		/**
		 * Named connect but fills connectivity; likewise sdk below fills sdkVersion, so not every
		 * builder method name matches its JSON key.
		 */
		public Builder connect(String connectivity) {
			this.connectivity = connectivity;
			return this;
		}

		public Builder deviceType(String deviceType) {
			this.deviceType = deviceType;
			return this;
		}

		public Builder deviceDetail(String deviceDetail) {
			this.deviceDetail = deviceDetail;
			return this;
		}

		public Builder osVersion(String osVersion) {
			this.osVersion = osVersion;
			return this;
		}

		public Builder ip(String ip) {
			this.ip = ip;
			return this;

		}

		public Builder sdk(String sdk) {
			this.sdkVersion = sdk;
			return this;
		}

		public Builder success(int success) {
			this.success = success;
			return this;
		}

		public Builder retries(int retries) {
			this.retries = retries;
			return this;
		}

		public IMUserConnStatisticalDomain build() {
			return new IMUserConnStatisticalDomain(this);
		}

	}

}
