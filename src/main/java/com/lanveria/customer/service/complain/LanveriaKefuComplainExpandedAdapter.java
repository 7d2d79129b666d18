/*
 * Backs an expandable list of complaint records in which each record is one group with exactly one
 * child, and both are bound to the same IMComplainItem. The group row shows the date, an arrow
 * that follows the expansion state, and a BadgeView on the title while the record is unread. The
 * child row shows the id, the reply and, when error info is present, an underlined re-complain
 * link. Taps on that link go to the listener from setClickListener, which is read while a row is
 * bound, so it must be set before rows are drawn. addItem and addItems change historyData and then
 * call notifyDataSetChanged.
 */
package com.lanveria.customer.service.complain;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.bean.IMComplainItem;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LanveriaKefuComplainExpandedAdapter extends BaseExpandableListAdapter {
	private Context				context;

	private int					groudLayout;
	private int					childLayout;
	private List<IMComplainItem>		historyData;

	private LayoutInflater		inflater;
	private View.OnClickListener		listener;

	public LanveriaKefuComplainExpandedAdapter(Context context, int groupLayoutId, int childLayoutId,
	                                        List<IMComplainItem> data) {
		this.context = context;
		this.groudLayout = groupLayoutId;
		this.childLayout = childLayoutId;
		// A null list becomes an empty one so getGroupCount returns 0; a non-null list is kept by
		// reference, not copied.
		historyData = data == null ? new ArrayList<IMComplainItem>() : data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return historyData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each record has a single detail row, and getChild hands back the same record as
		// getGroup.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return historyData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return historyData.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		BadgeView view = null;
		if (convertView == null) {
			// A new row gets its own BadgeView, stored with ViewHolder.save so the reuse path
			// below fetches it with ViewHolder.get instead of creating another.
			convertView = inflater.inflate(groudLayout, null);
			view = new BadgeView(context);

			ViewHolder.<BadgeView> save(convertView, view);
		}

		if (view == null) {
			view = ViewHolder.<BadgeView> get(convertView);
		}
		IMComplainItem item = (IMComplainItem) getGroup(groupPosition);
		
		TextView txtTitle = ViewHolder.<TextView> get(convertView,
				R.id.tv_leave_msg_title);

		TextView txtDate = ViewHolder
				.<TextView> get(convertView, R.id.tv_leave_msg_time);
		ImageView ivArrow = ViewHolder.<ImageView> get(convertView, R.id.iv_show_arrow);
		txtDate.setText(item.getDate());
		
		if (isExpanded) {
			ivArrow.setBackgroundResource(R.drawable.lanveria_kefu_up_icon);
		} else {
			ivArrow.setBackgroundResource(R.drawable.lanveria_kefu_down_icon);
		}
		// Only unread records attach the badge to the title and show it with count -1; read
		// records hide it, so a recycled row does not keep an old badge.
		if(null != view){
			if (item.isUnReadable()) {
				if (null != txtTitle){
					view.setTargetView(txtTitle);
					view.setBadgeCount(-1).setShow(true);
				}
			} else {
				if(view.isShow()){
					view.setShow(false);
				}
			}
		}
		
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		LanveriaKefuComplainViewHolder view = null;
		if (convertView == null) {
			convertView = inflater.inflate(childLayout, null);
			view = new LanveriaKefuComplainViewHolder();
			view.number = (TextView) convertView.findViewById(R.id.tv_number);
			view.re_complain = (TextView) convertView.findViewById(R.id.tv_re_complain);
			view.reply = (TextView) convertView.findViewById(R.id.tv_reply);
			convertView.setTag(view);

		} else {
			view = (LanveriaKefuComplainViewHolder) convertView.getTag();
		}

		IMComplainItem item = (IMComplainItem) getChild(groupPosition, childPosition);
		// Concatenating with an empty string turns the id into text for setText.
		view.number.setText(item.getId() + "");
		view.reply.setText(item.getReply());
		
		if(!TextUtils.isEmpty(item.getErr_info())){
			view.re_complain.setVisibility(View.VISIBLE);
			view.re_complain.setText(Html.fromHtml(context.getString(R.string.lanveria_kefu_inform_additon)));
			// setFlags replaces every paint flag with underline alone, so anti-aliasing has to be
			// turned back on in the next line.
			view.re_complain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
			view.re_complain.getPaint().setAntiAlias(true);
			try {
				// Text colors come from a color state list XML; if it cannot be loaded the error
				// is only printed and the link keeps its current color.
				XmlPullParser text_color_parser = context.getResources().getXml(
						R.drawable.lanveria_kefu_menu_msg_text_color);
				view.re_complain.setTextColor(ColorStateList.createFromXml(context.getResources(), text_color_parser));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The record is carried in the tag so the one shared listener can tell which complaint
			// was tapped.
			view.re_complain.setTag(item);
			view.re_complain.setOnClickListener(listener);
		}else{
			// GONE rather than INVISIBLE, so rows without error info leave no space for the link.
			view.re_complain.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void addItem(IMComplainItem item) {
		if (null == historyData) {
			historyData = new ArrayList<IMComplainItem>();
		}
		historyData.add(item);
		notifyDataSetChanged();
	}

	/**
	 * With isAppend false the given list replaces historyData by reference; with true its items
	 * are added at the end.
	 */
	public void addItems(List<IMComplainItem> items, boolean isAppend) {
		if (null == historyData) {
			historyData = new ArrayList<IMComplainItem>();
		}

		if (isAppend) {
			historyData.addAll(items);
		} else {
			historyData = items;
		}
        notifyDataSetChanged();
	}

	/**
	 * Empties the list in place, which also empties the caller's list when that same object was
	 * passed in.
	 */
	public void clearData() {
		if (null != historyData) {
			historyData.clear();
		}
	}

	public void setClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Caches the child row's views in the row tag; this adapter fills only number, reply and
	 * re_complain.
	 */
	public class LanveriaKefuComplainViewHolder {
		TextView	number;	// 序号
		TextView	date;	// 日期
		TextView	reply;	// 反馈结果
		TextView	re_complain;	// 重新申诉
		TextView	title;
		ImageView	arrow;
	}
}
