/*
 * Runs one page of a two-page ViewPager: page 0 is a report form and page 1 is the user's report
 * history with replies. On the form, every edit goes through validateLegality, which turns the
 * submit button on or off and saves a draft to shared preferences. initReadyingInformView restores
 * that draft the next time the form is built. A picked picture is previewed locally and uploaded,
 * and the returned URL is kept in pic_uris for submission. On the history page, requireData
 * fetches past reports, asks the activity's menu message manager which are unread, sorts them by
 * id (newest first) and loads them into the expandable adapter. A successful submit clears the
 * form and the draft, flags the activity, and switches to page 1, whose page listener then fetches
 * again; the host must be LanveriaKefuInformActivity because the callbacks cast to it.
 */
package com.lanveria.customer.service.inform;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.LanveriaKefuExpandedAdapter;
import com.lanveria.customer.service.bean.IMUserHistoryInformDomain;
import com.lanveria.customer.service.bean.IMUserInformDomain;
import com.lanveria.customer.service.complain.LanveriaDateTimePicker;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMAccountUtil;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMImageUtils;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager;
import com.lanveria.customer.service.utils.IMPermissionUtils;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.widget.LanveriaValiditedItemLayout;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onTouch opens the type and date pickers. OnInputListener lets the validated item layouts call
 * isValid and afterTextChanged on this fragment.
 */
public class LanveriaKefuInformViewPagerFragment extends Fragment implements
		View.OnTouchListener, LanveriaValiditedItemLayout.OnInputListener {
	/**
	 * Bundle key that newInstance writes and onCreate reads back as pagePosition.
	 */
	private static final String VIEWPAGER_ARGS_POSITION = "position";
	private static final String TAG = "MenuFragment";

	private View responseInformView;
	private View informingView;
	private LanveriaValiditedItemLayout mInformItemID;
	private LanveriaValiditedItemLayout mInformTypePicker;
	private EditText editInformContentValue;
	private RelativeLayout layoutInformScreenshot;
	private RelativeLayout layoutInformScreenpicture;
	private ImageButton btnInformPickPicture;
	private ImageView imgPictureShow;
	private Button btnInformSubmit;
	/**
	 * 0 builds the report form and 1 builds the history list; any other value makes onCreateView
	 * return informingView, which is still null on a new fragment.
	 */
	private int pagePosition = 0;
	private ExpandableListView mainlistview = null;
	private LanveriaKefuExpandedAdapter mExpandedAdapter;
	private IMFileUploadHelper mFileUploadHelper;
	private LanveriaValiditedItemLayout mInformCardDate;
	/**
	 * Shared by the date picker callback, which formats with it, and isValid, which parses with
	 * it; a change here affects both.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	/**
	 * Full URL of the last uploaded picture: Constant.FILE_UPLOAD_HOST followed by the path the
	 * server returned.
	 */
	private String downloadPictureUri;
	private IMUserInformDomain tmpDomain;
	private TextView mPictureTip;
	/**
	 * String form of the content URI of the last picture shown in the preview.
	 */
	private String tmpCacheUri;
	/**
	 * Uploaded picture URLs sent as report_pics. addPictureUris keeps at most one entry, and the
	 * list is only created when the form page is built.
	 */
	private List<String> pic_uris = null;
	/**
	 * Local content URIs of previewed pictures, saved in the draft as report_tmp_pics so the
	 * preview can be rebuilt; unlike pic_uris, this list only grows until clearState.
	 */
	private List<String> tmp_pic_uris = null;
	/**
	 * Static, so every instance shares it, and the value from the most recent newInstance call is
	 * the one the history adapter receives.
	 */
	private static int mFragmentType;

	/**
	 * The position goes into the arguments so it survives fragment recreation; the fragment type
	 * is stored in the static field instead.
	 */
	public static LanveriaKefuInformViewPagerFragment newInstance(int position,
			int fragmentType) {
		LanveriaKefuInformViewPagerFragment f = new LanveriaKefuInformViewPagerFragment();
		Bundle args = new Bundle();
		args.putInt(VIEWPAGER_ARGS_POSITION, position);
		mFragmentType = fragmentType;
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any view exists because both the form (upload, submit) and the history
		// page (fetch) use it.
		mFileUploadHelper = new IMFileUploadHelper(getActivity());
		pagePosition = getArguments().getInt(VIEWPAGER_ARGS_POSITION);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// With no activity attached nothing is inflated and null is returned.
		if (getActivity() == null) {
			Log.d(TAG, "inform onCreateView view is null=");
			return view;
		}
		switch (pagePosition) {
		case 0:
			informingView = inflater.inflate(
					R.layout.lanveria_kefu_ready_inform, null);
			// Both picture lists must exist before initReadyingInformView runs, because restoring
			// a draft appends to them.
			pic_uris = new ArrayList<String>();
			tmp_pic_uris = new ArrayList<String>();
			initReadyingInformView();
			// Landlord accounts report a date instead of an item id. The hidden field is also
			// skipped by verifyInput and replaced by an empty value on submit.
			if (IMAccountUtil.isLanveriaLandlordsAccount(getActivity())) {
				mInformItemID.setVisibility(View.GONE);
				mInformCardDate.setVisibility(View.VISIBLE);
			} else {
				mInformItemID.setVisibility(View.VISIBLE);
				mInformCardDate.setVisibility(View.GONE);
			}
			view = informingView;
			break;
		case 1:
			responseInformView = inflater.inflate(
					R.layout.lanveria_kefu_response_listview, null);

			initResponseInformView();
			view = responseInformView;
			break;

		default:
			view = informingView;
			break;
		}
		return view;
	}

	/**
	 * Binds the form views and wires their listeners, then restores any saved draft JSON. It ends
	 * with validateLegality so the button state matches whatever was restored.
	 */
	private void initReadyingInformView() {

		View mComplainStep1 = informingView
				.findViewById(R.id.lanveria_kefu_inform_item);
		mInformItemID = (LanveriaValiditedItemLayout) mComplainStep1
				.findViewById(R.id.lanveria_kefu_id_inform_id_value);
		mInformTypePicker = (LanveriaValiditedItemLayout) mComplainStep1
				.findViewById(R.id.lanveria_kefu_id_inform_type_select_layout);
		mInformCardDate = (LanveriaValiditedItemLayout) mComplainStep1
				.findViewById(R.id.lanveria_kefu_id_inform_time_value);
		layoutInformScreenpicture = (RelativeLayout) informingView
				.findViewById(R.id.lanveria_kefu_id_screenshot_picture);
		editInformContentValue = (EditText) informingView
				.findViewById(R.id.lanveria_kefu_id_inform_content);
		layoutInformScreenshot = (RelativeLayout) informingView
				.findViewById(R.id.lanveria_kefu_id_screenshot);
		btnInformPickPicture = (ImageButton) informingView
				.findViewById(R.id.lanveria_kefu_id_pick_picture_btn);
		imgPictureShow = (ImageView) informingView
				.findViewById(R.id.lanveria_kefu_id_picture_show);
		btnInformSubmit = (Button) informingView
				.findViewById(R.id.lanveria_kefu_id_inform_submit);
		mPictureTip = (TextView) informingView
				.findViewById(R.id.lanveria_kefu_id_pick_picture_tip);

		editInformContentValue.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				15.0F);
		mPictureTip.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				15.0F);
		btnInformSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				17.0F);

		// The pick button and the preview image share one listener, so tapping the preview also
		// lets the user pick a different picture.
		btnInformPickPicture.setOnClickListener(mOnClickListener);
		btnInformSubmit.setOnClickListener(mOnClickListener);

		imgPictureShow.setOnClickListener(mOnClickListener);
		// The id and date items report through OnInputListener; the type and date edit texts also
		// get onTouch so a tap opens a picker.
		mInformItemID.setInputListener(this);
		mInformTypePicker.getEidtText().setOnTouchListener(this);
		mInformCardDate.setInputListener(this);
		mInformCardDate.getEidtText().setOnTouchListener(this);

		// Only afterTextChanged does anything: each content edit revalidates and saves the draft
		// again.
		editInformContentValue.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateLegality();
			}
		});
		// A failure in the account check is only logged, and the picture tip stays visible.
		try {
			if (IMAccountUtil.isLanveriaLandlordsAccount(getActivity())) {
				mPictureTip.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Empty draft object that verifyInput fills field by field before saving it.
		tmpDomain = new IMUserInformDomain();
		String history = IMSharedPreferencesUtils
				.getInformTmpHistory(getActivity());
		Log.d(TAG, "-------inform---reset value is history:" + history);
		// An empty preference means there is no draft; clearState writes exactly that empty
		// string.
		if (!TextUtils.isEmpty(history)) {
			try {
				JSONObject jobj = new JSONObject(history);
				String report_mid = jobj.optString("report_mid");
				String report_data = jobj.optString("report_data");
				int report_type = jobj.optInt("report_type");
				String report_content = jobj.optString("report_content");
				String report_pics = jobj.optString("report_pics");
				String report_tmp_pics = jobj.optString("report_tmp_pics");
				mInformItemID.setEditText(report_mid);
				mInformCardDate.setEditText(report_data);
				LanveriaKefuInformType mInformType = LanveriaKefuInformType
						.transform(report_type);
				// For OTHER the type name is set only as a hint, so the field's text stays empty.
				if (mInformType == LanveriaKefuInformType.OTHER) {
					mInformTypePicker.getEidtText().setHint(
							mInformType.toString());
				} else {
					mInformTypePicker.setEditText(mInformType.toString());
				}
				editInformContentValue.setText(report_content);
				// Each URI whose file still exists is drawn through showPicture, which also adds
				// it to tmp_pic_uris again. Any URI whose file is missing hides the preview and
				// brings back the pick button.
				if (!TextUtils.isEmpty(report_tmp_pics)) {
					JSONArray mPicArrays = new JSONArray(report_tmp_pics);
					int len = mPicArrays.length();
					layoutInformScreenshot.setVisibility(View.GONE);
					layoutInformScreenpicture.setVisibility(View.VISIBLE);
					for (int i = 0; i < len; i++) {
						Uri tmpPhotoUri = Uri.parse(mPicArrays.getString(i));
						File pictureFile = IMImageUtils.obtainPicturePath(
								getActivity(), tmpPhotoUri);
						if (pictureFile != null && pictureFile.exists()) {
							showPicture(tmpPhotoUri, pictureFile);
						} else {
							layoutInformScreenshot.setVisibility(View.VISIBLE);
							layoutInformScreenpicture.setVisibility(View.GONE);
						}
					}
				} else {
					layoutInformScreenshot.setVisibility(View.VISIBLE);
					layoutInformScreenpicture.setVisibility(View.GONE);
				}
				// Uploaded URLs are restored only while the preview is still visible, so a picture
				// that could not be shown is not submitted.
				if (!TextUtils.isEmpty(report_pics)
						&& layoutInformScreenpicture.getVisibility() == View.VISIBLE) {
					JSONArray mUploadedArrays = new JSONArray(report_pics);
					for (int i = 0; i < mUploadedArrays.length(); i++) {
						pic_uris.add(mUploadedArrays.getString(i));
					}
				}
			} catch (Exception e1) {
				layoutInformScreenshot.setVisibility(View.VISIBLE);
				layoutInformScreenpicture.setVisibility(View.GONE);
				Log.d(TAG, "-----inform-----reset value is error:"
						+ e1.getMessage());
			}

		}
		// Runs even without a draft, so the button starts disabled on an empty form.
		validateLegality();
	}

	public String getDownloadPictureUri() {
		return downloadPictureUri;
	}

	public void setDownloadPictureUri(String downloadPictureUri) {
		this.downloadPictureUri = downloadPictureUri;
	}

	public String getTmpCacheUri() {
		return tmpCacheUri;
	}

	public void setTmpCacheUri(String tmpCacheUri) {
		this.tmpCacheUri = tmpCacheUri;
	}

	/**
	 * Replaces instead of appending, so only the latest upload is submitted. Null or empty URIs,
	 * and calls made before the form page exists, are ignored.
	 */
	public void addPictureUris(String uri) {
		if (pic_uris != null && !TextUtils.isEmpty(uri)) {
			pic_uris.clear();
			pic_uris.add(uri);
		}
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public void addTmpPictureUris(String uri) {
		if (tmp_pic_uris != null && !TextUtils.isEmpty(uri)) {
			tmp_pic_uris.add(uri);
		}
	}

	/**
	 * Expanding an unread group clears its flag, saves the report number and reply through the
	 * activity's menu message manager, and refreshes the adapter. Child 0 is read because
	 * addHistory creates exactly one child per group. Returning false keeps the list's normal
	 * expand and collapse.
	 */
	private ExpandableListView.OnGroupClickListener groupListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			ExpandedChildEntity childEntity = (ExpandedChildEntity) mExpandedAdapter
					.getChild(groupPosition, 0);
			ExpandedParentEntity parentEntity = (ExpandedParentEntity) mExpandedAdapter
					.getGroup(groupPosition);
			if (parentEntity.isUnreadable()) {
				parentEntity.setUnreadable(false);
				((LanveriaKefuInformActivity) getActivity())
						.getMenuMessageManager().savaMenuHistoryItemClickedNum(
								IMMenuMessageStatusManager.MenuType.INFORM,
								childEntity.getShowNum(),
								childEntity.getShowCallBack(),
								0);

				mExpandedAdapter.notifyDataSetChanged();
			}
			return false;
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.lanveria_kefu_id_pick_picture_btn
					|| viewId == R.id.lanveria_kefu_id_picture_show) {
				showPicture();
			} else if (viewId == R.id.lanveria_kefu_id_inform_submit) {
				// Submit builds a new domain from the current field values; the tmpDomain draft is
				// not used here.
				IMUserInformDomain domain = new IMUserInformDomain();
				if (IMAccountUtil
						.isLanveriaLandlordsAccount(getActivity())) {
					// Landlords send an empty id with the date; other accounts send the id with an
					// empty date.
					domain.setReport_mid("");
					domain.setReport_data(mInformCardDate.getText().toString());
				} else {
					domain.setReport_mid(mInformItemID.getText().toString());
					domain.setReport_data("");
				}
				// The visible type text is mapped back to its numeric code through
				// transform(String).val().
				domain.setReport_type(LanveriaKefuInformType.transform(
						mInformTypePicker.getEidtText().getText().toString())
						.val());
				domain.setReport_content(editInformContentValue.getText()
						.toString());
				// Serialised as a JSON array string: one upload gives a one-element array of its
				// URL, and no upload gives an empty array.
				domain.setReport_pics(new JSONArray(pic_uris).toString());
				submitUserInformData(domain);
			}
		}
	};

	/**
	 * The adapter starts empty, the first fetch runs at once, and a page listener is registered on
	 * the activity to refresh after a submit.
	 */
	private void initResponseInformView() {
		mainlistview = (ExpandableListView) responseInformView
				.findViewById(R.id.lanveria_kefu_id_inform_listview);
		// A null indicator removes the default expand arrow from group rows.
		mainlistview.setGroupIndicator(null);
		mExpandedAdapter = new LanveriaKefuExpandedAdapter(getActivity(), null,
				null, mFragmentType);
		mainlistview.setAdapter(mExpandedAdapter);
		// false here lets this first load update the activity's unread count.
		requireData(false);
		((LanveriaKefuInformActivity) getActivity())
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageScrollStateChanged(int position) {
					}

					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					// Page 1 hides the keyboard. If a submit happened since the last fetch, it
					// fetches again with isNotify true and clears the flag, then resets the unread
					// count to 0.
					public void onPageSelected(int pos) {
						if (pos == 1) {
							((LanveriaKefuInformActivity) getActivity())
									.showSysSoftKeybord(
											(LanveriaKefuInformActivity) getActivity(),
											false);
							if (((LanveriaKefuInformActivity) getActivity())
									.isNewSubmit()) {
								requireData(true);
								((LanveriaKefuInformActivity) getActivity())
										.setNewSubmit(false);
							}
							((LanveriaKefuInformActivity) getActivity())
									.updateMessageNumbers(0);
						}
					}
				});
		mainlistview.setOnGroupClickListener(groupListener);
	}

	/**
	 * isNotify true means the fetch does not push its unread count to the activity; only the
	 * initial load passes false.
	 */
	private void requireData(final boolean isNotify) {
		mFileUploadHelper.obtainUserInformHistroy(
				0,
				50,
				new StringCallback() {

					@Override
					public void onResponse(String result) {
						// The response can arrive after the fragment is detached; the activity
						// casts below need it, so the callback returns early.
						if (getActivity() == null) {
							Log.d(TAG,
									"------------requireData activity is null");
							return;
						}
						try {
							if (!TextUtils.isEmpty(result)) {
								JSONObject response = new JSONObject(result);
								int code = response.optInt("code", -1);
								// Only code 0 with a data array changes the list; any other code,
								// or missing data, leaves the current rows in place.
								if (code == 0) {
									JSONArray data = response
											.optJSONArray("data");
									// 先相处历史记录再解析并加入
									if (data == null) {
										return;
									}
									if (getActivity() == null) {
										return;
									}
									// Cleared only once new data is in hand, so a refetch replaces
									// the rows instead of adding duplicates.
									mExpandedAdapter.clearData();
									int len = data.length();
									if (len > 0) {
										List<IMUserHistoryInformDomain> msges = new LinkedList<IMUserHistoryInformDomain>();
										// Collects an (id, reply) pair for each row; the manager
										// uses them to count unread replies.
										List<Pair<Integer, String>> repliedMsgs = new ArrayList<Pair<Integer, String>>();
										for (int i = 0; i < len; i++) {
											// A row that throws is skipped and the remaining rows
											// are still parsed.
											try {
												JSONObject jobj = data
														.optJSONObject(i);
												String gid = jobj
														.optString("gid");
												String site_id = jobj
														.optString("client_id");
												String station_id = jobj
														.optString("gid");
												int id = jobj.optInt("id");
												String report_mid = jobj
														.optString("report_mid");
												String report_data = jobj
														.optString("report_data");
												int report_type = jobj
														.optInt("report_type");
												String report_content = jobj
														.optString("report_content");
												String report_pics = jobj
														.optString("report_pics");
												long clock = jobj
														.optLong("clock");
												String reply = jobj
														.optString("reply");
												repliedMsgs
														.add(new Pair<Integer, String>(
																id, reply));
												// The manager decides unread status from the report
												// id together with its reply text.
												boolean unread = ((LanveriaKefuInformActivity) getActivity())
														.getMenuMessageManager()
														.isMsgValidate(
																IMMenuMessageStatusManager.MenuType.INFORM,
																String.valueOf(id),
																reply,
																0);
												// For landlords the shown id is the text before the
												// first space in report_data; with the form's date
												// pattern that keeps the day and drops the time.
												if (IMAccountUtil
														.isLanveriaLandlordsAccount(getActivity())) {
													if (!TextUtils
															.isEmpty(report_data)) {
														int spaceIndex = report_data
																.trim()
																.indexOf(" ");
														if (spaceIndex != -1) {
															report_mid = report_data
																	.trim()
																	.substring(
																			0,
																			spaceIndex);
														}
													}
												}
												IMUserHistoryInformDomain domain = new IMUserHistoryInformDomain.Builder(
														gid, site_id,
														station_id)
														.id(id)
														.mid(report_mid)
														.type(LanveriaKefuInformType
																.transform(
																		report_type)
																.toString())
														.content(report_content)
														.pics(report_pics)
														.clock(clock)
														.reply(reply)
														.isUnReadable(unread)
														.build();
												msges.add(domain);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										int unreadableNums = ((LanveriaKefuInformActivity) getActivity())
												.getMenuMessageManager().getMenuUnreadableNums(
														IMMenuMessageStatusManager.MenuType.INFORM,
														repliedMsgs);
										// Sorts by descending id: ids 3, 7, 5 become 7, 5, 3.
										Collections
												.sort(msges,
														new Comparator<IMUserHistoryInformDomain>() {
															@Override
															public int compare(
																	IMUserHistoryInformDomain arg0,
																	IMUserHistoryInformDomain arg1) {
																Integer a_id = arg0
																		.getId();
																Integer b_id = arg1
																		.getId();
																return b_id
																		.compareTo(a_id);
															}
														});
										// If every row failed to parse, the adapter stays cleared
										// and only a log line is written.
										if (msges.size() == 0) {
											Log.d(TAG,
													"--------obtainInform history size is zero");
										} else {
											Log.d(TAG, "lastCount : data.length()\uff1a"
													+ data.length()
													+ ";unreadadbleNums="
													+ unreadableNums);
											// Skipped on refetches because onPageSelected sets the
											// count to 0 straight after requesting them.
											if(!isNotify){
												((LanveriaKefuInformActivity) getActivity())
												.updateMessageNumbers(unreadableNums);
											}
											addHistory(msges);
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Call arg0, Exception arg1) {
						Log.e(TAG, "obtainUserInformHistroy failed.");
						arg1.printStackTrace();
					}
				});
	}

	/**
	 * Appends one row through addItem. Unlike the list version, it does not copy the unread flag.
	 */
	public void addHistory(IMUserHistoryInformDomain domain) {
		ExpandedParentEntity p = new ExpandedParentEntity();
		ExpandedChildEntity c = new ExpandedChildEntity();
		p.setMsg(domain.getReport_content());
		c.setShowNum("" + domain.getId());
		c.setShowContent(domain.getReport_content());
		c.setShowId(domain.getReport_mid());
		c.setShowType(domain.getReport_type());
		String reply = domain.getReply();
		// A report with no reply shows the default reply string.
		if (TextUtils.isEmpty(reply)) {
			c.setShowCallBack(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
		} else {
			c.setShowCallBack(reply);
		}
		if (!TextUtils.isEmpty("" + domain.getClock())) {
			p.setDate(domain.getClock());
		}
		mExpandedAdapter.addItem(p, c);
	}

	/**
	 * Replaces the adapter contents in one call. pList and cList stay index-aligned, so group i's
	 * only child is cList element i.
	 */
	public void addHistory(List<IMUserHistoryInformDomain> domains) {
		List<ExpandedParentEntity> pList = new ArrayList<ExpandedParentEntity>();
		List<ExpandedChildEntity> cList = new ArrayList<ExpandedChildEntity>();
		for (IMUserHistoryInformDomain domain : domains) {
			ExpandedParentEntity p = new ExpandedParentEntity();
			ExpandedChildEntity c = new ExpandedChildEntity();
			p.setMsg(domain.getReport_content());
			c.setShowNum("" + domain.getId());
			c.setShowContent(domain.getReport_content());
			c.setShowId(domain.getReport_mid());
			c.setShowType(domain.getReport_type());
			String reply = domain.getReply();
			if (TextUtils.isEmpty(reply)) {
				c.setShowCallBack(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
			} else {
				c.setShowCallBack(reply);
			}
			if (!TextUtils.isEmpty("" + domain.getClock())) {
				p.setDate(domain.getClock());
			}
			p.setUnreadable(domain.isUnReadable());
			pList.add(p);
			cList.add(c);
		}
		mExpandedAdapter.initExpandedAdapterContents(pList, cList, false);
	}

	/**
	 * The same code is used for the permission request and for the image picker result, and both
	 * handlers check it.
	 */
	private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 99;

	/**
	 * If the permission is not yet granted nothing opens here; onRequestPermissionsResult calls
	 * this again once the grant arrives with the same code.
	 */
	private void showPicture() {
		boolean mAllGranted = IMPermissionUtils.checkPermission(getActivity(),
				this, Manifest.permission.READ_EXTERNAL_STORAGE,
				READ_EXTERNAL_STORAGE_REQUEST_CODE);
		if (mAllGranted) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// The picker starts only if some activity can handle ACTION_PICK for images.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivityForResult(intent,
						READ_EXTERNAL_STORAGE_REQUEST_CODE);
			}
		}
	}

	/**
	 * Shows a modal, non-cancellable progress dialog, which both callbacks dismiss.
	 */
	protected void submitUserInformData(IMUserInformDomain domain) {
		Log.d(TAG, "submitUserInformData domain=" + domain);
		if (mFileUploadHelper != null) {
			final ProgressDialog myDialog = ProgressDialog.show(getActivity(),
					"", getString(R.string.lanveria_kefu_submiting), true, false);
			mFileUploadHelper.submitUserInform(domain, new StringCallback() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, "submitUserInform onResponse:" + response);
					myDialog.dismiss();

					try {
						JSONObject jobj = new JSONObject(response);
						// A missing code reads as -1. Any non-zero code just closes the dialog; a
						// toast appears only on a parse error or a network error.
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc", "");
						if (code == 0) {
							Log.d(TAG, "submitUserInform success desc=" + desc);
							// The new-submit flag is set before switching pages, so onPageSelected
							// sees it and fetches the history again.
							clearState();
							((LanveriaKefuInformActivity) getActivity())
									.setNewSubmit(true);
							((LanveriaKefuInformActivity) getActivity())
									.setCurrentItem(1);
						}
					} catch (Exception e) {
						Log.e(TAG, "submitUserInformData onError:"
								+ e.getMessage());
						String informFailedContent = getActivity()
								.getResources().getString(
										R.string.lanveria_kefu_inform_submit_failed);
						Toast.makeText(getActivity(), informFailedContent, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d(TAG, "submitUserAppeal onError:" + e);
					myDialog.dismiss();
					String informFailedContent = getActivity().getResources()
							.getString(R.string.lanveria_kefu_inform_submit_failed);
					Toast.makeText(getActivity(), informFailedContent,
							Toast.LENGTH_SHORT).show();
				}
			}, getActivity());
		}
	}

	/**
	 * Resets the picture lists, form fields, button, picture area and draft object after a
	 * successful submit.
	 */
	private void clearState() {
		pic_uris.clear();
		tmp_pic_uris.clear();
		mInformItemID.setEditText("");
		mInformTypePicker.setEditText("");
		// The button is disabled and restyled directly, to match the disabled look
		// validateLegality uses.
		btnInformSubmit.setEnabled(false);
		editInformContentValue.setText("");
		btnInformSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		layoutInformScreenshot.setVisibility(View.VISIBLE);
		layoutInformScreenpicture.setVisibility(View.GONE);
		// A new tmpDomain keeps earlier values from leaking into the next draft.
		tmpDomain = new IMUserInformDomain();
		if (getActivity() != null) {
			Log.d(TAG, "----------clearState inform history:");
			// Writing the empty draft last overwrites any draft that the text watchers saved while
			// the fields above were being cleared.
			IMSharedPreferencesUtils.saveInformTmpHistory(getActivity(), "");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult ---------requestCode=" + requestCode);
		// Only a successful pick counts. The preview area is shown before the upload starts so the
		// picture appears at once.
		if (requestCode == READ_EXTERNAL_STORAGE_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			layoutInformScreenshot.setVisibility(View.GONE);
			layoutInformScreenpicture.setVisibility(View.VISIBLE);
			Uri fullPhotoUri = data.getData();
			uploadInformPicture(fullPhotoUri);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case READ_EXTERNAL_STORAGE_REQUEST_CODE:
			// Opens the picker again only if the first result is a grant; a denial leaves the form
			// unchanged.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showPicture();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resolves the URI to a file, starts the upload, and previews the picture locally while the
	 * upload runs.
	 */
	private void uploadInformPicture(Uri fullPhotoUri) {
		File pictureFile = IMImageUtils.obtainPicturePath(getActivity(),
				fullPhotoUri);
		if (pictureFile != null && pictureFile.exists()
				&& mFileUploadHelper != null) {
			final ProgressDialog myDialog = ProgressDialog.show(getActivity(),
					"", getActivity().getResources().getString(
							R.string.lanveria_kefu_submiting), true, false);
			mFileUploadHelper.uploadAppointImage(pictureFile,
					new StringCallback() {

						@Override
						public void onResponse(String response) {
							Log.e(TAG, "uploadAppointImage onResponse:"
									+ response);
							// Returns before touching the dialog or views once the fragment is
							// detached.
							if (getActivity() == null) {
								Log.d(TAG,
										"------------uploadInformPicture activity is null");
								return;
							}
							myDialog.dismiss();
							try {
								JSONObject jobj = new JSONObject(response);
								int code = jobj.optInt("code", -1);
								if (code == 0) {
									String fileShortPath = jobj
											.optString("file");
									String desc = jobj.optString("desc");
									Log.d(TAG,
											"uploadAppointImage onResponse desc:"
													+ desc
													+ ";fileShortPath="
													+ fileShortPath);
									// The download URL is the host constant plus the returned
									// path; it becomes the single pic_uris entry, and
									// validateLegality then saves it into the draft.
									if (!TextUtils.isEmpty(fileShortPath)) {
										String downloadUri = Constant.FILE_UPLOAD_HOST
												+ fileShortPath;
										setDownloadPictureUri(downloadUri);
										addPictureUris(downloadUri);
										validateLegality();
									} else {
										Log.e(TAG,
												"uploadAppointImage filename is empty:");
										// An empty path or a non-zero code goes through onError,
										// which closes the dialog, shows a toast and brings back
										// the pick button.
										onError(null, null);
									}
								} else {
									Log.e(TAG,
											"uploadAppointImage return code :"
													+ code);
									onError(null, null);
								}
							} catch (JSONException e1) {
								Log.e(TAG, "uploadAppointImage onError:"
										+ e1.getMessage());
								myDialog.dismiss();
								String informFailedContent = getActivity()
										.getResources()
										.getString(
												R.string.lanveria_kefu_inform_upload_picture_failed);
								Toast.makeText(getActivity(),
										informFailedContent, 0);
								onError(null, null);
							}
						}

						@Override
						public void onError(Call call, Exception e) {
							Log.e(TAG, "uploadAppointImage onError:" + e);
							myDialog.dismiss();
							String informFailedContent = getActivity()
									.getResources()
									.getString(
											R.string.lanveria_kefu_inform_upload_picture_failed);
							Toast.makeText(getActivity(), informFailedContent,
									0).show();
							// Returns the form to the pick button after a failed upload.
							layoutInformScreenshot.setVisibility(View.VISIBLE);
							layoutInformScreenpicture.setVisibility(View.GONE);
						}
					});
			showPicture(fullPhotoUri, pictureFile);
		} else {
			// When no file can be resolved, no upload starts and the preview shows the placeholder
			// icon.
			Picasso.with(getActivity())
					.load(R.drawable.lanveria_kefu_panel_pic_icon)
					.into(imgPictureShow);
		}
	}

	/**
	 * Reads the image bounds, gets a sample size for a 300x300 target and the EXIF rotation, then
	 * has Picasso resize and rotate it. If the picture is 4000x3000 and the sample size is 8, it
	 * is drawn at 500x375.
	 */
	public void showPicture(Uri fullPhotoUri, File pictureFile) {
		InputStream is = null;
		try {
			is = getActivity().getContentResolver().openInputStream(
					fullPhotoUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode allocates no bitmap; it only fills outWidth and outHeight for
			// the sample-size calculation.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int sampleSize = IMImageUtils
					.calculateInSampleSize(options, 300, 300);
			int degree = IMImageUtils.readPictureDegree(pictureFile
					.getAbsolutePath());
			Picasso.with(getActivity())
					.load(fullPhotoUri)
					.placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
					.resize(options.outWidth / sampleSize,
							options.outHeight / sampleSize).rotate(degree)
					.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
					.into(imgPictureShow);
			// Records the URI as the last one shown, and in tmp_pic_uris so the draft can restore
			// the preview.
			setTmpCacheUri(fullPhotoUri.toString());
			addTmpPictureUris(fullPhotoUri.toString());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}finally {
			// The stream was only used to read the bounds; Picasso opens the URI again on its own.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int viewId = v.getId();
			if (viewId == R.id.lanveria_kefu_id_inform_type_value) {
				LanveriaKefuInformTypePicker dialog = new LanveriaKefuInformTypePicker(
						getActivity(),
						new LanveriaKefuInformTypePicker.InformTypePickerListener() {
							@Override
							public void getType(String date) {
								Log.i(TAG, "getType=" + date);
								// The chosen type name is written and validateLegality runs at
								// once, because the type rules affect the id and picture checks.
								mInformTypePicker.getEidtText().setText(date);
								validateLegality();
							}
						});
				dialog.show();
			} else if (viewId == R.id.lanveria_kefu_inform_et_stolen_date) {
				LanveriaDateTimePicker dialog1 = new LanveriaDateTimePicker(
						getActivity(),
						new LanveriaDateTimePicker.DatePickerListener() {
							@Override
							public void getDate(Date date) {
								mInformCardDate.setEditText(mDateFormat
										.format(date));
							}
						});
				dialog1.show();
			}
		}
		return false;
	}

	@Override
	public boolean isValid(int id, String s) {
		if (IMAccountUtil.isLanveriaLandlordsAccount(getActivity())
				&& id == R.id.lanveria_kefu_id_inform_time_value) {
			try {
				Date selectDate = mDateFormat.parse(s);
				Date now = new Date();
				if (now.before(selectDate)) {
					return false;
				}
			} catch (ParseException e) {
				return false;
			}
		} else if (id == R.id.lanveria_kefu_id_inform_id_value) {
			try {
				Long.parseLong(mInformItemID.getText());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void afterTextChanged(Editable s) {
		validateLegality();
	}

	/**
	 * The enabled state and the background drawable change together, so the button always looks
	 * the way it behaves.
	 */
	public void validateLegality() {
		if (verifyInput()) {
			btnInformSubmit.setEnabled(true);
			btnInformSubmit.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);

		} else {
			btnInformSubmit.setEnabled(false);
			btnInformSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
		}
	}

	/**
	 * Checks each required field and copies each valid one into tmpDomain. When any field was
	 * recorded, the draft is saved as tmpDomain.toString(), which initReadyingInformView parses as
	 * JSON.
	 */
	private boolean verifyInput() {
		boolean isValid = true;
		boolean isRecord = false;
		// The type field is required for every account.
		if (!mInformTypePicker.isInputValid()) {
			isValid = false;
		} else {
			isRecord = true;
			// A field that later turns invalid keeps its earlier value in tmpDomain, so that value
			// can stay in the saved draft.
			tmpDomain.setReport_type(LanveriaKefuInformType.transform(
					mInformTypePicker.getText().toString()).val());
		}
		if (!IMAccountUtil.isLanveriaLandlordsAccount(getActivity())) {
			if (!mInformItemID.isInputValid()) {
				isValid = false;
			} else {
				isRecord = true;
				tmpDomain.setReport_mid(mInformItemID.getText().toString());
			}

			// For non-landlord accounts, picking the activity's cheat type also requires a visible
			// picture preview.
			String profiteeringType = ((LanveriaKefuInformActivity) getActivity())
					.getCheatTypeString();
			if (profiteeringType.equals(mInformTypePicker.getText().toString())) {
				if (layoutInformScreenpicture.getVisibility() != View.VISIBLE) {
					isValid = false;
				}
			}
		} else {
			if (!mInformCardDate.isInputValid()) {
				isValid = false;
			} else {
				isRecord = true;
				tmpDomain.setReport_data(mInformCardDate.getText());
			}
		}
		// Picture lists are saved only while the preview is visible; tmp holds the local URIs and
		// pics the uploaded URLs.
		if (layoutInformScreenpicture.getVisibility() == View.VISIBLE) {
			isRecord = true;
			tmpDomain.setReport_tmp_pics(new JSONArray(tmp_pic_uris)
					.toString());
			tmpDomain.setReport_pics(new JSONArray(pic_uris).toString());
		}
		// The content must be non-empty for every account.
		if (TextUtils.isEmpty(editInformContentValue.getText().toString())) {
			isValid = false;
		} else {
			isRecord = true;
			tmpDomain.setReport_content(editInformContentValue.getText()
					.toString());
		}
		// Nothing is saved until at least one field has a value, so an empty form does not
		// overwrite an earlier draft.
		if (isRecord && getActivity() != null) {
			IMSharedPreferencesUtils.saveInformTmpHistory(getActivity(),
					tmpDomain.toString());
		}
		return isValid;
	}

}
