/*
 * A ViewPager page fragment that shows one of two screens, chosen by the position in its
 * arguments. Page 0 is a three-step complaint form whose input checks and step changes run through
 * the fragment's own listener callbacks and end in submit(). Page 1 is an expandable history list
 * filled by requireData() and checkComplainHistory(). The two pages pass data through the hosting
 * LanveriaKefuComlainActivity: its error complaint links a history entry back to the form, and its
 * new-submit flag links the form back to the history. Either path is triggered by switching pages.
 */
package com.lanveria.customer.service.complain;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.bean.IMComplainItem;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanveriaKefuComplainViewPagerFragment extends Fragment implements
		View.OnClickListener, View.OnTouchListener,
		LanveriaValiditedItemLayout.OnInputListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "MenuFragment";
	/**
	 * Static, so each newInstance call overwrites it for every instance; it is not stored in the
	 * arguments bundle.
	 */
	private static int mFragmentType;
	private static final String VIEWPAGER_ARGS_POSITION = "position";
	private Button mBtnNext;
	private View mComplainStep2;
	private View mComplainStep3;
	private TextView mTvAgreement;
	private RadioButton mRbAgree;
	private RadioButton mRbDisAgree;
	/**
	 * Complaint being assembled from the form fields. verifyInput() creates it when null and
	 * copies each valid field into it.
	 */
	private IMComplainItem mNewComplain;
	/**
	 * Rejected complaint being corrected, or null for a new complaint. When set, fields it flags
	 * must differ from their old values, and submit() sends the resubmission flag.
	 */
	private IMComplainItem mErrorComplain;
	/**
	 * 0 selects the complaint form and 1 selects the history list, read from the arguments in
	 * onCreate.
	 */
	private int pagePosition = 0;
	private View mComplainStep1;
	private View complainView;
	private View complainHistoryView;
	/**
	 * Current form step, 1 to 3. onClick, verifyInput and verifyError all branch on it, and
	 * toStep1/2/3 set it.
	 */
	private int mIndex = 1;
	private LanveriaValiditedItemLayout mBvItemLostMID;
	private LanveriaValiditedItemLayout mBvItemLostChip;
	private LanveriaValiditedItemLayout mBvItemLostTime;

	private LanveriaValiditedItemLayout mBvItemIP;
	private LanveriaValiditedItemLayout mBvItemLastChip;
	private LanveriaValiditedItemLayout mBvItemFirstLoginTime;
	private LanveriaValiditedItemLayout mBvItemLastLoginTime;
	private LanveriaValiditedItemLayout mBvItemBank;

	private LanveriaKefuComplainExpandedAdapter mExpandedAdapter;
	private ExpandableListView mExListComplainHistory;
	/**
	 * Used both to format picker results and to parse them in isValid, so a picked date always
	 * passes the format check.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    

  
   
    /**
     * getArguments() must be non-null here, so instances are expected to come from newInstance.
     * The upload helper is created before any view is built, because both page setups use it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileUploadHelper = new IMFileUploadHelper(getActivity());
        pagePosition = getArguments().getInt(VIEWPAGER_ARGS_POSITION);
    }
    
  
    /**
     * Does the network work for this fragment: history loading, fetching reply hints and
     * submitting complaints.
     */
    private IMFileUploadHelper mFileUploadHelper;


    public static LanveriaKefuComplainViewPagerFragment newInstance(int position,int fragmentType) {
        LanveriaKefuComplainViewPagerFragment fragment = new LanveriaKefuComplainViewPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(VIEWPAGER_ARGS_POSITION, position);
        mFragmentType=fragmentType;
        fragment.setArguments(bundle);
        return fragment;
    }


    
    /**
     * Builds only the screen for pagePosition. Any other position returns whatever complainView
     * this instance already holds.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		switch (pagePosition) {
			case 0:
				complainView = inflater.inflate(R.layout.lanveria_kefu_complain,null);
				initComplainView(complainView);
				initComplainData();
				view = complainView;
				break;
			case 1:
				complainHistoryView = inflater.inflate(R.layout.lanveria_kefu_complain_history,null);
				initCompainHistoryView(complainHistoryView);
				view = complainHistoryView;
				break;
			default:
				view = complainView;
				break;
		}
        return view;
    }

    /**
     * Sets up the history page. The adapter starts with no data and the first load runs
     * immediately with isNotify false, so the unread badge is set from the result.
     */
    private void initCompainHistoryView(View complainHistoryView) {
		mExListComplainHistory = (ExpandableListView) complainHistoryView.findViewById(R.id.exList_complain_history);
		mExListComplainHistory.setEmptyView(complainHistoryView.findViewById(R.id.layout_show_upfloor));
		mExListComplainHistory.setGroupIndicator(null);
		mExpandedAdapter = new LanveriaKefuComplainExpandedAdapter(getActivity(),R.layout.lanveria_kefu_listview_items,R.layout.lanveria_kefu_complain_history_child_item,null);
		mExListComplainHistory.setAdapter(mExpandedAdapter);
		mExpandedAdapter.setClickListener(this);
		((LanveriaKefuComlainActivity)getActivity()).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pos) {
				// Only the history page index reacts. After a successful submit, the activity's
				// new-submit flag triggers a refresh with isNotify true and is then cleared. The
				// badge is set to 0 because the user is now looking at the list.
				if(pos==1){
					if(((LanveriaKefuComlainActivity) getActivity()).isNewSubmit()){
						requireData(true);
						((LanveriaKefuComlainActivity) getActivity()).setNewSubmit(false);
					}
					((LanveriaKefuComlainActivity)getActivity()).updateMessageNumbers(0);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		requireData(false);
		mExListComplainHistory.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Opening an unread entry marks it read and stores its id and reply with the
				// message manager. isMsgValidate in checkComplainHistory can then report it as
				// read on later loads.
				final IMComplainItem item = (IMComplainItem) mExpandedAdapter.getGroup(groupPosition);
				if(item.isUnReadable()){
					item.setUnReadable(false);
					((LanveriaKefuComlainActivity) getActivity()).getMenuMessageManager().savaMenuHistoryItemClickedNum(IMMenuMessageStatusManager.MenuType.COMPLAIN,""+item.getId(),item.getReply(),0);
					mExpandedAdapter.notifyDataSetChanged();
				}
				// Returning false lets ExpandableListView still expand or collapse the group as
				// usual.
				return false;
			}
		});
	}


	/**
	 * Loads the history. If the reply hints have not been loaded, it fetches them first and then
	 * parses the history. isNotify is passed through to checkComplainHistory.
	 */
	private void requireData(final boolean isNotify) {
		mFileUploadHelper.obtainUserAppealHistroy(0, 50, new StringCallback() {
			@Override
			public void onResponse(final String result) {
				Log.d(TAG,"obtainUserAppealHistroy success isNotify="+isNotify+";data="+result);


				// The response can arrive after the fragment has left its activity. Every later
				// step casts getActivity(), so it stops here.
				if(getActivity()==null){
					Log.d(TAG,"------------requireData activity is null");
					return;
				}

				if(serviceReplyHintsLoaded){
					checkComplainHistory(result,isNotify);
				}else{
					mFileUploadHelper.getServiceComplainReply(new StringCallback() {
						@Override
						public void onError(Call call, Exception e) {
							// If the hints fail to load, the history is still shown.
							// serviceReplyHints may be null, and checkComplainHistory then falls
							// back to the default text.
							checkComplainHistory(result,isNotify);
						}
						@Override
						public void onResponse(String s) {
							Log.d(TAG,"service reply : s: "+s);
							// Cached for the fragment's lifetime. serviceReplyHintsLoaded is
							// cleared again only when a status has no hint.
							serviceReplyHints = LanveriaServiceComplainReplyCheckAnalyze.getServiceComplainReply(s);
							serviceReplyHintsLoaded =true;
							checkComplainHistory(result, isNotify);
						}

					});

				}
			}

			@Override
			public void onError(Call call, Exception e) {
				Log.e(TAG, "obtainUserAdviceHistroy failed.");
				e.printStackTrace();
			}
		});
	}

	/**
	 * Reply hints keyed as "status" plus the status code, for example "status5".
	 */
	private Map<String,String> serviceReplyHints =null;
	private boolean serviceReplyHintsLoaded =false;

	/**
	 * Parses the history JSON. It shows nothing unless the body is non-empty, the code is 0 and
	 * data is an array. The list is replaced, not appended to.
	 */
	private void checkComplainHistory(String result,boolean isNotify){
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject resobj = new JSONObject(result);
				int respCode = resobj.optInt("code", -1);
				if (respCode == 0) {
					JSONArray data = resobj.optJSONArray("data");
					if (null != data && getActivity()!=null) {
						// Cleared before the length check, so an empty data array leaves the list
						// empty and shows the empty view.
						mExpandedAdapter.clearData();
						Log.d(TAG, "getComplainHistoryCount data.length()：" + data.length());
						int len = data.length();
						if (len > 0) {
							List<IMComplainItem> msges = new LinkedList<IMComplainItem>();
							List<Pair<Integer,String>> repliedMsgs = new ArrayList<Pair<Integer,String>>();
							for (int i = 0; i < len; i++) {
								JSONObject jobj = null;
								// Each entry has its own try, so one malformed element is skipped
								// and does not drop the whole list.
								try {
									jobj = data.optJSONObject(i);
									String gid = jobj.optString("gid");
									String site_id = jobj.optString("client_id");
									String station_id = jobj.optString("gid");
									int id = jobj.optInt("id");
									int device_type = jobj.optInt("device_type");
									long clock = jobj.optLong("clock");//申诉时间,时间戳格式，不是时间格式
									String reply = jobj.optString("reply");
									//申请资料
									long lost_mid = jobj.optLong("lost_mid");//被盗的游戏ID
									String lost_time = jobj.optString("lost_time");//被盗的日期
									long lost_chip = jobj.optLong("lost_chip");//被盗的金额

									String ip = jobj.optString("ip");//ip
									long last_chip = jobj.optLong("last_chip");//被盗后的金额
									String first_login_time = jobj.optString("first_login_time");//被盗后的首次登录时间
									String last_login_time = jobj.optString("last_login_time");//被盗后的最后登录时间
									long bank = jobj.optLong("bank");//银行金额

									String err_info = jobj.optString("err_info");//错误信息
									String status = jobj.optString("status","0");// 申诉状态

									// Status 6 keeps the server's own reply text. Every other
									// status may have its reply replaced by a hint or the default
									// string.
									if(!status.equals("6")){
										if(status.equals("5")){
											// Status 5 fills placeholders from the entry. With
											// lost_chip 500 and lost_mid 123, "#0 ... #1" becomes
											// "500 ... 123". A null or empty hint leaves reply
											// empty.
											reply = serviceReplyHints == null ? null : serviceReplyHints.get("status"+status);
											if(!(TextUtils.isEmpty(reply))){
												reply = reply.replace("#0",""+lost_chip);
												reply = reply.replace("#1",""+lost_mid);
											}

										}else{
											// A status 0 entry with no server reply gets the
											// default text.
											if(TextUtils.isEmpty(reply) && status.equals("0")){
												reply = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
											}else{
												// Other statuses, and status 0 with a reply, show
												// the hint for that status. A missing hint falls
												// back to the default text and clears
												// serviceReplyHintsLoaded, so the next load fetches the
												// hints again.
												reply = serviceReplyHints == null ? null : serviceReplyHints.get("status" + status);
												if (TextUtils.isEmpty(reply)) {
													reply = getString(R.string.lanveria_kefy_mqtt_menu_replay_default);
													serviceReplyHintsLoaded = false;
												}
											}
										}
									}
									// The (id, reply) pairs feed getMenuUnreadableNums. An entry
									// counts by its displayed reply, so a new hint text can make
									// it unread again.
									repliedMsgs.add(new Pair<Integer, String>(id, reply));
									boolean unread = ((LanveriaKefuComlainActivity) getActivity()).getMenuMessageManager().isMsgValidate(IMMenuMessageStatusManager.MenuType.COMPLAIN, String.valueOf(id), reply, 0);

									IMComplainItem item = new IMComplainItem();
									item.setGid(gid);
									item.setSite_id(site_id);
									item.setId(id);
									item.setStation_id(station_id);
									item.setClock(clock);
									item.setDevice_type(device_type);
									item.setLost_mid(lost_mid);
									item.setLost_time(lost_time);
									item.setLost_chip(lost_chip);
									item.setIp(ip);
									item.setFirst_login_time(first_login_time);
									item.setLast_login_time(last_login_time);
									item.setLast_chip(last_chip);
									item.setBank(bank);
									item.setReply(reply);
									item.setUnReadable(unread);
									item.setErr_info(err_info);
									item.setStatus(status);


									msges.add(item);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// 根据id的大小对itemList进行排列，保证新的数据在上面，旧的数据在下面
							int unreadableNums = ((LanveriaKefuComlainActivity) getActivity()).getMenuMessageManager().getMenuUnreadableNums(IMMenuMessageStatusManager.MenuType.COMPLAIN, repliedMsgs);
							// Sorts by id, highest first. For example, ids 3, 7, 5 become 7, 5, 3.
							Collections.sort(msges, new Comparator<IMComplainItem>() {
								@Override
								public int compare(IMComplainItem first, IMComplainItem second) {
									Integer firstId = first.getId();
									Integer secondId = second.getId();
									return secondId.compareTo(firstId);
								}
							});

							if(msges.size() == 0){
								Log.d(TAG,"--------obtainComplain history size is zero");
							} else {
								Log.d(TAG, "obtainUserAppealHistroy  data.length()：" + data.length() + ";unreadadbleNums=" + unreadableNums);

								// On a refresh after a new submit the user is already on the
								// history page, whose listener set the badge to 0, so the count is
								// not written over it.
								if (!isNotify) {
									((LanveriaKefuComlainActivity) getActivity()).updateMessageNumbers(unreadableNums);
								}
								mExpandedAdapter.addItems(msges, false);
							}
						}

					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


    /**
     * Next starts disabled and is enabled only by afterTextChanged or onCheckedChanged. Agree is
     * preselected, so step 3 opens ready to commit.
     */
    private void initComplainData() {
    	mBtnNext.setEnabled(false);
    	mBtnNext.setOnClickListener(this);

    	mBvItemLostMID.setInputListener(this);
    	mBvItemLostChip.setInputListener(this);
    	mBvItemLostTime.setInputListener(this);
    	mBvItemLostTime.setInputListener(this);
    	// The date fields also get a touch listener so that a tap opens a date-time picker in
    	// onTouch.
    	mBvItemLostTime.getEidtText().setOnTouchListener(this);
		mBvItemFirstLoginTime.getEidtText().setOnTouchListener(this);
		mBvItemLastLoginTime.getEidtText().setOnTouchListener(this);

    	mBvItemIP.setInputListener(this);
    	mBvItemLastChip.setInputListener(this);
		mBvItemFirstLoginTime.setInputListener(this);
		mBvItemLastLoginTime.setInputListener(this);
		mBvItemBank.setInputListener(this);
    	
    	mRbAgree.setChecked(true);
    	mRbAgree.setOnCheckedChangeListener(this);
	}

	/**
	 * Looks up each field inside its own step container, so the step visibility toggles show or
	 * hide whole groups of fields.
	 */
	private void initComplainView(View v) {
        mComplainStep1 = v.findViewById(R.id.complain_step1);
        mComplainStep2 = v.findViewById(R.id.complain_step2);
        mComplainStep3 = v.findViewById(R.id.complain_step3);
        mBtnNext = (Button)v.findViewById(R.id.btn_next);
        
        mBvItemLostMID =  (LanveriaValiditedItemLayout)mComplainStep1.findViewById(R.id.bvitem_stolen_id);
        mBvItemLostTime = (LanveriaValiditedItemLayout)mComplainStep1.findViewById(R.id.bvitem_stolen_date);
        mBvItemLostChip = (LanveriaValiditedItemLayout)mComplainStep1.findViewById(R.id.bvitem_stolen_amount);
        
        mBvItemIP = (LanveriaValiditedItemLayout)mComplainStep2.findViewById(R.id.bvitem_common_ip);
        mBvItemLastChip = (LanveriaValiditedItemLayout)mComplainStep2.findViewById(R.id.bvitem_last_amount);
        mBvItemFirstLoginTime = (LanveriaValiditedItemLayout)mComplainStep2.findViewById(R.id.bvitem_first_login_date);
		mBvItemLastLoginTime = (LanveriaValiditedItemLayout)mComplainStep2.findViewById(R.id.bvitem_last_login_date);
		mBvItemBank = (LanveriaValiditedItemLayout)mComplainStep2.findViewById(R.id.bvitem_safe_box_amount);

        mTvAgreement = (TextView)mComplainStep3.findViewById(R.id.tv_complain_agreements);
        mRbAgree = (RadioButton)mComplainStep3.findViewById(R.id.rb_agree);
        mRbDisAgree = (RadioButton)mComplainStep3.findViewById(R.id.rb_disagree);

		mBtnNext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

		((LanveriaKefuComlainActivity)getActivity()).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				// Runs when the form page is selected after onClick stored a history entry on the
				// activity. The entry is cleared there so that it is applied only once.
				if (i == 0) {
					if(((LanveriaKefuComlainActivity) getActivity()).getErrorComplain() != null){
						mErrorComplain = ((LanveriaKefuComlainActivity)getActivity()).getErrorComplain();
						if (mErrorComplain != null) {
							try {
								// A clone is edited so that mErrorComplain keeps the rejected
								// values that checkStep1 and checkStep2 compare against.
								mNewComplain = mErrorComplain.clone();
								showError();
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}
						((LanveriaKefuComlainActivity) getActivity()).setErrorComplain(null);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
    }


	@Override
	public void onClick(View v) {
		// Next advances through the steps in order: 1 to 2, 2 to 3, and 3 submits. The re-complain
		// view comes from the history adapter, whose click listener is this fragment.
		int viewid = v.getId();
		if(viewid == R.id.btn_next){
			switch (mIndex) {
				case 1:
					// When correcting, step 2 fields are colored before they are shown, so
					// unchanged rejected values already appear red.
					if (mErrorComplain != null) {
						checkStep2();
					}
					toStep2();
					break;
				case 2:
					toStep3();
					break;
				case 3:
					submit();
					break;
				default :
					break;
			}
		}else if(viewid == R.id.tv_re_complain){//重新申诉
			// The tag holds the history entry. Switching to page 0 fires the form page's listener,
			// which fills the form from it.
			final IMComplainItem errorComplain = (IMComplainItem) v.getTag();
			((LanveriaKefuComlainActivity) getActivity()).setErrorComplain(errorComplain);
			((LanveriaKefuComlainActivity) getActivity()).setCurrentItem(0);
		}
	}
	public void toStep1() {
		mComplainStep1.setVisibility(View.VISIBLE);
		mComplainStep2.setVisibility(View.GONE);
		mComplainStep3.setVisibility(View.GONE);
		mIndex = 1;

	}

	public void toStep2() {
		mComplainStep1.setVisibility(View.GONE);
		mComplainStep2.setVisibility(View.VISIBLE);
		mComplainStep3.setVisibility(View.GONE);
		mIndex = 2;
		// Step 2 starts with Next disabled, and afterTextChanged enables it once the step 2 input
		// is valid.
		mBtnNext.setEnabled(false);
		mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
	}
	
	public void toStep3() {
		// The agreement text is built here because it embeds the stolen ID entered in step 1.
		setAgreement();
    	mComplainStep1.setVisibility(View.GONE);
    	mComplainStep2.setVisibility(View.GONE);
    	mComplainStep3.setVisibility(View.VISIBLE);
    	mIndex = 3;
    	// Only step 3 relabels the button to commit; clearState sets it back to next.
    	mBtnNext.setText(getString(R.string.lanveria_kefu_commit));
	}
	
	/**
	 * Field label colors: red marks a flagged value that is still unchanged, black marks one that
	 * has been corrected.
	 */
	private int mColorError = Color.parseColor("#ff0000");
	private int mColorNormal = Color.parseColor("#000000");
	
	/**
	 * Resets the form after a successful submit. Clearing mErrorComplain makes the next submit a
	 * new complaint, and setting mNewComplain to null lets verifyInput create a fresh one.
	 */
	private void clearState() {
		mNewComplain = new IMComplainItem();
		
		mBvItemLostMID.setEditText("");
    	mBvItemLostChip.setEditText("");
    	mBvItemLostTime.setEditText("");
		mBvItemFirstLoginTime.setEditText("");
		mBvItemLastLoginTime.setEditText("");
    	
    	mBvItemIP.setEditText("");
    	mBvItemLastChip.setEditText("");
		mBvItemFirstLoginTime.setEditText("");
		mBvItemLastLoginTime.setEditText("");
		mBvItemBank.setEditText("");
    	
    	mBtnNext.setEnabled(false);
    	mBtnNext.setText(getString(R.string.lanveria_kefu_next));
    	mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
    	
    	mNewComplain = null;
    	mErrorComplain = null;
	}
	
	private void submit() {
		try {
			// Indeterminate and not cancelable, so the user cannot leave it open without a server
			// answer. Every path in the callback dismisses it.
			final ProgressDialog myDialog = ProgressDialog.show(getActivity(), "",getString(R.string.lanveria_kefu_submiting), true, false);
			// The boolean tells the server whether this is a resubmission of a rejected complaint.
			mFileUploadHelper.submitUserAppeal(mNewComplain, mErrorComplain ==null?false:true,
					new StringCallback() {
						@Override
						public void onResponse(String s) {
							Log.d(TAG,"submitUserAppeal onResponse:"+s);


							try {
								JSONObject respobj = new JSONObject(s);
								int resp_res = respobj.optInt("code", -1);
								// Only code 0 counts as success. Any other code, an unparsable
								// body or a network error shows the same failure toast and keeps
								// the form as it is.
								if (resp_res == 0) {
									Log.d(TAG,"submitUserAppeal success");
									myDialog.dismiss();
									// Resets to step 1, then switches to the history page with the
									// new-submit flag set, so its listener reloads the list.
									toStep1();
									clearState();
									((LanveriaKefuComlainActivity) getActivity()).setNewSubmit(true);
									((LanveriaKefuComlainActivity) getActivity()).setCurrentItem(1);
								}else{
									myDialog.dismiss();
									Toast.makeText(getActivity(),getString(R.string.lanveria_kefu_submit_complain_fail),Toast.LENGTH_SHORT).show();
								}
							}catch (Exception e){
								e.printStackTrace();
								myDialog.dismiss();
								Toast.makeText(getActivity(),getString(R.string.lanveria_kefu_submit_complain_fail),Toast.LENGTH_SHORT).show();
							}


						}

						@Override
						public void onError(Call call, Exception e) {
							Log.d(TAG,"submitUserAppeal onError:"+e);
							myDialog.dismiss();
							Toast.makeText(getActivity(),getString(R.string.lanveria_kefu_submit_complain_fail),Toast.LENGTH_SHORT).show();


						}
					},getActivity());

		}catch (Exception e){
			Log.d(TAG,"submitUserAppeal Exception:"+e.getMessage());
		}
	}

    /**
     * Builds part1 + "ID:" + the stolen ID + part2 and colors the ID segment red.
     */
    private void setAgreement() {
		mTvAgreement.setText(getString(R.string.lanveria_kefu_complain_agreement_part1)+"ID:"+mBvItemLostMID.getText()
				+getString(R.string.lanveria_kefu_complain_agreement_part2));

		SpannableStringBuilder builder = new SpannableStringBuilder(mTvAgreement.getText().toString());
		ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
		// The span starts at the end of part1 and covers the 3 characters of "ID:" plus the ID.
		// With part1 length 10 and ID "12345", the span is [10, 18).
		builder.setSpan(redSpan, getString(R.string.lanveria_kefu_complain_agreement_part1).length(), getString(R.string.lanveria_kefu_complain_agreement_part1).length()+mBvItemLostMID.getText().length()+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTvAgreement.setText(builder);
	}
    



	/**
	 * Fills the form from the rejected complaint, with isChekable false so the text changes do not
	 * trigger validation. It then opens step 2 only if every flagged step 1 field already differs.
	 */
	private void showError() {
		isChekable = false;
		mBvItemLostMID.setEditText(mNewComplain.getLost_mid()+"");
    	mBvItemLostTime.setEditText(mNewComplain.getLost_time());
    	mBvItemLostChip.setEditText(mNewComplain.getLost_chip()+"");
    	
    	mBvItemIP.setEditText(mNewComplain.getIp());
    	mBvItemLastChip.setEditText(mNewComplain.getLast_chip()+"");
		mBvItemFirstLoginTime.setEditText(mNewComplain.getFirst_login_time());
		mBvItemLastLoginTime.setEditText(mNewComplain.getLast_login_time());
		// A bank value of 0 is treated as not given, so the field stays empty.
		if(mErrorComplain.getBank() != 0){
			mBvItemBank.setEditText(mNewComplain.getBank()+"");
		}
		isChekable = true;

		boolean ret = checkStep1();
		if (ret) {
			checkStep2();
			toStep2();
		} else {
			toStep1();
		}
	}
	
	/**
	 * For each field the server flagged, the new value must differ from the rejected one. An
	 * unchanged ip, for example, turns red and makes the method return false. Login times and bank
	 * are checked only when the rejected value was non-empty or nonzero.
	 */
	private boolean checkStep2() {
		boolean ret = true;
		if (mErrorComplain.isError("ip")) {
    		if (mErrorComplain.getIp().equals(mNewComplain.getIp())){
    			mBvItemIP.setItemColor(mColorError);
    			ret = false;
    		} else {
    			mBvItemIP.setItemColor(mColorNormal);
    		}
    	}
    	if (mErrorComplain.isError("last_chip")) {
    		if (mErrorComplain.getLast_chip() == mNewComplain.getLast_chip()){
    			mBvItemLastChip.setItemColor(mColorError);
    			ret = false;
    		} else {
    			mBvItemLastChip.setItemColor(mColorNormal);
    		}
    	}
		if (mErrorComplain.isError("first_login_time")) {
			if(!TextUtils.isEmpty(mErrorComplain.getFirst_login_time())){
				if (mErrorComplain.getFirst_login_time().equals(mNewComplain.getFirst_login_time())){
					mBvItemFirstLoginTime.setItemColor(mColorError);
					ret = false;
				} else {
					mBvItemFirstLoginTime.setItemColor(mColorNormal);
				}
			}
		}
		if (mErrorComplain.isError("last_login_time")) {
			if(!TextUtils.isEmpty(mErrorComplain.getLast_login_time())){
				if (mErrorComplain.getLast_login_time().equals(mNewComplain.getLast_login_time())){
					mBvItemLastLoginTime.setItemColor(mColorError);
					ret = false;
				} else {
					mBvItemLastLoginTime.setItemColor(mColorNormal);
				}
			}
		}
		if (mErrorComplain.isError("bank")) {
			if(mErrorComplain.getBank() != 0){
				if (mErrorComplain.getBank() == mNewComplain.getBank()){
					mBvItemBank.setItemColor(mColorError);
					ret = false;
				} else {
					mBvItemBank.setItemColor(mColorNormal);
				}
			}
		}
    	return ret;
	}
	
	/**
	 * Same rule as checkStep2 for the step 1 fields, without the empty-value guards.
	 */
	private boolean checkStep1() {
		boolean ret = true;
		if (mErrorComplain.isError("lost_mid")) {
    		if (mErrorComplain.getLost_mid() == mNewComplain.getLost_mid()){
    			mBvItemLostMID.setItemColor(mColorError);
    			ret = false;
    		} else {
    			mBvItemLostMID.setItemColor(mColorNormal);
    		}
    	}
    	if (mErrorComplain.isError("lost_time")) {
    		if (mErrorComplain.getLost_time().equals(mNewComplain.getLost_time())){
    			mBvItemLostTime.setItemColor(mColorError);
    			ret = false;
    		} else {
    			mBvItemLostTime.setItemColor(mColorNormal);
    		}
    	}
    	if (mErrorComplain.isError("lost_chip")) {
    		if (mErrorComplain.getLost_chip() == mNewComplain.getLost_chip()){
    			mBvItemLostChip.setItemColor(mColorError);
    			ret = false;
    		} else {
    			mBvItemLostChip.setItemColor(mColorNormal);
    		}
    	}
    	return ret;
	}
	
	/**
	 * Step 3 has no flagged fields, so any other step index counts as valid.
	 */
	private boolean verifyError() {
		boolean isValid = true;
		switch (mIndex) {
		case 1:
			isValid = checkStep1();
			break;
		case 2:
			isValid = checkStep2();
			break;
		default:
			break;
		}
		return isValid;
	}
	/**
	 * 验证输入的规范，若需验证是否匹配被盗的记录则调用verifyError
	 */
	private boolean verifyInput() {
		boolean isValid = true;
		if (mNewComplain == null)
			mNewComplain = new IMComplainItem();
		// A field that fails its check is not copied, so mNewComplain keeps its previous value for
		// that field.
		switch (mIndex) {
			case 1:
				if(!mBvItemLostMID.isInputValid()){
					isValid = false;
				}else{
					mNewComplain.setLost_mid(Long.valueOf(mBvItemLostMID.getText()));
				}

				if(!mBvItemLostTime.isInputValid()){
					isValid = false;
				}else{
					mNewComplain.setLost_time(mBvItemLostTime.getText());
				}

				if(!mBvItemLostChip.isInputValid()){
					isValid = false;
				}else{
					mNewComplain.setLost_chip(Long.valueOf(mBvItemLostChip.getText()));
				}
				break;
			case 2:
				if(!mBvItemIP.isInputValid()){
					isValid = false;
				}else{
					mNewComplain.setIp(mBvItemIP.getText());
				}

				if(!mBvItemLastChip.isInputValid()){
					isValid = false;
				}else{
					if(!TextUtils.isEmpty(mBvItemLastChip.getText())){
						mNewComplain.setLast_chip(Long.valueOf(mBvItemLastChip.getText()));
					}
				}

				// Bank is optional. Empty text is neither validated nor copied, so it cannot make
				// the step invalid.
				if(!TextUtils.isEmpty(mBvItemBank.getText())) {
					if (!mBvItemBank.isInputValid()) {
						isValid = false;
					} else {
						if (!TextUtils.isEmpty(mBvItemBank.getText())) {
							mNewComplain.setBank(Long.valueOf(mBvItemBank.getText()));
						}
					}
				}

				// Login times are copied without an isInputValid check here.
				mNewComplain.setFirst_login_time(mBvItemFirstLoginTime.getText());
				mNewComplain.setLast_login_time(mBvItemLastLoginTime.getText());
				break;
			default:
				break;
		}
		return isValid;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on finger-up, so a drag or scroll over a date field does not open a picker.
		// The picked value goes back into the field and triggers the usual input checks.
		if(event.getAction() == MotionEvent.ACTION_UP){
			int id = v.getId();
			if(id == R.id.et_stolen_date){
				LanveriaDateTimePicker dialog = new LanveriaDateTimePicker(getActivity(),new LanveriaDateTimePicker.DatePickerListener() {
					@Override
					public void getDate(Date date) {
						mBvItemLostTime.setEditText(mDateFormat.format(date));
					}
				});
				dialog.show();
			}else if (id == R.id.et_first_login_date){
				LanveriaDateTimePicker dialog = new LanveriaDateTimePicker(getActivity(),new LanveriaDateTimePicker.DatePickerListener() {
					@Override
					public void getDate(Date date) {
						mBvItemFirstLoginTime.setEditText(mDateFormat.format(date));
					}
				});
				dialog.show();
			}else if(id == R.id.et_last_login_date){
				LanveriaDateTimePicker dialog = new LanveriaDateTimePicker(getActivity(),new LanveriaDateTimePicker.DatePickerListener() {
					@Override
					public void getDate(Date date) {
						mBvItemLastLoginTime.setEditText(mDateFormat.format(date));
					}
				});
				dialog.show();
			}
		}

		// Returns false so the EditText still handles the touch itself.
		return false;
	}

	/**
	 * Field check callback from LanveriaValiditedItemLayout. Numeric fields must parse as a long,
	 * using the field's own text rather than the text argument, so "12a" fails. Date fields must
	 * parse with mDateFormat and must not be later than now. Other ids always pass.
	 */
	@Override
	public boolean isValid(int id, String text) {
		if(id == R.id.bvitem_stolen_id){
			try {
				Long.parseLong(mBvItemLostMID.getText());
			}catch (NumberFormatException e){
				return false;
			}
		}else if(id == R.id.bvitem_stolen_date
									|| id == R.id.bvitem_first_login_date  || id == R.id.bvitem_last_login_date)
		{
			try {
				Date selectDate = mDateFormat.parse(text);
				Date date = new Date();
				if (date.before(selectDate))
					return false;
			}catch (ParseException e){
				return false;
			}
		}else if(id == R.id.bvitem_stolen_amount){
			try {
				Long.parseLong(mBvItemLostChip.getText());
			}catch (NumberFormatException e){
				return false;
			}
		}else if(id == R.id.bvitem_last_amount){
			try {
				Long.parseLong(mBvItemLastChip.getText());
			}catch (NumberFormatException e){
				return false;
			}
		}else if(id == R.id.bvitem_safe_box_amount){
			try {
				Long.parseLong(mBvItemBank.getText());
			}catch (NumberFormatException e){
				return false;
			}
		}
		return true;
	}

	private boolean isChekable = true;

	/**
	 * Runs the format checks first, and runs the rejected-value checks only when correcting. Next
	 * and its background follow the combined result.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if(isChekable) {
			boolean ret = verifyInput();
			if (ret) {
				if (mErrorComplain != null) {
					ret = verifyError();
				}
			}
			if (ret) {
				mBtnNext.setEnabled(true);
				mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
			} else {
				mBtnNext.setEnabled(false);
				mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
			}
		}
	}

	/**
	 * Only mRbAgree has this listener, and it fires on both checking and unchecking. Next is
	 * enabled exactly when agree is checked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mRbAgree.isChecked()) {
			mBtnNext.setEnabled(true);
			mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
		} else {
			mBtnNext.setEnabled(false);
			mBtnNext.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	public boolean isIP(String addr) {
		boolean isIP = false;
		if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
			return isIP;
		}
		/**
		 * 判断IP格式和范围
		 */
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

		// The first octet must be 1 to 255 and the other three 0 to 255. find() looks for the
		// pattern anywhere in addr rather than requiring the whole string to match.
		Pattern pat = Pattern.compile(rexp);

		Matcher mat = pat.matcher(addr);

		isIP = mat.find();

		return isIP;
	}

}
