/*
 * Mutable holder for three integer ratings of a service session (response time, agent attitude,
 * overall experience), serialized to JSON by toString.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserRateDomain {

	private int respond_rating; // 响应时间
	private int attitude_rating; // 客服态度
	private int experience_rating; // 整体感受

	public int getRespond_rating() {
		return respond_rating;
	}

	public void setRespond_rating(int respond_rating) {
		this.respond_rating = respond_rating;
	}

	public int getAttitude_rating() {
		return attitude_rating;
	}

	public void setAttitude_rating(int attitude_rating) {
		this.attitude_rating = attitude_rating;
	}

	public int getExperience_rating() {
		return experience_rating;
	}

	public void setExperience_rating(int experience_rating) {
		this.experience_rating = experience_rating;
	}

	@Override
	public String toString() {

		// Ints are always written, so a rating never set appears as 0; each setter stores its
		// argument as given.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("respond_rating", getRespond_rating());
			jobj.put("attitude_rating", getAttitude_rating());
			jobj.put("experience_rating", getExperience_rating());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();

	}

}
