/*
 * Drives an expandable list of feedback history, where each group row shows a message title, a
 * date and an unread badge, and its single child shows the details, the reply thread and the
 * rating controls. pList and cList are parallel lists read by group position. getChildView records
 * each position's rating layouts in sparse arrays, and the click listeners use those arrays to
 * switch views without a holder. A choice to add a comment is remembered per position so that
 * later rebinds keep it. An added comment goes through an editable dialog and then a network call,
 * and success makes the owning fragment reload its data.
 */
package com.lanveria.customer.service.adapter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.IMCommentRateActivity;
import com.lanveria.customer.service.bean.IMUserCommentAdditionDomain;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsViewPagerFragment;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 意见反馈的历史信息列表
 */
public class LanveriaKefuCommentExpandedAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "LanveriaKefuCommentExpandedAdapter";

    /**
     * Parallel lists: group i's header reads pList.get(i) and its only child reads cList.get(i),
     * so both must keep the same length and order. The add methods always append to both together.
     */
    private List<ExpandedParentEntity> pList;
    private List<ExpandedChildEntity> cList;
    private LayoutInflater inflater;
    private LanveriaKefuCommentsActivity context;
    private LanveriaKefuCommentsViewPagerFragment mViewPagerFragment;
    /**
     * Keyed by group position. A non-null entry, set by mUnFixLayoutOnclick, makes getChildView
     * keep showing the additional-comment layout instead of the description. clearData and
     * initExpandedAdapterContents leave these entries in place.
     */
    private SparseArray<Boolean> isClickedToAdditonComment = new SparseArray<>();//中间状态，点击差评，之后未提交状态。
    /**
     * Holds the layouts of the view most recently bound for each group position, overwritten on
     * every getChildView, so mUnFixLayoutOnclick can switch them using only the position stored in
     * the clicked view's tag.
     */
    private SparseArray<RelativeLayout> posToCommentLayout = new SparseArray<>();
    private SparseArray<RelativeLayout> posToDescribeLayout = new SparseArray<>();

    /**
     * Assigned only in the constructor. When true, the child shows the phone number under a
     * contact-information label; otherwise it shows the email.
     */
    private boolean isPhoneShow;

    /**
     * Static handle to the most recently constructed adapter, assigned in the constructor.
     */
    public static LanveriaKefuCommentExpandedAdapter mCommentExpandedAdapter;

    /**
     * Null lists are replaced with empty ArrayLists so getGroupCount returns 0 instead of failing.
     * context serves both as the Android Context and as the source of getMenuMessageManager.
     */
    public LanveriaKefuCommentExpandedAdapter(LanveriaKefuCommentsViewPagerFragment fragment, List<ExpandedParentEntity> list, List<ExpandedChildEntity> cList, LanveriaKefuCommentsActivity context, boolean isPhoneShow) {
        this.context = context;
        this.isPhoneShow = isPhoneShow;
        inflater = LayoutInflater.from(context);
        this.pList = list == null ? new ArrayList<ExpandedParentEntity>() : list;
        this.cList = cList == null ? new ArrayList<ExpandedChildEntity>() : cList;
        mCommentExpandedAdapter = this;
        mViewPagerFragment = fragment;
    }


    @Override
    public int getGroupCount() {
        return pList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child: the cList entry at the same index.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return pList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group has one child, the cList entry for that
        // group.
        return cList.get(groupPosition);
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
        // On a fresh view the badge is created and stored with the view. On a recycled view badge
        // is still null here and is read back from the view.
        BadgeView badge = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lanveria_kefu_listview_items, null);
            badge = new BadgeView(context);
            ViewHolder.save(convertView, badge);
        }
        if (badge == null) {
            badge  = ViewHolder.get(convertView);
        }

        TextView leaveMsgTitle = ViewHolder.get(convertView, R.id.tv_leave_msg_title);
        TextView leaveMsgTime = ViewHolder.get(convertView, R.id.tv_leave_msg_time);

        ImageView showItemArrow = ViewHolder.get(convertView, R.id.iv_show_arrow);
        ExpandedParentEntity pEntity = pList.get(groupPosition);
        leaveMsgTitle.setText(pEntity.getMsg());
        leaveMsgTime.setText(pEntity.getDate());
        // The arrow icon follows the expanded state on every bind, so recycled views never keep a
        // stale arrow.
        if(isExpanded){
            showItemArrow.setBackgroundResource(R.drawable.lanveria_kefu_up_icon);
        }else{
            showItemArrow.setBackgroundResource(R.drawable.lanveria_kefu_down_icon);
        }


        // 加入未读标示
        if (badge != null) {
            // Unread groups get a badge with count -1 attached to the title. Read groups hide any
            // badge left showing by an earlier item bound to this recycled view.
            if (pEntity.isUnreadable()) {
                badge.setTargetView(leaveMsgTitle);
                badge.setBadgeCount(-1).setShow(true);
            } else {
                if (badge.isShow()) {
                    badge.setShow(false);
                }
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The holder is created and its views looked up only on inflation. Recycled views reuse
        // the holder stored in their tag.
        LanveriaKefuExpandedViewHolder holder;
        if (convertView == null) {
            holder = new LanveriaKefuExpandedViewHolder();
            convertView = inflater.inflate(R.layout.lanveria_kefu_comment_expanded_view, null);
            holder.showNum = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_title_show);
            holder.showType = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_type_show);
            holder.showUnknownTitle = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_unknown_title_show);
            // The label is set only at inflation, which is enough because isPhoneShow cannot
            // change after construction.
            if (isPhoneShow) {
                holder.showUnknownTitle.setText(context.getString(R.string.lanveria_kefu_comment_contact_information) + ":");
            }
            holder.showUnknownContent = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_unknown_show);
            holder.showContent = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_context_show);
            holder.showCallBack = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_callback_show);

            holder.showFeedback = (LinearLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback);

            holder.showFeedbackDescribe = (RelativeLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_describe);
            holder.showAddtionalComment = (RelativeLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment);
            holder.showFixLayout = (LinearLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_fix_layout);
            holder.showUnFixLayout = (LinearLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_unfix_layout);
            holder.showAdditionClick = (TextView) convertView.findViewById(R.id.lanveria_kefu_comment_history_feedback_addtional_comment_click);

            holder.callbackLayout = (LinearLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_callback_layout);
            holder.callbackDynamicLayout = (LinearLayout) convertView.findViewById(R.id.lanveria_kefu_comment_history_dynamic_layout);

            convertView.setTag(holder);
        } else {
            holder = (LanveriaKefuExpandedViewHolder) convertView.getTag();
        }

        holder.showNum.setText(cList.get(groupPosition).getShowNum());
        holder.showType.setText(cList.get(groupPosition).getShowType());
        if (isPhoneShow) {
            holder.showUnknownContent.setText(cList.get(groupPosition).getShowPhoneNum());
        } else {
            holder.showUnknownContent.setText(cList.get(groupPosition).getShowEmail());
        }

        holder.showContent.setText(cList.get(groupPosition).getShowContent());

        // The unfix layout is tagged with the group position, which mUnFixLayoutOnclick parses
        // back. The fix and additional buttons are tagged with the last reply further down, and
        // only when replies exist.
        holder.showUnFixLayout.setTag(groupPosition);
        holder.showFixLayout.setOnClickListener(mFixLayoutOnclick);
        holder.showUnFixLayout.setOnClickListener(mUnFixLayoutOnclick);
        holder.showAdditionClick.setOnClickListener(mAddtionClick);
        List<IMUserCommentAdditionDomain> addtionDomain = cList.get(groupPosition).getAddtionalDomain();

        // replyCount stays 0 when there are no replies, which makes the feedback block hidden
        // below.
        int replyCount = 0;
        if (addtionDomain != null && addtionDomain.size() != 0) {
            Log.d(TAG, "The reply field has callback: " + cList.get(groupPosition).getShowCallBack());
            if (addtionDomain != null && addtionDomain.size() > 0) {
                // With replies, the static callback text is hidden and the thread is built
                // dynamically. The last reply is tagged on the fix and additional buttons because
                // both actions act on the latest round.
                holder.callbackLayout.setVisibility(View.GONE);
                holder.callbackDynamicLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "replies: " + addtionDomain.toString());
                replyCount = addtionDomain.size();
                holder.showFixLayout.setTag(addtionDomain.get(replyCount - 1));
                holder.showAdditionClick.setTag(addtionDomain.get(replyCount - 1));
                setDynamicCallbackLayout(holder.callbackDynamicLayout, replyCount, addtionDomain);
            }
        } else {
            // Without replies, the single callback string is shown with its text emotion codes
            // converted into image spans.
            Log.d(TAG, "The reply field callback is null: " + cList.get(groupPosition).getShowCallBack());
            holder.callbackLayout.setVisibility(View.VISIBLE);
            holder.callbackDynamicLayout.setVisibility(View.GONE);
            Spannable span = KFEmotionMaps.getSmiledText(context, KFEmotionMaps.CNtoFace(context, cList.get(groupPosition).getShowCallBack()));
            holder.showCallBack.setText(span, TextView.BufferType.SPANNABLE);
        }


        // Saves this position's layouts so a later unfix click can switch them directly.
        posToCommentLayout.put(groupPosition, holder.showAddtionalComment);
        posToDescribeLayout.put(groupPosition, holder.showFeedbackDescribe);

        // The last reply decides the feedback block. If it is a score message, the block is
        // hidden. If the manager reports it as replied and the user has not chosen to add a
        // comment, the description shows. Otherwise the additional-comment layout shows. For
        // example, with 3 replies, a replied non-score last reply and no entry at this position,
        // the description shows; after an unfix click it switches to the additional layout.
        if (addtionDomain != null && replyCount > 0) {
            IMUserCommentAdditionDomain lastDomain = addtionDomain.get(replyCount - 1);
            String lastReply = lastDomain.getReply();
            Log.d(TAG, "addtionDomain lastDomain:" + lastDomain);
            boolean isLastReplayScore = context.getMenuMessageManager().isMsgScore(lastDomain);
            if (isLastReplayScore) {
                holder.showFeedback.setVisibility(View.GONE);
            } else if (context.getMenuMessageManager().isReplied(IMMenuMessageStatusManager.MenuType.COMMENT, lastReply) && isClickedToAdditonComment.get(groupPosition) == null) {
                holder.showFeedback.setVisibility(View.VISIBLE);
                holder.showFeedbackDescribe.setVisibility(View.VISIBLE);
                holder.showAddtionalComment.setVisibility(View.GONE);
            } else {
                holder.showFeedback.setVisibility(View.VISIBLE);
                holder.showFeedbackDescribe.setVisibility(View.GONE);
                holder.showAddtionalComment.setVisibility(View.VISIBLE);
            }
        } else {
            holder.showFeedback.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Rebuilds the thread from scratch on each bind. A reply with from_client 0 is skipped when
     * the next reply also has from_client 0, so only the last of such a run is shown. For example,
     * from_client values [0,0,1,0] show indexes 1, 2 and 3. The last index is always shown.
     */
    private void setDynamicCallbackLayout(LinearLayout dynamicLayout, int replyCount, List<IMUserCommentAdditionDomain> addtionDomain) {
        dynamicLayout.removeAllViews();
        for (int i = 0; i < replyCount; i++) {
            IMUserCommentAdditionDomain domain = addtionDomain.get(i);
            if (i != replyCount - 1) {
                IMUserCommentAdditionDomain replayDomain = addtionDomain.get(i + 1);
                if ((domain.getFrom_client() == 0) && (replayDomain.getFrom_client() == 0)) {
                    continue;
                }
            }
            // Each shown reply becomes a row holding a title view and a content view, with padding
            // converted from dp through DensityUtil and a 15 dp gap below the row.
            LinearLayout ll = new LinearLayout(context);
            ll.setPadding(0, 0, 0, DensityUtil.dip2px(context, 15));
            LinearLayout.LayoutParams llParmas = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            dynamicLayout.addView(ll, llParmas);

            TextView tvTitle = new TextView(context);
            tvTitle.setTextColor(Color.parseColor("#9B9B9B"));
            tvTitle.setTextSize(15);
            tvTitle.setPadding(DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 15), 0, DensityUtil.dip2px(context, 5));
            // from_client 0 gets the callback title string; any other value gets the
            // content-callback string.
            if (domain.getFrom_client() == 0) {
                tvTitle.setText(R.string.lanveria_kefu_comment_history_callback_title);
            } else {
                tvTitle.setText(R.string.lanveria_kefu_commemnt_content_callback);
            }
            RelativeLayout.LayoutParams tvTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ll.addView(tvTitle, tvTitleParams);

            TextView tvContent = new TextView(context);
            tvContent.setTextColor(Color.parseColor("#000000"));
            tvContent.setTextSize(15);
            // Reply text gets the same emotion-span conversion as the single callback text.
            Spannable span = KFEmotionMaps.getSmiledText(context, KFEmotionMaps.CNtoFace(context, domain.getReply()));
            tvContent.setText(span, TextView.BufferType.SPANNABLE);
            tvContent.setPadding(0, DensityUtil.dip2px(context, 15), 0, DensityUtil.dip2px(context, 5));
            RelativeLayout.LayoutParams tvContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ll.addView(tvContent, tvContentParams);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    /**
     * 重置历史信息的数组
     *
     * @param pList
     * @param cList
     * @param isAppend
     */
    public void initExpandedAdapterContents(List<ExpandedParentEntity> pList, List<ExpandedChildEntity> cList, boolean isAppend) {
        if (this.pList != null) {
            if (isAppend) {
                this.pList.addAll(pList);
            } else {
                this.pList = pList;
            }
        }
        if (this.cList != null) {
            if (isAppend) {
                this.cList.addAll(cList);
            } else {
                this.cList = cList;
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Appends one parent/child pair and refreshes the list straight away.
     */
    public void notifyExpandedUpdate(ExpandedParentEntity pEntity, ExpandedChildEntity cEntity) {

        if (pList == null) {
            pList = new ArrayList<>();
        }
        if (cList == null) {
            cList = new ArrayList<>();
        }
        pList.add(pEntity);
        cList.add(cEntity);
        notifyDataSetChanged();
    }

    /**
     * 不自动刷新，为了和notify区分，
     *
     * @param pEntity
     * @param cEntity
     */
    public void addItem(ExpandedParentEntity pEntity, ExpandedChildEntity cEntity) {
        if (pList == null) {
            pList = new ArrayList<>();
        }
        if (cList == null) {
            cList = new ArrayList<>();
        }
        pList.add(pEntity);
        cList.add(cEntity);
    }

    /**
     * 清除数据
     */
    public void clearData() {
        if (pList != null) {
            pList.clear();
        }
        if (cList != null) {
            cList.clear();
        }
    }

    /**
     * Stored as the tag of each child view, with its fields filled once at inflation and reused on
     * every rebind.
     */
    public static class LanveriaKefuExpandedViewHolder {
        TextView showNum;
        TextView showType;
        TextView showUnknownTitle;
        TextView showUnknownContent;
        TextView showContent;
        TextView showCallBack;

        LinearLayout showFeedback;//评价模块布局
        RelativeLayout showFeedbackDescribe;//差评描述
        RelativeLayout showAddtionalComment;//点击追加评价
        LinearLayout showFixLayout;//修改评价布局
        LinearLayout showUnFixLayout;//不修改评价布局
        TextView showAdditionClick;//点击提交追加评价
        //多轮回复
        LinearLayout callbackLayout;
        LinearLayout callbackDynamicLayout;
    }

    /**
     * 点击修改评价。
     */
    private View.OnClickListener mFixLayoutOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the last reply set in getChildView. Both reply_id and advise_id must be
            // nonzero; otherwise the click only logs an error and the rate screen does not open.
            IMUserCommentAdditionDomain domain = (IMUserCommentAdditionDomain) v.getTag();
            Log.d(TAG, "comment fix click: " + domain.toString());
            Bundle bundle = new Bundle();
            if (domain.getReply_id() != 0 && domain.getAdvise_id() != 0) {
                bundle.putInt("reply_id", domain.getReply_id());
                bundle.putInt("advise_id", domain.getAdvise_id());
            } else {
                Log.e(TAG, "submit comment rate params is null.");
                return;
            }
            // Passes the two ids as extras to IMCommentRateActivity.
            Intent rateIntent = new Intent(context, IMCommentRateActivity.class);
            rateIntent.putExtras(bundle);
            context.startActivity(rateIntent);
        }
    };
    /**
     * 点击不修改评价，真，追加评价、
     */
    private View.OnClickListener mUnFixLayoutOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer group position, read back through toString. Recording true
            // here makes later getChildView calls keep the additional-comment layout for this
            // position.
            int pos = Integer.valueOf(v.getTag().toString());
            posToCommentLayout.get(pos).setVisibility(View.VISIBLE);
            posToDescribeLayout.get(pos).setVisibility(View.GONE);
            isClickedToAdditonComment.put(pos, true);
        }
    };
    /**
     * 点击追加评价子布局点击事件
     */
    private View.OnClickListener mAddtionClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Requires nonzero advise_id and reply_id, then opens an editable dialog. Its confirm
            // listener reads the entered text from the confirm view's tag and submits it.
            final IMUserCommentAdditionDomain domain = (IMUserCommentAdditionDomain) v.getTag();
            if(domain.getAdvise_id() == 0 || domain.getReply_id() == 0){
                Log.e(TAG, "submit addtional comment params is null.");
                return;
            }
            DialogUtils.showEditableDialog(context, context.getResources().getString(R.string.lanveria_kefu_comment_back_dialog_submit), context.getResources().getString(R.string.lanveria_kefu_comment_back_dialog_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strText = (String) v.getTag();
                    Log.d(TAG, "edit comment text: " + strText);
                    submitComment(domain, strText);
                }
            }, null);
        }
    };

    private void submitComment(IMUserCommentAdditionDomain domain, String strText) {
        // Captured as a string before the async call so the success branch can clear the clicked
        // count for this advise.
        final String adviseId = domain.getAdvise_id() + "";
        // An indeterminate, non-cancelable progress dialog blocks input until the callback
        // dismisses or cancels it on either outcome.
        final ProgressDialog myDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.lanveria_kefu_submiting), true, false);
        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Log.d(TAG, "submitAddtionComment onError:" + e);
                myDialog.dismiss();
            }

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "submitAddtionComment onResponse:" + response);
                myDialog.cancel();
                try {
                    JSONObject jobj = new JSONObject(response);
                    // The default is -1, so a response without a code counts as a failure. Only
                    // code 0 reloads the fragment and clears the menu click count.
                    int code = jobj.optInt("code", -1);
                    String desc = jobj.optString("desc");
                    Log.d(TAG, "submitAddtionComment onResponse desc:" + desc);

                    if (code == 0) {
                        Log.d(TAG, "submitAddtionComment success");
                        mViewPagerFragment.requireData(true);
                        context.getMenuMessageManager().deleteMenuHistoryItemClickedNum(IMMenuMessageStatusManager.MenuType.COMMENT, adviseId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                }

            }
        };
        // Sends the added comment through the chat context's upload helper. The callback above
        // handles success and error.
        BaseActivity.getChatContext().getFileUploadHelper().submitUserAddtionComment(domain, strText, callback);
    }

}
