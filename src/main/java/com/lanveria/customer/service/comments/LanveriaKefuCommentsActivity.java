/*
 * Comment screen built on BaseComponentActivity. Its adapter is given two tab titles from string
 * resources plus the COMMENT_PAGER type, and the base labels its two tabs with those titles.
 */
package com.lanveria.customer.service.comments;

import android.support.v4.app.FragmentPagerAdapter;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.utils.PagerTypeConstant;

public class LanveriaKefuCommentsActivity extends BaseComponentActivity {

	@Override
	protected FragmentPagerAdapter getAdapter() {
		String tips1 = getResources().getString(R.string.lanveria_kefu_comment_tips1);
		String tips2 = getResources().getString(R.string.lanveria_kefu_comment_tips2);
		return new LanveriaKefuTabIndectorAdapter(getSupportFragmentManager(),
				new String[]{tips1,tips2}, PagerTypeConstant.COMMENT_PAGER);
	}
}
