/*
 * Feeds an ExpandableListView of submitted reports: each group row shows a title, a date and an
 * unread badge from pList, and each group expands to exactly one child row showing the full report
 * from cList. The two lists are parallel: group i's detail record is cList.get(i), so every add,
 * append or replace must keep them the same length and order. Rows are inflated once and reused:
 * child rows keep their views in a holder stored as the view tag, and group rows keep a BadgeView
 * through ViewHolder. initExpandedAdapterContents and notifyExpandedUpdate redraw the list
 * themselves, while after addItem and clearData the caller must call notifyDataSetChanged.
 */
package com.lanveria.customer.service.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 可伸缩式的ListView适配器
 */
public class LanveriaKefuExpandedAdapter extends BaseExpandableListAdapter{

	
	/**
	 * Group rows, one per report; index i pairs with index i of cList.
	 */
	private List<ExpandedParentEntity> pList;
	/**
	 * Detail records, one per group, read by group position rather than child position.
	 */
	private List<ExpandedChildEntity> cList;
	private Context context;
	private LayoutInflater inflater;
	private int mFragmentType = 0;

	/**
	 * Null lists become empty ones, so the counts and lookups below never meet null. Non-null
	 * lists are kept by reference, so later changes the caller makes through its own reference
	 * show up here.
	 */
	public LanveriaKefuExpandedAdapter(Context context,List<ExpandedParentEntity> pList,List<ExpandedChildEntity> cEntity,int type){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.pList = pList == null ? new ArrayList<ExpandedParentEntity>() : pList;
		this.cList = cEntity == null ? new ArrayList<ExpandedChildEntity>() : cEntity;
		this.mFragmentType = type;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Looks up by groupPosition only: getChildrenCount is 1, so childPosition is always 0 and
		// each group's single child is cList.get(groupPosition).
		return cList.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Always 0 in practice, because each group has a single child.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LanveriaKefuExpandedViewHolder holder = null;
		//用户提交的问题
		if (convertView == null) {
			// This is the first use of this row, so the child layout is inflated and each view is
			// found once; later binds of a recycled row skip the lookups by reading the holder
			// back from the tag.
			holder = new LanveriaKefuExpandedViewHolder();
			//没有缓存机制
			convertView = inflater.inflate(R.layout.lanveria_kefu_expanded_child_items, null);
			//传输过来的问题编号
			holder.mReportNum = (TextView)convertView.findViewById(R.id.tv_kefu_report_Num);
			//问题类型
			holder.mReportType = (TextView)convertView.findViewById(R.id.tv_kefu_report_Type);
			//玩家id
			holder.mReporID = (TextView)convertView.findViewById(R.id.tv_kefu_report_ID);
			//问题内容
			holder.mReportContent = (TextView)convertView.findViewById(R.id.tv_kefu_report_content);
			//客服回复
			holder.mReportContentReply = (TextView)convertView.findViewById(R.id.tv_kefu_report_reply);
			//用户手机号布局
			holder.mReportPhoneLayout = (LinearLayout)convertView.findViewById(R.id.ll_kefu_report_phone_layout);
			//用户手机号
			holder.mReportPhone = (TextView)convertView.findViewById(R.id.tv_kefu_report_phone);
			//用户邮箱布局
			holder.mReportEmailLayout = (LinearLayout)convertView.findViewById(R.id.ll_kefu_report_email_layout);
			//用户邮箱
			holder.mReportEmail = (TextView)convertView.findViewById(R.id.tv_kefu_report_email);
			//分界线
			holder.mEmailView = convertView.findViewById(R.id.view_kefu_report_email_line);
			holder.mPhoneView = convertView.findViewById(R.id.view_kefu_report_phone_line);
			
			//保存所有组件
			convertView.setTag(holder);
		}else{
			//防止重复绘制组件，先从内容中读取
			holder = (LanveriaKefuExpandedViewHolder)convertView.getTag();
		}
		
		//编号
		holder.mReportNum.setText(cList.get(groupPosition).getShowNum());
		//问题类型
		holder.mReportType.setText(cList.get(groupPosition).getShowType());
		//玩家ID
		holder.mReporID.setText(cList.get(groupPosition).getShowId());
		//问题内容
		holder.mReportContent.setText(cList.get(groupPosition).getShowContent());
		//回复
		holder.mReportContentReply.setText(cList.get(groupPosition).getShowCallBack());
		//邮箱
		String email = cList.get(groupPosition).getShowEmail();
		//电话号码
		String phoneNum = cList.get(groupPosition).getShowPhoneNum();
		//邮箱是否为空
		if(TextUtils.isEmpty(email)){
			//为空隐藏邮箱地址显示
			holder.mEmailView.setVisibility(View.GONE);
			// The divider and the email row are hidden together. The other branch shows both
			// again, because a recycled row may carry the visibility and text of a previous
			// report.
			holder.mReportEmailLayout.setVisibility(View.GONE);
			
		}else{
			//否则显示并设置邮箱地址
			holder.mEmailView.setVisibility(View.VISIBLE);
			holder.mReportEmailLayout.setVisibility(View.VISIBLE);
			holder.mReportEmail.setText(email);
		}
		//手机号是否为空
		if(TextUtils.isEmpty(phoneNum)){
			//为空隐藏手机号地址显示
			holder.mPhoneView.setVisibility(View.GONE);
			// The phone row and its divider follow the same show/hide pairing as the email row,
			// for the same recycling reason.
			holder.mReportPhoneLayout.setVisibility(View.GONE);
		}else{
			//否则显示并设置手机号地址
			holder.mPhoneView.setVisibility(View.VISIBLE);
			holder.mReportPhoneLayout.setVisibility(View.VISIBLE);
			holder.mReportPhone.setText(phoneNum);
		}
		
		
		return convertView;
	}
	
	/**
	 * Holds the child row's views so getChildView looks them up only when a row is first inflated;
	 * mEmailView and mPhoneView are the divider lines shown or hidden with their rows.
	 */
	public static class LanveriaKefuExpandedViewHolder{
		TextView mReportNum;
		TextView mReportType;
		TextView mReporID;
		TextView mReportContent;
		TextView mReportContentReply;
		LinearLayout mReportPhoneLayout;
		TextView mReportPhone;
		LinearLayout mReportEmailLayout;
		TextView mReportEmail;
		View mEmailView;
		View mPhoneView;
	}

	/**
	 * Because this is fixed at 1, getChild and getChildView can index cList by group position
	 * alone.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		//每个条目有且只有一个展开的项目
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return pList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return pList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// On a recycled row this stays null here and is then fetched from what ViewHolder.save
		// attached when the row was first inflated.
		BadgeView badgeView = null;
				
		if (convertView == null) {
			//没有缓存机制
			convertView = inflater.inflate(R.layout.lanveria_kefu_listview_items, null);
			badgeView = new BadgeView(context);
			//保存所有组件
			ViewHolder.save(convertView,badgeView);
		}
		if (badgeView == null) {
			badgeView = ViewHolder.get(convertView);
		}
		TextView mLeaveMsgTitle = ViewHolder.get(convertView, R.id.tv_leave_msg_title);
		TextView mLeaveMsgTime = ViewHolder.get(convertView, R.id.tv_leave_msg_time);
		ImageView iv_show_arrow = ViewHolder.get(convertView, R.id.iv_show_arrow);
		// Title and date come from the group list. The arrow image is set on every bind so that a
		// recycled row shows the current expanded state.
		ExpandedParentEntity pEntity = pList.get(groupPosition);
		mLeaveMsgTitle.setText(pEntity.getMsg());
		mLeaveMsgTime.setText(pEntity.getDate());
		//是否为选中状态
		if(isExpanded){
			//展开箭头向上
			iv_show_arrow.setBackgroundResource(R.drawable.lanveria_kefu_up_icon);
		}else{
			//否则为展开就显示小箭头向下
			iv_show_arrow.setBackgroundResource(R.drawable.lanveria_kefu_down_icon);
		}
		// For an unread report the badge is attached to the title and shown. For a read one it is
		// hidden, which a recycled row needs when its previous report was unread.
		if (badgeView != null) {
			if (pEntity.isUnreadable()) {
				badgeView.setTargetView(mLeaveMsgTitle);
				badgeView.setBadgeCount(-1).setShow(true);
			}else {
				if (badgeView.isShow()) {
					badgeView.setShow(false);
				}
			}
		}
			
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * 初始化数据,主要用来处理更多数据
	 * @param pList
	 * @param cList
	 * @param isMore
	 */
	public void initExpandedAdapterContents(List<ExpandedParentEntity> pList,List<ExpandedChildEntity> cList,boolean isMore){
		// With isMore the new items are appended to the current lists; otherwise the adapter takes
		// the given lists by reference in place of its own. When appending, the arguments must not
		// be null, since addAll rejects null.
		if (this.pList != null) {
			//处理更多数据，则在原有的基础上添加获取到的数据
			if (isMore) {
				this.pList.addAll(pList);
			}else {
				this.pList = pList;
			}
		}else{
			new ArrayList<ExpandedParentEntity>();
		}
		
		// The child list follows the same append-or-replace rule so it stays aligned with the
		// group list.
		if (this.cList != null) {
			//处理更多数据，则在原有的基础上添加获取到的数据
			if (isMore) {
				this.cList.addAll(cList);
			}else {
				this.cList = cList;
			}
		}else{
			new ArrayList<ExpandedChildEntity>();
		}
		
		// Redraws the list only after both lists have been updated.
		this.notifyDataSetChanged();
	}
	
	/**
	 * 刷新数据
	 * @param pEntity
	 * @param cEntity
	 */
	public void notifyExpandedUpdate(ExpandedParentEntity pEntity,ExpandedChildEntity cEntity){
		// Appends one group and its detail record together, keeping the lists aligned, and redraws
		// at once.
		if (this.pList == null) {
			this.pList = new ArrayList<ExpandedParentEntity>();
		}
		
		if (this.cList == null) {
			this.cList = new ArrayList<ExpandedChildEntity>();
		}
		this.pList.add(pEntity);
		this.cList.add(cEntity);
		this.notifyDataSetChanged();
	}
	
	/**
	 * 添加数据条目
	 * @param pEntity
	 * @param cEntity
	 */
	public void addItem(ExpandedParentEntity pEntity,ExpandedChildEntity cEntity){
		// Does the same append as notifyExpandedUpdate but without a redraw, so several items can
		// be added before a single notifyDataSetChanged, which the caller must trigger.
		if (this.pList == null) {
			this.pList = new ArrayList<ExpandedParentEntity>();
		}
		
		if (this.cList == null) {
			this.cList = new ArrayList<ExpandedChildEntity>();
		}
		this.pList.add(pEntity);
		this.cList.add(cEntity);
	}
	
	/**
	 * 清除数据
	 */
	public void clearData(){
		// Empties both lists in place, which also empties any list the caller passed in, since the
		// adapter holds it by reference; the view is not refreshed until notifyDataSetChanged is
		// called.
		if (this.pList != null ) {
			this.pList.clear();
		}
		if (this.cList != null) {
			this.cList.clear();
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
}
