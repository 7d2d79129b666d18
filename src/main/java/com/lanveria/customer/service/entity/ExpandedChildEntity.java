/*
 * Holds one comment entry: its number, id and type, the message body, the reply, contact details
 * and a list of addition records. Instances are filled either through the full constructor or
 * through setters, and no value is checked. The list getter returns the same reference the
 * constructor or setter stored.
 */
package com.lanveria.customer.service.entity;

import com.lanveria.customer.service.bean.IMUserCommentAdditionDomain;

import java.util.List;

public class ExpandedChildEntity {
	private String showNum;
	private String showId;// 留言系统返回的留言id
	private String showType;
	private String showContent;
	private String showCallBack;// 客服回复

	// 联系方式
	private String showPhoneNum;
	private String showEmail;

	private List<IMUserCommentAdditionDomain> addtionalDomain;// 补充域

	/**
	 * Every field other than showNum stays null, including the addition list, so callers must
	 * check it before iterating.
	 */
	public ExpandedChildEntity(String showNum) {
		super();
		this.showNum = showNum;
	}

	public ExpandedChildEntity() {
		super();
	}

	/**
	 * The parameter order puts showEmail before showPhoneNum, the reverse of the field order;
	 * swapping these two String arguments at a call site still compiles.
	 */
	public ExpandedChildEntity(String showNum, String showId, String showType,
			String showContent, String showCallBack, String showEmail,
			String showPhoneNum,
			List<IMUserCommentAdditionDomain> addtionalDomain) {
		super();
		this.showNum = showNum;
		this.showId = showId;
		this.showType = showType;
		this.showContent = showContent;
		this.showCallBack = showCallBack;
		this.showEmail = showEmail;
		this.showPhoneNum = showPhoneNum;
		this.addtionalDomain = addtionalDomain;
	}

	/**
	 * Returns null when the object came from either short constructor and setAddtionalDomain was
	 * never called.
	 */
	public List<IMUserCommentAdditionDomain> getAddtionalDomain() {
		return addtionalDomain;
	}

	public void setAddtionalDomain(
			List<IMUserCommentAdditionDomain> addtionalDomain) {
		this.addtionalDomain = addtionalDomain;
	}

	public String getShowEmail() {
		return showEmail;
	}

	public void setShowEmail(String showEmail) {
		this.showEmail = showEmail;
	}

	public String getShowNum() {
		return showNum;
	}

	public void setShowNum(String showNum) {
		this.showNum = showNum;
	}

	public String getShowId() {
		return showId;
	}

	public void setShowId(String showId) {
		this.showId = showId;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public String getShowContent() {
		return showContent;
	}

	public void setShowContent(String showContent) {
		this.showContent = showContent;
	}

	public String getShowCallBack() {
		return showCallBack;
	}

	public void setShowCallBack(String showCallBack) {
		this.showCallBack = showCallBack;
	}

	public String getShowPhoneNum() {
		return showPhoneNum;
	}

	public void setShowPhoneNum(String showPhoneNum) {
		this.showPhoneNum = showPhoneNum;
	}

	@Override
	public String toString() {
		// The list is printed through its own toString, so the output grows with each addition
		// record.
		return "ExpandedChildEntity [showNum=" + showNum + ", showId=" + showId
				+ ", showType=" + showType + ", showContent=" + showContent
				+ ", showCallBack=" + showCallBack + ", showEmail=" + showEmail
				+ ", showPhoneNum=" + showPhoneNum + ", addtionalDomain="
				+ addtionalDomain + "]";
	}

}
