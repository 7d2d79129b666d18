/*
 * Complaint screen built on BaseComponentActivity. Its adapter gets two tab titles from string
 * resources and the COMPLAIN_PAGER type. The activity also holds one IMComplainItem that one page
 * sets and another reads.
 */
package com.lanveria.customer.service.complain;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.bean.IMComplainItem;
import com.lanveria.customer.service.utils.PagerTypeConstant;

public class LanveriaKefuComlainActivity extends BaseComponentActivity {

	/**
	 * 历史里点“重新申诉”的那条，申诉页选中时取走
	 */
	private IMComplainItem mErrorComplain;

	@Override
	protected FragmentPagerAdapter getAdapter() {
		String tips1 = getResources().getString(R.string.lanveria_kefu_complain_tips1);
		String tips2 = getResources().getString(R.string.lanveria_kefu_complain_tips2);
		return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(),
				new String[]{tips1,tips2}, PagerTypeConstant.COMPLAIN_PAGER);
	}

	/**
	 * Returns the stored item as is. Nothing here clears it, so it stays until setErrorComplain
	 * replaces it, for example with null.
	 */
	public IMComplainItem getErrorComplain() {
		return mErrorComplain;
	}

	public void setErrorComplain(IMComplainItem errorComplain) {
		this.mErrorComplain = errorComplain;
	}
}
