/*
 * Mutable bean describing a report a user submits: the reported member, a data string, an int
 * report type, text and two picture strings, with toString producing the JSON form.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserInformDomain {
	private String report_mid;
	private int report_type;
	private String report_content;
	private String report_pics;
	private String report_data;
	private String report_tmp_pics;

	/**
	 * Parameter order differs from field order: report_data comes second and report_type third, so
	 * callers must follow this signature, not the field list.
	 */
	public IMUserInformDomain(String report_mid, String report_data,
			int report_type, String report_content, String report_pics,
			String report_tmp_pics) {
		this.report_mid = report_mid;
		this.report_data = report_data;
		this.report_type = report_type;
		this.report_content = report_content;
		this.report_pics = report_pics;
		this.report_tmp_pics = report_tmp_pics;
	}

	/**
	 * Leaves the strings null and report_type 0 until the setters run.
	 */
	public IMUserInformDomain() {
	}

	public String getReport_mid() {
		return report_mid;
	}

	public void setReport_mid(String report_mid) {
		this.report_mid = report_mid;
	}

	public int getReport_type() {
		return report_type;
	}

	public void setReport_type(int report_type) {
		this.report_type = report_type;
	}

	public String getReport_content() {
		return report_content;
	}

	public void setReport_content(String report_content) {
		this.report_content = report_content;
	}

	public String getReport_pics() {
		return report_pics;
	}

	public void setReport_pics(String report_pics) {
		this.report_pics = report_pics;
	}

	public String getReport_data() {
		return report_data;
	}

	public void setReport_data(String report_data) {
		this.report_data = report_data;
	}

	public String getReport_tmp_pics() {
		return report_tmp_pics;
	}

	public void setReport_tmp_pics(String report_tmp_pics) {
		this.report_tmp_pics = report_tmp_pics;
	}

	@Override
	public String toString() {

		// If a put throws, the trace is printed and only the keys added so far are returned;
		// org.json omits null string fields, while report_type is always written.
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put("report_mid", getReport_mid());
			jobj.put("report_data", getReport_data());
			jobj.put("report_type", getReport_type());
			jobj.put("report_content", getReport_content());
			jobj.put("report_pics", getReport_pics());
			jobj.put("report_tmp_pics", getReport_tmp_pics());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj.toString();

	}

}
