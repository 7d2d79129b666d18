package com.lanveria.customer.service.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.bean.IMUserCommentAdditionDomain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 菜单（申诉、举报、留言）历史消息的已读/未读状态。
 * 每类一个 JSON 对象存在 IMSharedPreferencesUtils 的 *MessageClickedNums 中：id -> 已读时的版本。
 * 版本在没有多轮回复时是回复内容，有多轮回复时是回复条数；版本变了就重新算未读。
 */
public class IMMenuMessageStatusManager {

	public enum MenuType {
		COMPLAIN, INFORM, COMMENT
	}

	private Context context;

	public IMMenuMessageStatusManager(Context context) {
		this.context = context;
	}

	/**
	 * 有回复且这一版回复还没点开过时为 true（未读）
	 */
	public boolean isMsgValidate(MenuType type, String id, String reply, int repliesNums) {
		return isReplied(type, reply) && !isClicked(type, id, reply, repliesNums);
	}

	/**
	 * 留言：repliesMap 的值为 true 表示最后一条是用户自己发的，不算未读
	 */
	public boolean isMsgValidate(MenuType type, String id, String reply, Map<Pair<Integer, String>, Boolean> repliesMap, int repliesNums) {
		boolean replied = isReplied(type, reply);
		for (Map.Entry<Pair<Integer, String>, Boolean> entry : repliesMap.entrySet()) {
			if (entry.getValue()) {
				return false;
			}
			replied = replied || isReplied(type, entry.getKey().second);
		}
		return replied && !isClicked(type, id, reply, repliesNums);
	}

	public void savaMenuHistoryItemClickedNum(MenuType type, String id, String reply, int repliesNums) {
		JSONObject clicked = getClicked(type);
		try {
			clicked.put(id, version(reply, repliesNums));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveClicked(type, clicked.toString());
	}

	public void deleteMenuHistoryItemClickedNum(MenuType type, String adviseId) {
		JSONObject clicked = getClicked(type);
		clicked.remove(adviseId);
		saveClicked(type, clicked.toString());
	}

	public int getMenuUnreadableNums(MenuType type, List<Pair<Integer, String>> repliedMsgs) {
		int nums = 0;
		for (Pair<Integer, String> msg : repliedMsgs) {
			if (isMsgValidate(type, String.valueOf(msg.first), msg.second, 0)) {
				nums++;
			}
		}
		return nums;
	}

	/**
	 * 每个 map 的键是 (id, 回复)，多轮回复时是 (advise_id, 最后一条回复)；repliesNumMap 是 id -> 回复条数
	 */
	public int getCommentUnreadableNums(MenuType type, List<Map<Pair<Integer, String>, Boolean>> repliedMsgs, Map<Integer, Integer> repliesNumMap) {
		int nums = 0;
		for (Map<Pair<Integer, String>, Boolean> map : repliedMsgs) {
			for (Map.Entry<Pair<Integer, String>, Boolean> entry : map.entrySet()) {
				Integer repliesNums = repliesNumMap.get(entry.getKey().first);
				int n = repliesNums == null ? 0 : repliesNums;
				if (!entry.getValue() && isReplied(type, entry.getKey().second)
						&& !isClicked(type, String.valueOf(entry.getKey().first), entry.getKey().second, n)) {
					nums++;
				}
			}
		}
		return nums;
	}

	/**
	 * last 为 false 时返回 List&lt;IMUserCommentAdditionDomain&gt;，为 true 时返回 getCommentHistoryLastMsg 的 map
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCommentHistoryMsg(int repliesNums, JSONArray replies, boolean last) {
		List<IMUserCommentAdditionDomain> domains = new ArrayList<IMUserCommentAdditionDomain>();
		for (int i = 0; i < repliesNums; i++) {
			JSONObject jobj = replies.optJSONObject(i);
			if (jobj == null) {
				continue;
			}
			domains.add(new IMUserCommentAdditionDomain.Builder()
					.reply_id(jobj.optInt("reply_id"))
					.advise_id(jobj.optInt("advise_id"))
					.from_client(jobj.optInt("from_client"))
					.reply(jobj.optString("reply"))
					.reply_clock(jobj.optLong("reply_clock"))
					.is_resolved(jobj.optInt("is_resolved"))
					.rating(jobj.optInt("rating"))
					.build());
		}
		if (last) {
			return (T) getCommentHistoryLastMsg(domains.size(), domains);
		}
		return (T) domains;
	}

	/**
	 * (advise_id, 最后一条回复) -> 最后一条是否用户自己发的
	 */
	public Map<Pair<Integer, String>, Boolean> getCommentHistoryLastMsg(int repliesNums, List<IMUserCommentAdditionDomain> domains) {
		Map<Pair<Integer, String>, Boolean> map = new HashMap<Pair<Integer, String>, Boolean>();
		if (repliesNums > 0 && domains.size() >= repliesNums) {
			IMUserCommentAdditionDomain last = domains.get(repliesNums - 1);
			map.put(new Pair<Integer, String>(last.getAdvise_id(), last.getReply()), last.getFrom_client() == 1);
		}
		return map;
	}

	/**
	 * 这条留言已评价过：advise_id 在 IMCommentRateActivity 记录的列表里，或回复自带评分
	 */
	public boolean isMsgScore(IMUserCommentAdditionDomain domain) {
		String rated = IMSharedPreferencesUtils.getCommentMessageScoreNums(context);
		return domain.getRating() > 0
				|| Arrays.asList(rated.split(",")).contains(String.valueOf(domain.getAdvise_id()));
	}

	/**
	 * 回复不为空且不是默认的“暂无回复”
	 */
	public boolean isReplied(MenuType type, String lastReply) {
		return !TextUtils.isEmpty(lastReply)
				&& !lastReply.equals(context.getString(R.string.lanveria_kefy_mqtt_menu_replay_default));
	}

	private boolean isClicked(MenuType type, String id, String reply, int repliesNums) {
		return version(reply, repliesNums).equals(getClicked(type).optString(id, null));
	}

	private String version(String reply, int repliesNums) {
		return repliesNums > 0 ? "#" + repliesNums : String.valueOf(reply);
	}

	private JSONObject getClicked(MenuType type) {
		String clicked;
		switch (type) {
			case COMPLAIN:
				clicked = IMSharedPreferencesUtils.getComplainMessageClickedNums(context);
				break;
			case INFORM:
				clicked = IMSharedPreferencesUtils.getInformMessageClickedNums(context);
				break;
			default:
				clicked = IMSharedPreferencesUtils.getCommentMessageClickedNums(context);
				break;
		}
		try {
			if (!TextUtils.isEmpty(clicked)) {
				return new JSONObject(clicked);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	private void saveClicked(MenuType type, String clicked) {
		switch (type) {
			case COMPLAIN:
				IMSharedPreferencesUtils.saveComplainMessageClickedNums(context, clicked);
				break;
			case INFORM:
				IMSharedPreferencesUtils.saveInformMessageClickedNums(context, clicked);
				break;
			default:
				IMSharedPreferencesUtils.saveCommentMessageClickedNums(context, clicked);
				break;
		}
	}
}
