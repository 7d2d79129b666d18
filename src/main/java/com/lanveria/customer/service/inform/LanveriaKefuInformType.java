/*
 * Inform categories with fixed codes 1 to 6 and display labels fetched at call time from the
 * static BaseActivity.mChatActivity. That field must be set before toString or transform(String)
 * runs. transform(int) maps a code back to a constant, transform(String) maps a shown label back,
 * and both default to OTHER.
 */
package com.lanveria.customer.service.inform;

import com.lanveria.customer.service.activity.BaseActivity;

public enum LanveriaKefuInformType {
	CHEAT {
		// These codes are what transform(int) decodes, so transform(c.val()) returns c for every
		// constant.
		@Override
		public int val() {
			return 1;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getCheatTypeString();
		}
	},
	ADVERTISEMENT {
		@Override
		public int val() {
			return 2;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getAdvertisementTypeString();
		}
	},
	BRUSH {
		@Override
		public int val() {
			return 3;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getProfiteeringTypeString();
		}
	},
	TOUBLE {
		@Override
		public int val() {
			return 4;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getMakeTroubleTypeString();
		}
	},
	DIRTY {
		@Override
		public int val() {
			return 5;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getInelegancyTypeString();
		}
	},
	OTHER {
		@Override
		public int val() {
			return 6;
		}

		@Override
		public String toString() {
			return BaseActivity.mChatActivity.getInformOtherTypeString();
		}
	};

	/**
	 * Any code outside 1 to 5, such as 0, 7 or -1, yields OTHER, so 6 and every unknown code
	 * decode alike.
	 */
	public static LanveriaKefuInformType transform(int type) {
		return type == 1 ? CHEAT : type == 2 ? ADVERTISEMENT : type == 3 ? BRUSH
				: type == 4 ? TOUBLE : type == 5 ? DIRTY : OTHER;
	}

	/**
	 * Compares the trimmed input with the first five labels in order. A null argument throws
	 * NullPointerException from trim(). Text matching none of the five gives OTHER, and if two
	 * labels were equal the earlier constant would win.
	 */
	public static LanveriaKefuInformType transform(String type) {
		return BaseActivity.mChatActivity.getCheatTypeString().equals(type.trim()) ? CHEAT
				: BaseActivity.mChatActivity.getAdvertisementTypeString()
						.equals(type.trim()) ? ADVERTISEMENT
						: BaseActivity.mChatActivity.getProfiteeringTypeString().equals(
								type.trim()) ? BRUSH
								: BaseActivity.mChatActivity.getMakeTroubleTypeString()
										.equals(type.trim()) ? TOUBLE
										: BaseActivity.mChatActivity
												.getInelegancyTypeString()
												.equals(type.trim()) ? DIRTY
												: OTHER;
	}

	public abstract int val();
}
