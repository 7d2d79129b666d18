/*
 * Supplies the emoticon picker and converts emoticon codes in chat text. The constructor inflates
 * five GridViews, each backed by a SimpleAdapter over a slice of faceIDArrays. The
 * getEmotionItemMapsForGridView methods build those slices lazily. Every grid's item clicks go to
 * the Context, so that Context must implement AdapterView.OnItemClickListener. getInstance hands
 * out one shared instance until clear drops it, while the static methods work on text: addSmiles
 * and getSmiledText lay images over codes, faceToCN swaps codes for description strings, and
 * CNtoFace maps bracketed descriptions back to codes through faceMap.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lanveria.customer.service.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KFEmotionMaps {

	private Context context;
	private List<Map<String, Integer>> listGrid1;
	private List<Map<String, Integer>> listGrid2;
	private List<Map<String, Integer>> listGrid3;
	private List<Map<String, Integer>> listGrid4;
	private List<Map<String, Integer>> listGrid5;

	private GridView mGridView1;
	private GridView mGridView2;
	private GridView mGridView3;
	private GridView mGridView4;
	private GridView mGridView5;
	private ArrayList<GridView> gridViews;
	private static KFEmotionMaps instance;

	/**
	 * Lazily creates the shared instance. Only the Context given to the first call is kept; later
	 * calls ignore their argument until clear resets the field.
	 */
	public static KFEmotionMaps getInstance(Context context) {
		if (instance == null) {
			instance = new KFEmotionMaps(context);
		}
		return instance;
	}
	
	/**
	 * Drops the shared instance, so the next getInstance inflates new grids bound to that call's
	 * Context.
	 */
	public static void clear() {
		if(instance != null) {
			instance = null;
		}
	}

	/**
	 * Counts delete-button slots too, so the result is 95, not the number of faces.
	 */
	public int getCurEmotionCount() {
		return faceIDArrays.length;
	}

	/**
	 * Built once when the class is initialised, which reads BaseActivity.mChatActivity, so that
	 * field must be set before this class is first used.
	 */
	public static Map<String, String> faceMap = new FaceEmotionDecribleMap();
	
	/**
	 * Public, so an instance can also be built outside getInstance. Each construction inflates
	 * five new grids and registers the Context as their click listener.
	 */
	public KFEmotionMaps(Context context) {
		this.context = context;
		initAdapter();
	}

	/**
	 * Drawable IDs in picker order, 95 entries. The delete button sits at indices 20, 41, 62, 83
	 * and 94, so each of the first four pages holds 20 faces plus delete and the last page holds
	 * 10 faces plus delete.
	 */
	public int[] faceIDArrays = new int[] { 
			IMResUtil.getResofR(context).getDrawable("appkefu_f001"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f002"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f003"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f004"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f005"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f006"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f007"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f008"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f009"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f010"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f011"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f012"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f013"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f014"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f015"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f016"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f017"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f018"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f019"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f020"),
			IMResUtil.getResofR(context).getDrawable("appkefu_del_btn_nor"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f021"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f022"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f023"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f024"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f025"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f026"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f027"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f028"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f029"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f030"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f031"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f032"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f033"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f034"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f035"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f036"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f037"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f038"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f039"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f040"),
			IMResUtil.getResofR(context).getDrawable("appkefu_del_btn_nor"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f041"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f042"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f043"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f044"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f045"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f046"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f047"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f048"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f049"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f050"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f051"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f052"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f053"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f054"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f055"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f056"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f057"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f058"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f059"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f060"),
			IMResUtil.getResofR(context).getDrawable("appkefu_del_btn_nor"),			
			IMResUtil.getResofR(context).getDrawable("appkefu_f061"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f062"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f063"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f064"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f065"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f066"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f067"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f068"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f069"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f070"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f071"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f072"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f073"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f074"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f075"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f076"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f077"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f078"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f079"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f080"),
			IMResUtil.getResofR(context).getDrawable("appkefu_del_btn_nor"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f081"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f082"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f083"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f084"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f085"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f086"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f087"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f088"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f089"),
			IMResUtil.getResofR(context).getDrawable("appkefu_f090"),
			IMResUtil.getResofR(context).getDrawable("appkefu_del_btn_nor") };

	/**
	 * Page 1 covers indices 0 to 20, with the delete button at grid position 20. The list is built
	 * once and cached, so the adapter and later callers share the same objects. Each item maps the
	 * key "image" to a drawable ID, and initAdapter binds that key to the image view.
	 */
	public List<Map<String, Integer>> getEmotionItemMapsForGridView1() {
		if (listGrid1 == null) {
			listGrid1 = new ArrayList<Map<String, Integer>>();
			for (int i = 0; i < 21; i++) {
				Map<String, Integer> listItem = new HashMap<String, Integer>();
				listItem.put("image", faceIDArrays[i]);
				listGrid1.add(listItem);
			}
		}
		return listGrid1;
	}

	/**
	 * Page 2 covers indices 21 to 41. Grid position p maps to faceIDArrays[21 + p]; for example,
	 * position 20 is index 41, the delete button.
	 */
	public List<Map<String, Integer>> getEmotionItemMapsForGridView2() {
		if (listGrid2 == null) {
			listGrid2 = new ArrayList<Map<String, Integer>>();
			for (int i = 21; i < 42; i++) {
				Map<String, Integer> listItem = new HashMap<String, Integer>();
				listItem.put("image", faceIDArrays[i]);
				listGrid2.add(listItem);
			}
		}
		return listGrid2;
	}

	/**
	 * Page 3 covers indices 42 to 62, with the delete button at grid position 20.
	 */
	public List<Map<String, Integer>> getEmotionItemMapsForGridView3() {
		if (listGrid3 == null) {
			listGrid3 = new ArrayList<Map<String, Integer>>();
			for (int i = 42; i < 63; i++) {
				Map<String, Integer> listItem = new HashMap<String, Integer>();
				listItem.put("image", faceIDArrays[i]);
				listGrid3.add(listItem);
			}
		}
		return listGrid3;
	}

	/**
	 * Page 4 covers indices 63 to 83, with the delete button at grid position 20.
	 */
	public List<Map<String, Integer>> getEmotionItemMapsForGridView4() {
		if (listGrid4 == null) {
			listGrid4 = new ArrayList<Map<String, Integer>>();
			for (int i = 63; i < 84; i++) {
				Map<String, Integer> listItem = new HashMap<String, Integer>();
				listItem.put("image", faceIDArrays[i]);
				listGrid4.add(listItem);
			}
		}
		return listGrid4;
	}

	/**
	 * Page 5 is shorter: indices 84 to 94 give 11 cells, with the delete button at position 10. An
	 * upper bound past 95 would throw ArrayIndexOutOfBoundsException, because the array has 95
	 * entries.
	 */
	public List<Map<String, Integer>> getEmotionItemMapsForGridView5() {
		if (listGrid5 == null) {
			listGrid5 = new ArrayList<Map<String, Integer>>();
			for (int i = 84; i < 95; i++) {
				Map<String, Integer> listItem = new HashMap<String, Integer>();
				listItem.put("image", faceIDArrays[i]);
				listGrid5.add(listItem);
			}
		}

		return listGrid5;
	}

	/**
	 * Debug helper that logs every key and value of every item map, which here is "image" and its
	 * drawable ID.
	 */
	public void print(List<Map<String, Integer>> listGrids) {
		for (Map<String, Integer> tmpMap : listGrids) {
			Set<Map.Entry<String, Integer>> entrys = tmpMap.entrySet();
			for (Map.Entry<String, Integer> entry : entrys) {
				Log.d("lanveria_kefu",
						"------------------id:" + entry.getKey() + ":" + entry.getValue());
			}
		}
	}

	/**
	 * Inflates five grids from the same layout with a null parent. The transparent selector hides
	 * the pressed highlight. gridViews holds the grids in page order, matching listGrid1 through
	 * listGrid5.
	 */
	private void initAdapter() {
		gridViews = new ArrayList<GridView>();
		LayoutInflater inflater = LayoutInflater.from(context);
		mGridView1 = (GridView) inflater.inflate(IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_gridview"), null);
		mGridView1.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView2 = (GridView) inflater.inflate(IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_gridview"), null);
		mGridView2.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView3 = (GridView) inflater.inflate(IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_gridview"), null);
		mGridView3.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView4 = (GridView) inflater.inflate(IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_gridview"), null);
		mGridView4.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView5 = (GridView) inflater.inflate(IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_gridview"), null);
		mGridView5.setSelector(new ColorDrawable(Color.TRANSPARENT));

		gridViews.add(mGridView1);
		gridViews.add(mGridView2);
		gridViews.add(mGridView3);
		gridViews.add(mGridView4);
		gridViews.add(mGridView5);

		// 准备要添加的数据条目
		SimpleAdapter mGridViewAdapter1 = new SimpleAdapter(context,
				getEmotionItemMapsForGridView1(),
				IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { IMResUtil.getResofR(context).getId("appkefu_emotion_single_imageview") });

		SimpleAdapter mGridViewAdapter2 = new SimpleAdapter(context,
				getEmotionItemMapsForGridView2(),
				IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { IMResUtil.getResofR(context).getId("appkefu_emotion_single_imageview") });

		SimpleAdapter mGridViewAdapter3 = new SimpleAdapter(context,
				getEmotionItemMapsForGridView3(),
				IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { IMResUtil.getResofR(context).getId("appkefu_emotion_single_imageview") });
		
		SimpleAdapter mGridViewAdapter4 = new SimpleAdapter(context,
				getEmotionItemMapsForGridView4(),
				IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { IMResUtil.getResofR(context).getId("appkefu_emotion_single_imageview") });

		SimpleAdapter mGridViewAdapter5 = new SimpleAdapter(context,
				getEmotionItemMapsForGridView5(),
				IMResUtil.getResofR(context).getLayout("lanveria_kefu_emotion_singleview"),
				new String[] { "image" },
				new int[] { IMResUtil.getResofR(context).getId("appkefu_emotion_single_imageview") });

		// The casts throw ClassCastException unless the Context implements
		// AdapterView.OnItemClickListener. The listener receives positions local to one grid, so
		// mapping a click to faceIDArrays needs the page offset of 21 per page.
		mGridView1.setAdapter(mGridViewAdapter1);
		mGridView1.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		mGridView2.setAdapter(mGridViewAdapter2);
		mGridView2.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		mGridView3.setAdapter(mGridViewAdapter3);
		mGridView3.setOnItemClickListener((AdapterView.OnItemClickListener) context);
        mGridView4.setAdapter(mGridViewAdapter4);
		mGridView4.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		mGridView5.setAdapter(mGridViewAdapter5);
		mGridView5.setOnItemClickListener((AdapterView.OnItemClickListener) context);
	}

	/**
	 * Returns the field itself, not a copy, in page order.
	 */
	public ArrayList<GridView> getGridViewArrayList() {
		return gridViews;
	}
	
	/**
	 * One shared factory used by getSmiledText for every call.
	 */
	private static final Spannable.Factory       spannableFactory = Spannable.Factory.getInstance();

	/**
	 * Wraps the text in a new Spannable and adds image spans. The boolean from addSmiles is
	 * discarded, so text with no codes still comes back as a new, unchanged Spannable.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		
		Spannable sp = spannableFactory.newSpannable(text);
		addSmiles(context, sp);
		return sp;
		
	}
	
	 
	/**
	 * Returns true only if at least one image span was set. For "hi appkefu_f012", the match spans
	 * characters 3 to 15, the drawable named appkefu_f012 is looked up, and its image is set over
	 * that range.
	 */
	public static boolean addSmiles(Context context, Spannable spannable) {
		// Replaces every emotion code (appkefu_f000 .. appkefu_f105) with its image
		boolean hasChanges = false;
		Pattern pattern = Pattern.compile("appkefu_f0[0-9]{2}|appkefu_f10[0-5]",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(spannable);
		
		while (matcher.find()) {
			// Image spans lying wholly inside the match are removed, so the new span replaces them
			// instead of stacking on top.
			boolean set = true;
			for (ImageSpan span : spannable.getSpans(matcher.start(),
					matcher.end(), ImageSpan.class)) {
				// A span reaching outside the match blocks the replacement
				if (spannable.getSpanStart(span) < matcher.start()
						|| spannable.getSpanEnd(span) > matcher.end()) {
					set = false;
					break;
				}
				spannable.removeSpan(span);
			}
			if (set) {
				int drawableId = IMResUtil.getResofR(context).getDrawable(matcher.group());
				// A result of 0 is treated as no drawable, and the code stays as plain text.
				if (drawableId != 0) {
					hasChanges = true;
					spannable.setSpan(new ImageSpan(context, drawableId),
							matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return hasChanges;
	}

	/**
	 * Turns codes back into description text. appkefu_f007 gives index 7, which reads string
	 * lanveria_kefu_emotion_7.
	 */
	public static String faceToCN(Context context, String oldString) {
		// The matcher keeps scanning the original string even after oldString is reassigned, so
		// match positions stay valid. String.replace swaps every copy of a code at once, so a
		// repeated code is already gone from the result when it is matched again.
		Pattern pattern = Pattern.compile("appkefu_f0[0-9]{2}|appkefu_f10[0-5]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(oldString);
		while (matcher.find()) {
			String result = matcher.group();
			String indexString = "";
			if (matcher.start() >= 0) {
				if (result.length() > 0) {
					// Digits following the "appkefu_f" prefix
					indexString = result.substring(9);
				}
				// The pattern admits only digits here, so parsing cannot fail; "007" gives 7.
				int index = Integer.parseInt(indexString);
				// Each matched index needs a lanveria_kefu_emotion_<n> string. When none exists,
				// getIdentifier returns 0 and the code is left as it is, as with appkefu_f000.
				int resId = context.getResources()
						.getIdentifier("lanveria_kefu_emotion_" + index, "string", context.getPackageName());
				if (resId != 0) {
					String face = context.getResources().getString(resId);
					oldString = oldString.replace(result, face);
				}
			}
		}
		return oldString;
	}

	public static String CNtoFace(Context context, String oldString) {
		// Between square brackets the class accepts 'e', digits, '*' and CJK characters U+4E00 to
		// U+9FA5; with CASE_INSENSITIVE, 'E' also matches. The whole match, brackets included, is
		// the faceMap key.
		Pattern pattern = Pattern.compile("\\[[e\u4e00-\u9fa5\\d*]+\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(oldString);
		while (matcher.find()) {
			String target = matcher.group();
			if (matcher.start() >= 0) {
				// Bracketed text with no entry gets null and is left unchanged. As in faceToCN,
				// replace swaps every copy at once.
				String replace = faceMap.get(target);
				if (replace != null) {
					oldString = oldString.replace(target, replace);
				}
			}
		}
		return oldString;
	}

	// Maps each emotion description string to its emotion code
	static class FaceEmotionDecribleMap extends HashMap<String, String> {
		/**
		 * Read while faceMap is being built, so a null BaseActivity.mChatActivity makes class
		 * initialisation fail with a NullPointerException.
		 */
		private Context mTmpContext = BaseActivity.mChatActivity.getApplicationContext();

		public FaceEmotionDecribleMap() {
			String packageName = mTmpContext.getPackageName();
			// Keys are the description strings for indices 1 to 90, and values are codes padded to
			// three digits: i = 7 gives appkefu_f007, i = 45 gives appkefu_f045. A missing string
			// makes getString throw Resources.NotFoundException, and two equal descriptions keep
			// only the later code.
			for (int i = 1; i < 91; i++) {
				String key = mTmpContext.getResources()
						.getString(mTmpContext.getResources()
						.getIdentifier("lanveria_kefu_emotion_" + i, "string", packageName));
				put(key, "appkefu_f0" + (i < 10 ? "0" : "") + i);
			}
		}
	}
}
