/*
 * Hosts a two-tab pager screen. A subclass supplies the FragmentPagerAdapter. onCreate colors the
 * title bar from the launching intent, labels both tabs from the adapter's page titles and wires
 * tab clicks to the pager. The activity is the pager's only page listener: it highlights the
 * matching tab, then passes every pager event on to the listeners its pages registered. It also
 * holds state the pages share: an unread badge on the second tab, a message-status manager and a
 * submit flag. Permission results are forwarded to the current page's fragment.
 */
package com.lanveria.customer.service.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.inform.LanveriaKefuInformViewPagerFragment;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager;
import com.lanveria.customer.service.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单页面（申诉、举报、留言）的基类：标题栏、两个标签和 ViewPager。
 * 不继承 BaseActivity，免得再建一条 MQTT 连接。
 */
public abstract class BaseComponentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private TextView[] mTabs;
	/**
	 * Badge attached to the second tab; its count changes only through updateMessageNumbers.
	 */
	private BadgeView mHistoryBadge;
	/**
	 * Shared flag the pages set and read through setNewSubmit and isNewSubmit; starts false.
	 */
	private boolean isNewSubmit = false;
	private IMMenuMessageStatusManager mMenuMessageManager;
	// support-v4 r7 的 ViewPager 只有一个监听位置，两页的监听都要收到，所以这里保存一个列表
	private List<ViewPager.OnPageChangeListener> mPageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>();

	/**
	 * Called once in onCreate, before the tabs are labeled. The adapter must have at least two
	 * pages, because getPageTitle(0) and getPageTitle(1) are both read.
	 */
	protected abstract FragmentPagerAdapter getAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, and initTitle needs the title bar
		// it contains.
		setContentView(R.layout.lanveria_kefu_activity_component);
		mMenuMessageManager = new IMMenuMessageStatusManager(getApplicationContext());
		initTitle();
		FragmentPagerAdapter adapter = getAdapter();
		mTabs = new TextView[] { (TextView) findViewById(R.id.lanveria_kefu_component_tab1),
				(TextView) findViewById(R.id.lanveria_kefu_component_tab2) };
		for (int i = 0; i < mTabs.length; i++) {
			// Copied into a final local so each click listener keeps its own tab index.
			final int position = i;
			mTabs[i].setText(adapter.getPageTitle(i));
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through the pager, whose onPageSelected callback then updates the tab
					// highlight, so clicks and swipes share one path.
					setCurrentItem(position);
				}
			});
		}
		mHistoryBadge = new BadgeView(this);
		mHistoryBadge.setTargetView(mTabs[1]);
		mViewPager = (ViewPager) findViewById(R.id.lanveria_kefu_component_pager);
		mViewPager.setAdapter(adapter);
		// The activity registers itself as the single pager listener; pages add theirs through
		// setOnPageChangeListener below instead of replacing this one.
		mViewPager.setOnPageChangeListener(this);
		// Page 0 is shown first, so its tab is highlighted directly here rather than waiting for a
		// page-change event.
		selectTab(0);
	}

	private void initTitle() {
		View title = findViewById(R.id.lanveria_kefu_top_title_backbar);
		TextView mBackName = (TextView) title.findViewById(R.id.lanveria_kefu_top_title_back_txt);
		TextView mTitle = (TextView) title.findViewById(R.id.lanveria_kefu_top_title_name);
		// 聊天页传的是按钮文字（CharSequence），jumpToOnlineMessage 传的是 String，两种都能读
		mTitle.setText(getIntent().getCharSequenceExtra("m_menu_title_name"));
		// Only the exact value "vip" picks the VIP colors and back icon; a missing or different
		// value gives the normal bar.
		boolean isVIP = "vip".equals(getIntent().getStringExtra("m_menu_activity_type"));
		title.setBackgroundColor(getResources().getColor(
				isVIP ? R.color.lanveria_kefu_top_bar_vip_bg : R.color.lanveria_kefu_top_bar_normal_bg));
		title.findViewById(R.id.lanveria_kefu_top_title_back_btn).setBackgroundResource(
				isVIP ? R.drawable.lanveria_kefu_title_vip_back : R.drawable.lanveria_kefu_title_normal_back);
		mBackName.setTextColor(isVIP ? 0xfff4c392 : 0xffffffff);
		mTitle.setTextColor(isVIP ? 0xfff4c392 : 0xffffffff);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabs.length; i++) {
			// Only the tab at position is selected and gets the highlight color; the other tab
			// gets the plain color.
			mTabs[i].setSelected(i == position);
			mTabs[i].setTextColor(i == position ? 0xff1e88e5 : 0xff666666);
		}
	}

	/**
	 * Adds to the list rather than replacing, so several pages can each listen; nothing here
	 * removes a listener once added.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mPageChangeListeners.add(listener);
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		// Iterates over a copy, so a listener that registers another during dispatch does not
		// disturb the loop.
		for (ViewPager.OnPageChangeListener listener : new ArrayList<ViewPager.OnPageChangeListener>(mPageChangeListeners)) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		for (ViewPager.OnPageChangeListener listener : new ArrayList<ViewPager.OnPageChangeListener>(mPageChangeListeners)) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		for (ViewPager.OnPageChangeListener listener : new ArrayList<ViewPager.OnPageChangeListener>(mPageChangeListeners)) {
			listener.onPageScrollStateChanged(state);
		}
	}

	public boolean isNewSubmit() {
		return isNewSubmit;
	}

	public void setNewSubmit(boolean isNewSubmit) {
		this.isNewSubmit = isNewSubmit;
	}

	public void setCurrentItem(int position) {
		mViewPager.setCurrentItem(position);
	}

	/**
	 * 历史标签上的未读数，0 隐藏
	 */
	public void updateMessageNumbers(int nums) {
		// A negative count is hidden as well, since only values above zero show the badge.
		mHistoryBadge.setBadgeCount(nums).setShow(nums > 0);
	}

	public IMMenuMessageStatusManager getMenuMessageManager() {
		return mMenuMessageManager;
	}

	/**
	 * Uses the given context only to look up the input method service; if that lookup returns
	 * null, nothing happens.
	 */
	public void showSysSoftKeybord(Context context, boolean isShowKeyboard) {
		InputMethodManager localInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (localInputMethodManager != null) {
			if (isShowKeyboard) {
				// true toggles the soft input. false hides it from the focused view's window, and
				// does nothing when no view has focus.
				localInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else if (getCurrentFocus() != null) {
				localInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
	}

	/**
	 * support-v4 r7 的 Fragment 不能收权限结果，转给当前页的 Fragment（FragmentPagerAdapter 的 tag）
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Rebuilds the tag FragmentPagerAdapter gives its pages: with pager id P showing page 1,
		// it looks up "android:switcher:P:1". Only a LanveriaKefuInformViewPagerFragment receives
		// the result; any other current page gets nothing.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + mViewPager.getId() + ":" + mViewPager.getCurrentItem());
		if (fragment instanceof LanveriaKefuInformViewPagerFragment) {
			((LanveriaKefuInformViewPagerFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Closes the screen; the View parameter lets it serve as a click handler.
	 */
	public void back(View v) {
		finish();
	}
}
