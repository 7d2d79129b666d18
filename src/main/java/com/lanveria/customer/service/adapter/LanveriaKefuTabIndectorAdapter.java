/*
 * Supplies the tab pages of a ViewPager, one page per entry of TITLES, each built as a fragment
 * chosen by mFragmentType and given its tab position. getItem creates the fragment, and
 * instantiateItem lets FragmentPagerAdapter reuse an already added fragment, cast to the same
 * class. Unrecognized types fall back to the inform fragment in both methods, so the two switches
 * must stay in step.
 */
package com.lanveria.customer.service.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.lanveria.customer.service.comments.LanveriaKefuCommentsViewPagerFragment;
import com.lanveria.customer.service.complain.LanveriaKefuComplainViewPagerFragment;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.inform.LanveriaKefuInformViewPagerFragment;
import com.lanveria.customer.service.utils.PagerTypeConstant;

import java.util.List;

public class LanveriaKefuTabIndectorAdapter extends FragmentPagerAdapter {
	private List<ExpandedChildEntity> cList;
	private List<ExpandedParentEntity> pList;
	/**
	 * Default tab titles. getCount and getPageTitle both read this array, so its length sets the
	 * number of pages.
	 */
	public String[] TITLES = {"我要举报","举报历史"};
	public boolean isValue = false;
	private int mFragmentType = 0;

	public LanveriaKefuTabIndectorAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * The given titles replace the defaults and fix the page count; type selects which fragment
	 * class every page uses.
	 */
	public LanveriaKefuTabIndectorAdapter(FragmentManager fm,String[] TITLES ,int type) {
		super(fm);
		this.TITLES = TITLES;
		this.mFragmentType = type;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Only the comment page receives this adapter as well as the position and type.
		switch (mFragmentType) {
		case PagerTypeConstant.COMPLAIN_PAGER:
			fragment = LanveriaKefuComplainViewPagerFragment.newInstance(position,mFragmentType);
			break;
		case PagerTypeConstant.INFORM_PAGER:
			fragment = LanveriaKefuInformViewPagerFragment.newInstance(position,mFragmentType);
			break;
		case PagerTypeConstant.COMMENT_PAGER:
			fragment = LanveriaKefuCommentsViewPagerFragment.newInstance(position,mFragmentType,this);
			break;
		default:
			fragment = LanveriaKefuInformViewPagerFragment.newInstance(position,mFragmentType);
			break;
		}
		return fragment;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps the index inside the array: with two titles, position 3 maps to title
		// 1.
		return TITLES[position % TITLES.length];
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as changed makes notifyDataSetChanged remove and re-add all pages
		// instead of keeping the current ones.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment f = null;
		// Each cast must match the class getItem returns for the same type, or a
		// ClassCastException is thrown.
		switch (mFragmentType) {
		case PagerTypeConstant.COMPLAIN_PAGER:
			f = (LanveriaKefuComplainViewPagerFragment) super.instantiateItem(container, position);
			break;
		case PagerTypeConstant.INFORM_PAGER:
			f = (LanveriaKefuInformViewPagerFragment) super.instantiateItem(container, position);
			break;
		case PagerTypeConstant.COMMENT_PAGER:
			f = (LanveriaKefuCommentsViewPagerFragment) super.instantiateItem(container, position);
			break;	
		default:
			f = (LanveriaKefuInformViewPagerFragment) super.instantiateItem(container, position);
			break;
		}
		return f;
	}
}
