/*
 * Inform screen with two tabs: it builds a pager adapter titled from two string resources. It also
 * exposes getters that return the labels of five inform categories, read from the same resources
 * the type picker lists in its wheel.
 */
package com.lanveria.customer.service.inform;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.utils.PagerTypeConstant;

public class LanveriaKefuInformActivity extends BaseComponentActivity {

	@Override
	protected FragmentPagerAdapter getAdapter() {
		// The titles are passed in this order, so the first tab is titled tips1 and the second
		// tips2.
		String tips1 = getResources().getString(R.string.lanveria_kefu_inform_tips1);
		String tips2 = getResources().getString(R.string.lanveria_kefu_inform_tips2);
		return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(),
				new String[]{tips1,tips2}, PagerTypeConstant.INFORM_PAGER);
	}

	/**
	 * Each label getter reads its resource anew on every call, with no caching. The picker wheel
	 * lists the same resources, type1 to type5, in the order these getters follow.
	 */
	public String getCheatTypeString() {
		return getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type1);
	}

	public String getAdvertisementTypeString() {
		return getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type2);
	}

	public String getProfiteeringTypeString() {
		return getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type3);
	}

	public String getMakeTroubleTypeString() {
		return getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type4);
	}

	public String getInelegancyTypeString() {
		return getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type5);
	}
}
