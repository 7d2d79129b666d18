/*
 * Maps comment categories both ways: by the numeric code that is submitted and by the label shown
 * to the user. Labels are fetched from BaseActivity.mChatActivity on every toString call, so that
 * field must be set before any label is read or matched.
 */
package com.lanveria.customer.service.comments;

import com.lanveria.customer.service.activity.BaseActivity;

/**
 * 留言类型。val() 是提交的 advise_type 1–5，toString() 经 BaseActivity.mChatActivity 读标签。
 * EXCEPTION 表示还没选类型（如草稿里的 0），标签是提示语。
 */
public enum LanveriaKefuCommentType {
	LOGIN {
		@Override
		public int val() {
			return 1;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getLoginTypeString();
		}
	},
	PAY {
		@Override
		public int val() {
			return 2;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getPayTypeString();
		}
	},
	FAULT {
		@Override
		public int val() {
			return 3;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getFaultTypeString();
		}
	},
	GAME {
		@Override
		public int val() {
			return 4;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getGameTypeString();
		}
	},
	OTHER {
		@Override
		public int val() {
			return 5;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getOtherTypeString();
		}
	},
	EXCEPTION {
		@Override
		public int val() {
			return 0;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getHintString();
		}
	};

	/**
	 * 1–5 以外的值都是 EXCEPTION
	 */
	public static LanveriaKefuCommentType transform(int type) {
		// Linear search over all constants. 0 matches EXCEPTION directly, and any other unknown
		// code, such as 7 or -1, also ends in EXCEPTION.
		for (LanveriaKefuCommentType t : values()) {
			if (t.val() == type) {
				return t;
			}
		}
		return EXCEPTION;
	}

	/**
	 * 按去掉首尾空格的标签匹配，匹配不上是 EXCEPTION
	 */
	public static LanveriaKefuCommentType transform(String type) {
		for (LanveriaKefuCommentType t : values()) {
			// EXCEPTION is skipped so its hint label never counts as a chosen type. Only the input
			// is trimmed, so an input with surrounding spaces still matches its label. type must
			// not be null.
			if (t != EXCEPTION && t.toString().equals(type.trim())) {
				return t;
			}
		}
		return EXCEPTION;
	}

	public abstract int val();
}
