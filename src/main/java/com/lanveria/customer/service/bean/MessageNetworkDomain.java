/*
 * Immutable description of one chat message as exchanged over the network: session, agent, origin
 * flag, sequence id, type, body and time. Builder collects the values, optionally starting from a
 * message type, and build() freezes them. toString gives the JSON form, using the field names as
 * keys.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNetworkDomain {

	private final int id;
	private final String session_id; // 会话id
	private final String service_id; // 客服id
	private final int from_client; // 消息来源
	private final long seq_id;
	private final int msg_type; // 消息类型
	private final String msg;
	private final long clock; // unix时间戳

	/**
	 * Private, so Builder.build() is the only way to create an instance; each build call yields an
	 * independent snapshot.
	 */
	private MessageNetworkDomain(Builder builder) {
		this.id = builder.id;
		this.session_id = builder.session_id;
		this.service_id = builder.service_id;
		this.from_client = builder.from_client;
		this.seq_id = builder.seq_id;
		this.msg_type = builder.msg_type;
		this.msg = builder.msg;
		this.clock = builder.clock;
	}

	public int getId() {
		return id;
	}

	public String getSession_id() {
		return session_id;
	}

	public String getService_id() {
		return service_id;
	}

	public int getFrom_client() {
		return from_client;
	}

	public long getSeq_id() {
		return seq_id;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public long getClock() {
		return clock;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {

		// If a put throws, the trace is printed and only the earlier keys are returned; org.json
		// leaves out a null msg, session_id or service_id.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("id", getId());
			jobj.put("session_id", getSession_id());
			jobj.put("service_id", getService_id());
			jobj.put("from_client", getFrom_client());
			jobj.put("seq_id", getSeq_id());
			jobj.put("msg_type", getMsg_type());
			jobj.put("msg", getMsg());
			jobj.put("clock", getClock());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();
	}

	public static class Builder {
		private int id;
		private String session_id; // 会话id
		private String service_id; // 客服id
		private int from_client; // 消息来源
		private long seq_id;
		private int msg_type; // 消息类型
		private String msg;
		private long clock; // unix时间戳

		/**
		 * Presets msg_type; a later type(...) call overwrites it, and the no-argument constructor
		 * leaves it 0.
		 */
		public Builder(int type) {
			this.msg_type = type;
		}
		public Builder(){
			
		}

		public Builder id(int id) {
			this.id = id;
			return this;
		}

		public Builder sessionId(String session_id) {
			this.session_id = session_id;
			return this;
		}

		public Builder serviceId(String service_id) {
			this.service_id = service_id;
			return this;
		}

		public Builder msg(String msg) {
			this.msg = msg;
			return this;
		}

		public Builder fromClient(int from_client) {
			this.from_client = from_client;
			return this;
		}

		public Builder type(int msg_type) {
			this.msg_type = msg_type;
			return this;
		}

		/**
		 * seqId and the other setters each fill one field and return this, so calls chain before
		 * build().
		 */
		public Builder seqId(long seqId) {
			this.seq_id = seqId;
			return this;
		}

		public Builder clock(long clock) {
			this.clock = clock;
			return this;
		}

		public MessageNetworkDomain build() {
			return new MessageNetworkDomain(this);
		}

	}

}
