/*
 * Pages a fixed list of GridViews, one per page. Each page's key object is the GridView itself,
 * which is added to and removed from the pager container as the pager asks.
 */
package com.lanveria.customer.service.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * 表情面板的分页,每页一个 KFEmotionMaps 的 GridView。
 * 这些 GridView 属于单例,可能还挂在上一个界面上,加入前先从旧的父 View 取下。
 */
public class EmotionViewPagerAdapter extends PagerAdapter {

	private ArrayList<GridView> grids;

	public EmotionViewPagerAdapter(ArrayList<GridView> grids) {
		this.grids = grids;
	}

	@Override
	public int getCount() {
		return grids.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches instantiateItem, which returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = grids.get(position);
		// A View can have only one parent, and adding one that is still attached throws.
		if (grid.getParent() != null) {
			((ViewGroup) grid.getParent()).removeView(grid);
		}
		container.addView(grid);
		return grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
