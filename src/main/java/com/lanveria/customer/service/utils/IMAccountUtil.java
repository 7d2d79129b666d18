/*
 * Answers account-type questions; isDeZhouAccount reads the current user config's game id, and the
 * landlords check always returns false.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;

import com.lanveria.customer.service.main.LanveriaConversation;

public class IMAccountUtil {
	public static boolean isDeZhouAccount(Context context) {
		LanveriaConversation BC = LanveriaConversation.getInstance(context);
		// Integer.parseInt throws NumberFormatException if the game id is not an integer string.
		int mGameId = Integer.parseInt(BC.getCurrentUserConfig().getGameId());
		return (mGameId == 1 || mGameId == 2);
	}


	public static boolean isLanveriaLandlordsAccount(Context context) {
		return false;
	}

}
