/*
 * Runs one of two ViewPager pages, chosen by the "position" argument: page 0 is a feedback form
 * (contact, type, content, optional picture) and page 1 is an expandable list of past feedback
 * with replies. On the form, each edit calls verifyInput, which enables or disables submit and
 * also saves a draft into tmpDomain and shared preferences; initReadyingCommentView reads that
 * draft back. A picture goes through a permission check, the system picker and onActivityResult,
 * then an upload; the server path lands in pic_uris and the local URI in tmp_pic_uris. A
 * successful submit clears the draft, sets the host's new-submit flag and switches to page 1. On
 * that page, the page-change listener then calls requireData, which parses, marks unread, sorts
 * and loads the history.
 */
package com.lanveria.customer.service.comments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseComponentActivity;
import com.lanveria.customer.service.adapter.LanveriaKefuCommentExpandedAdapter;
import com.lanveria.customer.service.adapter.LanveriaKefuTabIndectorAdapter;
import com.lanveria.customer.service.bean.IMUserAdviceDomain;
import com.lanveria.customer.service.bean.IMUserCommentAdditionDomain;
import com.lanveria.customer.service.bean.IMUserHistoryAdviceDomain;
import com.lanveria.customer.service.entity.ExpandedChildEntity;
import com.lanveria.customer.service.entity.ExpandedParentEntity;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as touch listener for the type field so a tap opens the type picker, and as input listener
 * for LanveriaValiditedItemLayout, which calls isValid and afterTextChanged back with the layout's
 * view id.
 */
public class LanveriaKefuCommentsViewPagerFragment extends Fragment implements View.OnTouchListener,LanveriaValiditedItemLayout.OnInputListener{

    private static final String TAG = "MenuFragment";

    /**
     * Argument key for the page index; newInstance writes it and onCreate reads it, so the index
     * survives re-creation of the fragment by the framework.
     */
    private static final String VIEWPAGER_ARGS_POSITION = "position";

    private ExpandableListView mainlistview;
    private LanveriaKefuCommentExpandedAdapter mExpandedAdapter;

    private View responseCommentView;

    private EditText editCommentContent;
    private LanveriaValiditedItemLayout editCommentTypePicker;
    private LanveriaValiditedItemLayout editCommentControl;
    private Button btnCommentSubmit;
    private RelativeLayout layoutCommentScreenshot;
    private RelativeLayout layoutCommentScreenpicture;
    private ImageButton btnCommentPickPicture;
    private ImageView imgPictureShow;

    /**
     * 0 selects the form page and 1 the history page; it is read from the arguments in onCreate
     * before onCreateView switches on it.
     */
    private int pagePosition = 0;
    /**
     * True only when the current user config's comment control equals "phone"; it decides whether
     * the single contact field is treated as phone or as mail in restore, verifyInput, submit and
     * the history adapter.
     */
    private boolean isShowPhone;

    /**
     * Server download URIs of uploaded pictures; addPictureUris keeps at most one entry. Both
     * lists are created only in case 0 of onCreateView, so on the history page they stay null,
     * which the add methods check for.
     */
    private List<String> pic_uris = null;
    /**
     * Local content URIs of pictures shown in the preview; unlike pic_uris this list grows with
     * every successful showPicture call until clearState empties it.
     */
    private List<String> tmp_pic_uris = null;

    private IMFileUploadHelper mFileUploadHelper;

    private String tmpCacheUri;
    private String downloadPictureUri;

    /**
     * Draft snapshot that verifyInput fills field by field and saves as a string; clearState
     * replaces it with a fresh instance.
     */
    private IMUserAdviceDomain tmpDomain;

    /**
     * Shared click handler: the submit button sends the form, while both the pick button and the
     * preview image start picture selection.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.lanveria_kefu_id_comment_submit) {
                submit();
            } else if (viewId == R.id.lanveria_kefu_id_pick_picture_btn_comment || viewId == R.id.lanveria_kefu_id_picture_show_comment) {
                showPicture();
            }
        }
    };

    /**
     * Only the position is put in the arguments, because onCreate reads nothing else from them.
     */
    public static LanveriaKefuCommentsViewPagerFragment newInstance(int position , int pageMode , LanveriaKefuTabIndectorAdapter adapter) {
        LanveriaKefuCommentsViewPagerFragment f = new LanveriaKefuCommentsViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt(VIEWPAGER_ARGS_POSITION, position);
        f.setArguments(args);
        return f;

    }

    /**
     * Expects arguments set through newInstance; getArguments() is dereferenced directly.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mFileUploadHelper = new IMFileUploadHelper(getActivity());
        pagePosition = getArguments().getInt(VIEWPAGER_ARGS_POSITION);

        // Evaluated once here, before onCreateView, because the draft restore and the history
        // adapter constructor both read the flag.
        isShowPhone();

        Log.d("lanveria_kefu","onCreate go in pagePosition="+pagePosition);
    }

    private void isShowPhone() {
        String commentControl = LanveriaConversation.getInstance().getCurrentUserConfig().getCommentControl();
        isShowPhone = "phone".equals(commentControl);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private View commentingView;

    /**
     * Inflates the layout for pagePosition and wires it; the form page also restores any saved
     * draft during this call.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d("lanveria_kefu","onCreateView go in pagePosition="+pagePosition+";this="+this);
        View view = null;
        switch (pagePosition) {
        case 0:
            // The lists must exist before initReadyingCommentView runs, because the draft restore
            // adds pictures into them.
            pic_uris = new ArrayList<String>();
            tmp_pic_uris = new ArrayList<String>();
            commentingView = inflater.inflate(R.layout.lanveria_kefu_ready_comments, null);
            initReadyingCommentView();
            view = commentingView;

            break;
        case 1:
            responseCommentView = inflater.inflate(R.layout.lanveria_kefu_response_listview, null);
            initResponseCommentView();
            view = responseCommentView;
            break;

        default:
            // Any other position returns whatever commentingView already holds on this instance.
            view = commentingView;
            break;
        }

        return view;
    }

    private View titleView;

    /**
     * Binds the form widgets, attaches listeners and then restores a saved draft, so the restored
     * text reaches the same validation path as typed text.
     */
    private void initReadyingCommentView(){

        titleView = commentingView.findViewById(R.id.lanveria_kefu_id_comment_layout);
        editCommentControl = (LanveriaValiditedItemLayout) titleView.findViewById(R.id.bvitem_control_id);
        editCommentTypePicker = (LanveriaValiditedItemLayout) titleView.findViewById(R.id.bvitem_type_id);
        editCommentContent = (EditText) titleView.findViewById(R.id.lanveria_kefu_id_content_value);
        layoutCommentScreenshot = (RelativeLayout) commentingView.findViewById(R.id.lanveria_kefu_id_screenshot_comment);
        btnCommentPickPicture = (ImageButton) commentingView.findViewById(R.id.lanveria_kefu_id_pick_picture_btn_comment);
        layoutCommentScreenpicture = (RelativeLayout) commentingView.findViewById(R.id.lanveria_kefu_id_screenshot_picture_comment);
        imgPictureShow = (ImageView) commentingView.findViewById(R.id.lanveria_kefu_id_picture_show_comment);
        btnCommentSubmit = (Button) commentingView.findViewById(R.id.lanveria_kefu_id_comment_submit);
        // Submit starts disabled; only a passing verifyInput turns it on.
        btnCommentSubmit.setEnabled(false);
        editCommentContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
        btnCommentSubmit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);

        editCommentControl.setInputListener(this);
        // The touch listener sits on the inner edit text of the type layout, whose id onTouch
        // checks before opening the picker.
        editCommentTypePicker.getEidtText().setOnTouchListener(this);
        btnCommentPickPicture.setOnClickListener(mOnClickListener);
        imgPictureShow.setOnClickListener(mOnClickListener);
        btnCommentSubmit.setOnClickListener(mOnClickListener);

        // Every change to the content text re-runs verifyInput, which both toggles the button and
        // saves the draft.
        editCommentContent.addTextChangedListener(new TextWatcher() {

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
                if(verifyInput()){
                    btnCommentSubmit.setEnabled(true);
                    btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
                }else{
                    btnCommentSubmit.setEnabled(false);
                    btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
                }
            }


        });

        // A fresh draft object must exist before restore, since setting restored text triggers
        // verifyInput, which writes into tmpDomain.
        tmpDomain = new IMUserAdviceDomain();
        String history = IMSharedPreferencesUtils.getCommentTmpHistory(getActivity());
        Log.d(TAG,"----------reset value is history:"+history);
        // The draft is the JSON string saved by verifyInput with keys content, phone, mail,
        // advise_type, advise_pics and advise_tmp_pics; an empty string, as written by clearState,
        // skips restore.
        if(!TextUtils.isEmpty(history)){
            try {
                JSONObject jobj = new JSONObject(history);
                String content = jobj.optString("content");
                String phone = jobj.optString("phone");
                int type = jobj.optInt("advise_type");
                String mail = jobj.optString("mail");

                // Mail is written first and replaced by phone when isShowPhone, so the shared
                // contact field ends up showing the value matching the current mode.
                editCommentControl.setEditText(mail);
                if (isShowPhone) {
                    editCommentControl.setEditText(phone);
                }

                String advise_pics = jobj.optString("advise_pics");
                String advise_tmp_pics = jobj.optString("advise_tmp_pics");
                // Each stored download URI goes through addPictureUris, which clears before
                // adding, so only the last array entry survives.
                if (!TextUtils.isEmpty(advise_pics)) {
                    JSONArray mUrlArrays = new JSONArray(advise_pics);
                    for (int i = 0; i < mUrlArrays.length(); i++) {
                        addPictureUris(mUrlArrays.getString(i));
                    }
                }

                // When the stored type maps to EXCEPTION, its text goes in as a hint rather than
                // content, so the type field holds no value and the type check does not pass.
                LanveriaKefuCommentType mCommentsType = LanveriaKefuCommentType.transform(type);
                if (mCommentsType == LanveriaKefuCommentType.EXCEPTION) {
                    editCommentTypePicker.getEidtText().setHint(mCommentsType.toString());
                } else {
                    editCommentTypePicker.setEditText(mCommentsType.toString());
                }
                editCommentContent.setText(content);
                // Each stored local URI is resolved to a file again. The picture layout starts
                // visible, and any missing file switches back to the screenshot placeholder. The
                // switch sticks, because showPicture never changes visibility. Files that still
                // exist are re-shown, which also rebuilds tmp_pic_uris.
                if (!TextUtils.isEmpty(advise_tmp_pics)) {
                    JSONArray mPicArrays = new JSONArray(advise_tmp_pics);
                    int len = mPicArrays.length();
                    layoutCommentScreenshot.setVisibility(View.GONE);
                    layoutCommentScreenpicture.setVisibility(View.VISIBLE);
                    for (int i = 0; i < len; i++) {
                        Uri tmpPhotoUri = Uri.parse(mPicArrays.getString(i));
                        File pictureFile = IMImageUtils.obtainPicturePath(getActivity(), tmpPhotoUri);
                        if (pictureFile == null || !pictureFile.exists()) {
                            layoutCommentScreenshot.setVisibility(View.VISIBLE);
                            layoutCommentScreenpicture.setVisibility(View.GONE);
                            continue;
                        }
                        showPicture(tmpPhotoUri, pictureFile);
                    }
                } else {
                    layoutCommentScreenshot.setVisibility(View.VISIBLE);
                    layoutCommentScreenpicture.setVisibility(View.GONE);
                }
                // Re-checks the restored fields once, because the restore may not have touched the
                // content text and so may not have fired the watcher.
                if (verifyInput()) {
                    btnCommentSubmit.setEnabled(true);
                    btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
                } else {
                    btnCommentSubmit.setEnabled(false);
                    btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
                }
            } catch (Exception e) {
                // On any parse or restore error the placeholder layout is shown; fields already
                // filled before the error keep their values.
                layoutCommentScreenshot.setVisibility(View.VISIBLE);
                layoutCommentScreenpicture.setVisibility(View.GONE);
                Log.d(TAG,"----------reset value is error:"+e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the contact is empty or valid, the type layout reports valid input
     * and the content is non-empty. For example: empty contact, valid type and content "abc" give
     * true. Every accepted field is also copied into tmpDomain, and the draft is saved if at least
     * one field was recorded, so a half-filled form still persists.
     */
    private boolean verifyInput(){

        boolean isValid = true;
        boolean isRecord = false;
        // An empty contact is accepted, so the contact is optional; a non-empty one must pass the
        // layout's own validity check.
        if(TextUtils.isEmpty(editCommentControl.getText()) || editCommentControl.isInputValid()){
            isRecord = true;
            if(isShowPhone){
                tmpDomain.setPhone(editCommentControl.getText().toString().trim());
            }else{
                tmpDomain.setMail(editCommentControl.getText().toString().trim());
            }
        }else{
            isValid = false;
        }
        if(editCommentTypePicker.isInputValid()){
            isRecord = true;
            tmpDomain.setAdvise_type(LanveriaKefuCommentType.transform(editCommentTypePicker.getEidtText().getText().toString()).val());
        }else{
            isValid = false;
        }
        if(!TextUtils.isEmpty(editCommentContent.getText())){
            isRecord = true;
            tmpDomain.setContent(editCommentContent.getText().toString().trim());
        }else{
            isValid = false;
        }
        // Picture lists are written to the draft only while the picture layout is visible, i.e.
        // after a pick or a successful restore.
        if(layoutCommentScreenpicture.getVisibility() == View.VISIBLE){
            isRecord = true;
            tmpDomain.setAdvise_tmp_pics(new JSONArray(tmp_pic_uris).toString());
            tmpDomain.setAdvise_pics(new JSONArray(pic_uris).toString());
        }
        // Checks for a host activity because this runs from text callbacks that may fire while the
        // fragment is detached.
        if(isRecord && getActivity() != null){
            IMSharedPreferencesUtils.saveCommentTmpHistory(getActivity(), tmpDomain.toString());
        }

        return isValid;
    }

    /**
     * Sets up the history list with an empty adapter, loads the data, and registers the
     * page-change and group-click listeners on the host.
     */
    private void initResponseCommentView(){

        mainlistview = (ExpandableListView) responseCommentView.findViewById(R.id.lanveria_kefu_id_inform_listview);
        mainlistview.setEmptyView(responseCommentView.findViewById(R.id.layout_show_upfloor));
        mainlistview.setGroupIndicator(null);
        // The host activity must be a LanveriaKefuCommentsActivity; the adapter starts with null
        // contents that requireData fills in.
        mExpandedAdapter = new LanveriaKefuCommentExpandedAdapter(this, null, null,(LanveriaKefuCommentsActivity)getActivity(),isShowPhone);
        mainlistview.setAdapter(mExpandedAdapter);
        // The first load passes false, so the result updates the unread badge count instead of
        // only notifying the adapter.
        requireData(false);
        ((BaseComponentActivity) getActivity()).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                if (pos == 1 ) {
                    if(((BaseComponentActivity) getActivity()).isNewSubmit()){
                        requireData(true);
                        ((BaseComponentActivity) getActivity()).setNewSubmit(false);
                    }
                    ((BaseComponentActivity) getActivity()).updateMessageNumbers(0);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Opening an unread group marks it read and saves the clicked state through the menu
        // message manager. The saved values are the child's number, its reply text and the count
        // of additional messages. Returning false keeps the list's default expand and collapse.
        mainlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Reads the group's first child, which holds the number, reply and additional
                // messages for that feedback item.
                ExpandedChildEntity childEntity = (ExpandedChildEntity) mExpandedAdapter
                    .getChild(groupPosition, 0);
                ExpandedParentEntity parentEntity = (ExpandedParentEntity) mExpandedAdapter
                    .getGroup(groupPosition);
                if (parentEntity.isUnreadable()) {
                    parentEntity.setUnreadable(false);
                    int addtionalDomainSize = 0;
                    // Additional messages may be absent, in which case zero is recorded as their
                    // count.
                    if(childEntity.getAddtionalDomain() != null){
                        addtionalDomainSize = childEntity.getAddtionalDomain().size();
                    }
                    ((LanveriaKefuCommentsActivity)getActivity()).getMenuMessageManager()
                        .savaMenuHistoryItemClickedNum(IMMenuMessageStatusManager.MenuType.COMMENT,
                                childEntity.getShowNum(),childEntity.getShowCallBack(),addtionalDomainSize);
                    mExpandedAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    /**
     * Fetches the feedback history and rebuilds the adapter. When isNotify is true the adapter is
     * notified; when false the host's unread badge is updated with the computed count.
     */
    public void requireData(final boolean isNotify) {
        // Requests history with arguments 0 and 50; the result arrives on the callback below.
        mFileUploadHelper.obtainUserAdviceHistroy(0, 50, new StringCallback() {

            @Override
            public void onResponse(String data) {

                Log.d(TAG, "obtainUserAdviceHistroy success isNotify=" + isNotify + ";data=" + data);
                // The response may arrive after the fragment detached; the callback then does
                // nothing but log.
                if (getActivity() == null) {
                    Log.d(TAG, "------------requireData activity is null");
                } else {

                    try {

                        if (!TextUtils.isEmpty(data)) {
                            JSONObject response = new JSONObject(data);
                            // A missing code defaults to -1, so only an explicit 0 is treated as
                            // success.
                            int code = response.optInt("code", -1);
                            if (code == 0) {
                                JSONArray lastCount = response.optJSONArray("data");
                                if (lastCount != null && getActivity() != null) {
                                    // Existing rows are dropped before the rebuild, so a refresh
                                    // never duplicates entries.
                                    mExpandedAdapter.clearData();//clear for refreshing
                                    Log.d(TAG, "obtainUserAdviceHistroy lastCount : data.length()：" + lastCount.length());
                                    // Holds the current item's additional replies; it is reset to
                                    // null after each item so an item without replies never
                                    // inherits the previous one's list.
                                    List<IMUserCommentAdditionDomain> addMsges = null;
                                    int len = lastCount.length();
                                    if(len > 0){
                                        List<IMUserHistoryAdviceDomain> msges = new LinkedList<IMUserHistoryAdviceDomain>();
                                        List<Map<Pair<Integer, String>, Boolean>> repliedMsgs = new ArrayList<Map<Pair<Integer, String>, Boolean>>();
                                        Map<Integer, Integer> repliesNumMap = new HashMap<Integer, Integer>();
                                        for (int i = 0; i < len; i++) {
                                            int repliesNums = 0;
                                            // Each item is parsed in its own try, so one malformed
                                            // entry is skipped and the rest still load.
                                            try {
                                                JSONObject jobj = lastCount.optJSONObject(i);
                                                String gid = jobj.optString("gid");
                                                String site_id = jobj.optString("client_id");
                                                // The gid field is read into both gid and
                                                // station_id, and client_id into site_id, for the
                                                // Builder call below.
                                                String station_id = jobj.optString("gid");
                                                int id = jobj.optInt("id");
                                                String content = jobj.optString("content");
                                                long clock = jobj.optLong("clock");
                                                String reply = jobj.optString("reply");
                                                String mail = jobj.optString("mail");
                                                String phone = jobj.optString("phone");
                                                int advise_type = jobj.optInt("advise_type");
                                                JSONArray replies = jobj.optJSONArray("replies");
                                                // By default the map holds only the top-level reply
                                                // keyed by id, marked false; when replies exist, the
                                                // manager's last-message map replaces it.
                                                Map<Pair<Integer, String>, Boolean> repliesMap = new HashMap<Pair<Integer, String>, Boolean>();
                                                repliesMap.put(new Pair<Integer, String>(id, reply), false);
                                                repliesNumMap.put(id,repliesNums);
                                                if (replies != null) {
                                                    repliesNums = replies.length();
                                                    Log.d(TAG, "obtainUserAdviceHistroy getAddtionReply : repliesNums：" + repliesNums);
                                                    if (repliesNums > 0) {
                                                        addMsges = ((LanveriaKefuCommentsActivity) getActivity())
                                                            .getMenuMessageManager()
                                                            .getCommentHistoryMsg(
                                                                    repliesNums, replies, false);
                                                        repliesMap = ((LanveriaKefuCommentsActivity) getActivity())
                                                            .getMenuMessageManager()
                                                            .getCommentHistoryLastMsg(
                                                                    repliesNums, addMsges);
                                                        Log.d(TAG, "get lastReply: " + reply);
                                                        repliesNumMap.put(id,repliesNums);
                                                    }
                                                }
                                                repliedMsgs.add(repliesMap);
                                                // Whether the item counts as unread is decided by
                                                // the menu message manager from the id, the reply
                                                // text, the reply map and the reply count.
                                                boolean unread = ((LanveriaKefuCommentsActivity) getActivity())
                                                    .getMenuMessageManager()
                                                    .isMsgValidate(IMMenuMessageStatusManager.MenuType.COMMENT, String.valueOf(id), reply,
                                                                  repliesMap, repliesNums);

                                                IMUserHistoryAdviceDomain domain = new IMUserHistoryAdviceDomain
                                                    .Builder(gid,site_id, station_id)
                                                    .id(id)
                                                    .content(content)
                                                    .clock(clock)
                                                    .mail(mail)
                                                    .phone(phone)
                                                    .reply(reply)
                                                    .isUnReadable(unread)
                                                    .type(LanveriaKefuCommentType.transform(advise_type).toString())
                                                    .addtionalDomain(addMsges)
                                                    .build();
                                                msges.add(domain);
                                                addMsges = null;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The total unread count is computed over all items from
                                        // the collected reply maps and per-id reply counts.
                                        int unreadableNums = ((LanveriaKefuCommentsActivity) getActivity())
                                            .getMenuMessageManager()
                                            .getCommentUnreadableNums(IMMenuMessageStatusManager.MenuType.COMMENT, repliedMsgs, repliesNumMap);

                                        // newest first, by descending id
                                        Collections.sort(msges,new Comparator<IMUserHistoryAdviceDomain>(){

                                            @Override
                                            public int compare(IMUserHistoryAdviceDomain first,
                                                    IMUserHistoryAdviceDomain second) {
                                                // Ids are boxed so compareTo can be used; comparing
                                                // second to first gives descending order, e.g. ids
                                                // 3, 7, 5 become 7, 5, 3.
                                                Integer firstId = first.getId();
                                                Integer secondId = second.getId();
                                                return secondId.compareTo(firstId);
                                            }

                                        });
                                        if (msges.size() == 0) {
                                            Log.d(TAG, "--------obtainComment history size is zero");
                                        } else {
                                            Log.d(TAG, " data.length()：" + lastCount.length() + ";unreadadbleNums="+ unreadableNums);
                                            // The first load reports the unread count to the host
                                            // badge; a refresh only notifies the adapter, which
                                            // was cleared above.
                                            if (!isNotify) {
                                                ((LanveriaKefuCommentsActivity) getActivity())
                                                    .updateMessageNumbers(unreadableNums);
                                            } else {
                                                mExpandedAdapter.notifyDataSetChanged();
                                            }
                                            // The sorted list becomes the adapter contents through
                                            // the list overload of addHistory.
                                            addHistory(msges);
                                        }
                                    }

                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            // Network failure only logs, so the list keeps whatever it showed before.
            @Override
            public void onError(Call call, Exception e) {
                Log.e(TAG, "obtainUserAdviceHistroy failed.");
                e.printStackTrace();
            }
        });
    }

    /**
     * Appends one feedback item as a parent and child pair. Unlike the list overload it sets no
     * phone, type, additional messages or unread flag.
     */
    public void addHistory(IMUserHistoryAdviceDomain domain) {
        ExpandedParentEntity p=new ExpandedParentEntity();
        ExpandedChildEntity c=new ExpandedChildEntity();
        p.setMsg(domain.getContent());
        c.setShowNum(""+domain.getId());
        c.setShowContent(domain.getContent()); //反馈内容
        c.setShowEmail(domain.getMail());

        String reply = domain.getReply();

        if(TextUtils.isEmpty(reply)){
            // Without a reply the child shows a default reply text from resources.
            c.setShowCallBack(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
        }else{
            c.setShowCallBack(reply); //反馈回复
        }
        // A long concatenated to a string is never empty, so the date is always set from the clock
        // value.
        if(!TextUtils.isEmpty(""+domain.getClock())){
            p.setDate(domain.getClock()); //时间戳
        }
        mExpandedAdapter.addItem(p, c);
    }

    /**
     * Builds parallel parent and child lists, where index i of each describes the same feedback,
     * and passes both to the adapter in one call.
     */
    public void addHistory(List<IMUserHistoryAdviceDomain> domains) {
        List<ExpandedParentEntity>pList=new ArrayList<ExpandedParentEntity>();
        List<ExpandedChildEntity>cList=new ArrayList<ExpandedChildEntity>();
        for(IMUserHistoryAdviceDomain domain : domains){
            ExpandedParentEntity p=new ExpandedParentEntity();
            ExpandedChildEntity c=new ExpandedChildEntity();
            p.setMsg(domain.getContent());
            c.setShowEmail(domain.getMail());
            c.setShowNum(""+domain.getId());
            c.setShowContent(domain.getContent()); //反馈内容
            c.setShowPhoneNum(domain.getPhone());
            c.setShowType(domain.getAdvise_type());
            c.setAddtionalDomain(domain.getAddtionDomain());
            String reply = domain.getReply();

            if(TextUtils.isEmpty(reply)){
                c.setShowCallBack(getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
            }else{
                c.setShowCallBack(reply); //反馈回复
            }
            if(!TextUtils.isEmpty(""+domain.getClock())){
                p.setDate(domain.getClock()); //时间戳
            }
            // Carries the unread state computed in requireData onto the group, which the
            // group-click listener later checks and clears.
            p.setUnreadable(domain.isUnReadable());
            pList.add(p);
            cList.add(c);
        }
        mExpandedAdapter.initExpandedAdapterContents(pList, cList, false);
    }

    // read picture form sdcard

    private void showPicture() {

        // REQUEST_IMAGE_ACTIVITY_REQUEST_CODE is both the permission request code and the picker
        // request code checked in onActivityResult.
        if (IMPermissionUtils.checkPermission(getActivity(), this, Manifest.permission.READ_EXTERNAL_STORAGE, Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE)) {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // If no app can handle the pick intent, nothing happens and no picker is launched.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(intent, Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult ---------requestCode=" + requestCode);
        // Only a successful result for the picker code is handled; the placeholder is swapped for
        // the picture layout before the upload starts.
        if (requestCode == Constant.REQUEST_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            layoutCommentScreenshot.setVisibility(View.GONE);
            layoutCommentScreenpicture.setVisibility(View.VISIBLE);
            Uri fullPhotoUri = data.getData();
            uploadCommentPicture(fullPhotoUri);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the URI to a file; if the file exists, it uploads it and shows the preview at once.
     * Otherwise the preview shows the default icon.
     */
    private void uploadCommentPicture(Uri fullPhotoUri) {

        File pictureFile = IMImageUtils.obtainPicturePath(getActivity(), fullPhotoUri);

        if (pictureFile != null && pictureFile.exists() &&mFileUploadHelper != null) {

            // Indeterminate, non-cancelable dialog that each upload callback path dismisses,
            // except when the fragment has detached.
            final ProgressDialog myDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.lanveria_kefu_submiting), true, false);

            mFileUploadHelper.uploadAppointImage(pictureFile, new StringCallback() {

                @Override
                public void onError(Call call, Exception e) {
                    Log.e(TAG, "uploadAppointImage onError:" + e);
                    if (getActivity() == null) {
                        Log.d(TAG, "------------uploadInformPicture activity is null");
                        return;
                    }
                    myDialog.dismiss();
                    String informFailedContent = getActivity().getResources().getString(
                            R.string.lanveria_kefu_inform_upload_picture_failed);
                    Toast.makeText(getActivity(), informFailedContent, Toast.LENGTH_SHORT).show();
                    layoutCommentScreenshot.setVisibility(View.VISIBLE);
                    layoutCommentScreenpicture.setVisibility(View.GONE);
                }

                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "uploadAppointImage onResponse:" + response);
                    if (getActivity() == null) {
                        Log.d(TAG, "------------uploadInformPicture activity is null");
                    } else {
                        myDialog.dismiss();
                        try {
                            JSONObject jobj = new JSONObject(response);
                            int code = jobj.optInt("code", -1);
                            // Success needs code 0 and a non-empty "file". The download URI is
                            // FILE_UPLOAD_HOST followed by that path, e.g. host plus "img/a.png".
                            if (code == 0) {
                                String fileShortPath = jobj.optString("file");
                                String desc = jobj.optString("desc");
                                Log.d(TAG, "uploadAppointImage onResponse desc:" + desc + ";fileShortPath=" + fileShortPath);
                                if (!TextUtils.isEmpty(fileShortPath)) {
                                    String downloadUri = Constant.FILE_UPLOAD_HOST + fileShortPath;
                                    setDownloadPictureUri(downloadUri);
                                    addPictureUris(downloadUri);
                                    // Re-validates so the new picture list is saved in the draft
                                    // and the submit button is refreshed.
                                    validateLegality();
                                } else {
                                    Log.e(TAG, "uploadAppointImage filename is empty:");
                                    // Reuses onError for the failure UI; with null arguments only
                                    // the log shows "null".
                                    onError(null, null);
                                }

                            } else {
                                Log.e(TAG, "uploadAppointImage return code :" + code);
                                onError(null, null);
                            }

                        } catch (JSONException e1) {

                            // A malformed response shows the failure toast here and then runs
                            // onError for the layout reset.
                            Log.e(TAG, "uploadAppointImage onError:" + e1.getMessage());
                            myDialog.dismiss();
                            String informFailedContent = getActivity().getResources().getString(
                                    R.string.lanveria_kefu_inform_upload_picture_failed);
                            Toast.makeText(getActivity(), informFailedContent, Toast.LENGTH_SHORT).show();
                            onError(null, null);

                        }
                    }
                }

            });

            // The preview is shown right away while the upload is still running.
            showPicture(fullPhotoUri, pictureFile);

        } else {
            Picasso.with(getActivity())
                    .load(R.drawable.lanveria_kefu_panel_pic_icon)
                    .into(imgPictureShow);
        }
    }

    /**
     * Reads only the image bounds from the content URI, asks IMImageUtils for a sample size toward
     * 300 by 300 and for the EXIF rotation of the file. Picasso then loads the image at that
     * reduced size, rotated, bypassing the memory cache. For example, if the sample size is 4, a
     * 1200 by 900 image loads at 300 by 225.
     */
    public void showPicture(Uri fullPhotoUri, File pictureFile) {

        InputStream is = null;
        try {
            is = getActivity().getContentResolver().openInputStream(fullPhotoUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            int sampleSize = IMImageUtils.calculateInSampleSize(options, 300, 300);
            int degree = IMImageUtils.readPictureDegree(pictureFile.getAbsolutePath());
            Picasso.with(getActivity())
                    .load(fullPhotoUri)
                    .placeholder(R.drawable.lanveria_kefu_panel_pic_icon)
                    .resize(options.outWidth / sampleSize, options.outHeight / sampleSize)
                    .rotate(degree)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imgPictureShow);
            // Records the local URI only after the load request was issued, so a failed open
            // leaves both the cache URI and the list unchanged.
            setTmpCacheUri(fullPhotoUri.toString());
            addTmpPictureUris(fullPhotoUri.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, whether or not the bounds decode succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setTmpCacheUri(String tmpCacheUri) {

        this.tmpCacheUri = tmpCacheUri;
    }

    /**
     * Appends the local URI, ignoring empty values and the null list of the history page.
     */
    public void addTmpPictureUris(String uri) {

        if (tmp_pic_uris != null && !TextUtils.isEmpty(uri)) {
            tmp_pic_uris.add(uri);
        }
    }

    /**
     * Clears before adding, so the list holds only the latest upload and a new picture replaces
     * the earlier one.
     */
    public void addPictureUris(String uri) {

        if (pic_uris != null && !TextUtils.isEmpty(uri)) {
            pic_uris.clear();
            pic_uris.add(uri);
        }
    }

    public void setDownloadPictureUri(String downloadPictureUri) {

        this.downloadPictureUri = downloadPictureUri;
    }

    /**
     * Builds a new advice from the current widget values rather than from tmpDomain. The contact
     * goes to phone or mail by isShowPhone with the other set to "", and the pictures are sent as
     * a JSON array string, "[]" when there are none.
     */
    private void submit() {
        IMUserAdviceDomain advice = new IMUserAdviceDomain();
        advice.setContent(editCommentContent.getText().toString().trim());
        advice.setAdvise_type(LanveriaKefuCommentType.transform(editCommentTypePicker.getEidtText().getText().toString()).val());
        if (isShowPhone) {
            advice.setPhone(editCommentControl.getText().toString().trim());
            advice.setMail("");
        } else {
            advice.setMail(editCommentControl.getText().toString().trim());
            advice.setPhone("");
        }
        advice.setAdvise_pics(new JSONArray(pic_uris).toString());
        // Blocking dialog dismissed by either callback path.
        final ProgressDialog myDialog = ProgressDialog.show(getActivity(), "", getString(R.string.lanveria_kefu_submiting),
                true, false);
        mFileUploadHelper.submitUserAdvise(advice, new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {

                Log.d(TAG, "submitUserAdvise onError:" + e);
                myDialog.dismiss();
                Toast.makeText(
                        getActivity(),
                        getString(R.string.lanveria_kefu_submit_complain_fail),
                        Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onResponse(String response) {

                Log.d(TAG, "submitUserAdvise onResponse:" + response);
                try {
                    JSONObject jobj = new JSONObject(response);
                    int code = jobj.optInt("code", -1);

                    String desc = jobj.optString("desc", "");
                    // On code 0 the form and saved draft are cleared. The host is flagged and
                    // switched to page 1, so its page listener re-fetches the history.
                    if (code == 0) {
                        Log.d(TAG, "submitUserAdvise success desc=" + desc);
                        myDialog.dismiss();
                        clearState();
                        ((BaseComponentActivity) getActivity()).setNewSubmit(true);
                        ((BaseComponentActivity) getActivity()).setCurrentItem(1);
                    } else {
                        // Any non-zero code is handled like a network error: the dialog is
                        // dismissed and a failure toast is shown.
                        onError(null, null);
                    }
                } catch (JSONException e) {
                    // A malformed response also goes through onError for the same dismiss and
                    // toast.
                    onError(null, e);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        },getActivity());
    }

    /**
     * Resets all form fields, picture lists and the draft object, and stores "" as the saved draft
     * so the next restore finds nothing to load.
     */
    private void clearState() {

        editCommentContent.setText("");
        // Clearing the layouts may fire their change callbacks; the saved draft is overwritten
        // with "" at the end, after any re-save.
        editCommentTypePicker.setEditText("");
        editCommentControl.setEditText("");
        btnCommentSubmit.setEnabled(false);
        btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        layoutCommentScreenpicture.setVisibility(View.GONE);
        layoutCommentScreenshot.setVisibility(View.VISIBLE);
        pic_uris.clear();
        tmp_pic_uris.clear();
        tmpDomain = new IMUserAdviceDomain();
        if(getActivity() != null){
            Log.d(TAG,"----------clearState comment history:");
            IMSharedPreferencesUtils.saveCommentTmpHistory(getActivity(), "");
        }

    }

    /**
     * Returns true when s has text; isValid treats that result as valid content.
     */
    private boolean isContentEmpty(String s){
        return !TextUtils.isEmpty(s);
    }

    public boolean isEmail(String email) {

        String pattern = "^[a-zA-Z0-9._%+-]+@(?!.*\\.\\..*)[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Accepts exactly 11 digits starting with 13, 15, 17 or 18; "13812345678" matches and
     * "16612345678" fails.
     */
    public boolean isMobileNO(String mobiles) {

        Pattern p = Pattern
                .compile("^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    /**
     * Called by a LanveriaValiditedItemLayout with its id. The contact must be a mobile number or
     * an email unless Constant.isAbroad, which accepts anything. The content id is valid when
     * non-empty, and every other id is valid.
     */
    @Override
    public boolean isValid(int viewId,String s) {
        boolean valid = false;
        if(viewId == R.id.bvitem_control_id){
            if(!Constant.isAbroad){
                if(isMobileNO(s)||isEmail(s)){
                    valid = true;
                }
            }else{
                valid = true;
            }

        }else if(viewId == R.id.lanveria_kefu_id_content_value){
            if(!isContentEmpty(s)){
                valid = false;
            }else{
                valid = true;
            }
        }else{
            valid = true;
        }
        return valid;
    }

    @Override
    public void afterTextChanged(Editable s) {
        validateLegality();
    }

    /**
     * Runs verifyInput, which also saves the draft, and sets the submit button's enabled state and
     * background to match.
     */
    public void validateLegality() {

        if(verifyInput()){
            btnCommentSubmit.setEnabled(true);
            btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_submit_click);
        }else{
            btnCommentSubmit.setEnabled(false);
            btnCommentSubmit.setBackgroundResource(R.drawable.lanveria_kefu_voice_rcd_btn_pressed);
        }
    }


    /**
     * On finger lift over the type field, opens the type picker. The chosen text is written into
     * the field and the form is re-validated. Returning false lets the field handle the touch as
     * well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP){
            int viewId =v.getId();
            if (viewId == R.id.lanveria_kefu_id_comment_type_value) {
                LanveriaKefuCommentTypePicker dialog = new LanveriaKefuCommentTypePicker(
                        getActivity(),
                        new LanveriaKefuCommentTypePicker.CommentTypePickerListener() {

                            @Override
                            public void getType(String date) {
                                Log.i(TAG, "getType="+date);
                                editCommentTypePicker.getEidtText().setText(date);
                                validateLegality();
                            }
                        });
                dialog.show();

            }
        }

        return false;
    }
}
