/*
 * Converts a JSON string of event properties into a typed property map and passes it to
 * EventTracker.trackEvent under the given event name. The JSON-taking track methods all follow the
 * same path. They return early when either argument is null, parse the payload with a fresh Gson
 * into a raw HashMap, and copy only the keys they know. Each key is converted as it is copied: to
 * text through toString, to int by going through Double and truncating, to Double, or to boolean
 * through getBooleanValue. Any exception is caught and logged, and then nothing is sent.
 * trackEvent reads a single "key-value" string instead of JSON, and trackError sends a fixed event
 * name.
 */
package org.cocos2dx.javascript.event;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import sdk.analytics.EventTracker;
import sdk.logging.Logger;

/**
 * Holds no fields, so the static methods share no state and may be called in any order; each call
 * builds its own Gson and its own result map.
 */
public class EasEventManager {

	/**
	 * Sends an ad event with ad_type, ad_value, ad_position, the test fields and stage_id from the
	 * JSON in value; only for the event ad_end are ad_duration and view_complete also copied. Keys
	 * absent from the JSON are left out of the sent map rather than sent as null.
	 */
	public static void trackAd(String event, String value) {

		// A null name or payload returns without sending or logging anything.
		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			// Gson reads into a raw HashMap with JSON numbers as Double, strings as String and
			// booleans as Boolean. A payload that is JSON null yields a null map, so the first get
			// below throws NullPointerException and the catch drops the event.
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("ad_type") != null) {
				// toString keeps text as it is but renders a JSON number as a Double string, so a
				// JSON 3 is sent as "3.0".
				newMap.put("ad_type", map.get("ad_type").toString());
			}
			if (map.get("ad_value") != null) {
				// ad_value stays a Double, so fractions survive and 0.25 is sent as 0.25. A
				// non-numeric string such as "abc" throws NumberFormatException, which aborts the
				// whole event, not just this key.
				newMap.put("ad_value", new Double(map.get("ad_value").toString()));
			}
			if (map.get("ad_position") != null) {
				newMap.put("ad_position", map.get("ad_position").toString());
			}
			// Calling equals on event is fine here because the guard above has already ruled out
			// null.
			if (event.equals("ad_end")) {
				if (map.get("ad_duration") != null) {
					// Going through Double lets both 12 and "12.7" parse. intValue then truncates
					// toward zero, so 12.7 becomes 12 and -1.5 becomes -1, and values beyond the
					// int range clamp to Integer.MAX_VALUE or MIN_VALUE.
					newMap.put("ad_duration", new Double(map.get("ad_duration").toString()).intValue());
				}
				if (map.get("view_complete") != null) {
					// view_complete is passed through unconverted, so it keeps whatever type Gson
					// gave it (Boolean, Double or String) instead of going through
					// getBooleanValue.
					newMap.put("view_complete", map.get("view_complete"));
				}
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			// Reached only when every conversion above succeeded, because any earlier exception
			// jumps straight to the catch, so a partly built map is not sent.
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			// Failures are printed and logged, not rethrown, so a bad payload gives the caller no
			// exception back.
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends an app-end event in which most fields become int, in_game becomes a boolean, and
	 * current_points and highest_points stay Double so fractional scores are kept. Unlike trackAd,
	 * it copies no test_type or test_id but does copy user_test_type.
	 */
	public static void trackAppEnd(String event, String value) {

		if (event == null || value == null) {
			return;
		}
		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("user_test_type") != null) {
				newMap.put("user_test_type", map.get("user_test_type").toString());
			}
			if (map.get("level_ctrl_eas_app_endid") != null) {
				newMap.put("level_ctrl_eas_app_endid", new Double(map.get("level_ctrl_eas_app_endid").toString()).intValue());
			}
			if (map.get("app_end_luckywheel") != null) {
				newMap.put("app_end_luckywheel", new Double(map.get("app_end_luckywheel").toString()).intValue());
			}
			if (map.get("stage_type") != null) {
				newMap.put("stage_type", new Double(map.get("stage_type").toString()).intValue());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			if (map.get("page_type") != null) {
				newMap.put("page_type", new Double(map.get("page_type").toString()).intValue());
			}
			if (map.get("final_mode") != null) {
				newMap.put("final_mode", new Double(map.get("final_mode").toString()).intValue());
			}
			if (map.get("app_end_highest_points") != null) {
				newMap.put("app_end_highest_points", new Double(map.get("app_end_highest_points").toString()).intValue());
			}
			if (map.get("in_game") != null) {
				// in_game is true only when the JSON holds the exact string "Y". A JSON true is
				// read as a Boolean whose toString is "true", and getBooleanValue returns false
				// for it.
				newMap.put("in_game", EasEventManager.getBooleanValue(map.get("in_game").toString()));
			}
			if (map.get("current_points") != null) {
				// current_points keeps fractions, unlike app_end_highest_points above, which is
				// truncated to int.
				newMap.put("current_points", new Double(map.get("current_points").toString()));
			}

			if (map.get("highest_points") != null) {
				newMap.put("highest_points", new Double(map.get("highest_points").toString()));
			}

			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends a chest event whose field set depends on the event name: goods_collection sends only
	 * reward_id, and any other name sends chest_id, stage_id and is_double. The test fields are
	 * added in both cases.
	 */
	public static void trackChest(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			// Because of this branch, a chest_id in a goods_collection payload is dropped, and
			// reward_id is dropped for every other event name.
			if (event.equals("goods_collection")) {
				if (map.get("reward_id") != null) {
					newMap.put("reward_id", map.get("reward_id").toString());
				}
			} else {
				if (map.get("chest_id") != null) {
					newMap.put("chest_id", map.get("chest_id").toString());
				}
				if (map.get("stage_id") != null) {
					// A stage_id of 7 arrives from Gson as 7.0, becomes the string "7.0", parses
					// back to 7.0 and is sent as the int 7.
					newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
				}
				if (map.get("is_double") != null) {
					newMap.put("is_double", EasEventManager.getBooleanValue(map.get("is_double").toString()));
				}
			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			// Unlike trackAd, this method only logs the failure and prints no stack trace.
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends a daily-task event with daily_task_id and stage_id as int, is_all_finish as a boolean,
	 * and reward_type kept as a Double.
	 */
	public static void trackDaily(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("daily_task_id") != null) {
				newMap.put("daily_task_id", new Double(map.get("daily_task_id").toString()).intValue());
			}
			if (map.get("is_all_finish") != null) {
				newMap.put("is_all_finish", EasEventManager.getBooleanValue(map.get("is_all_finish").toString()));
			}
			if (map.get("reward_type") != null) {
				// reward_type is not truncated here, so 2 is sent as 2.0; trackVipPass sends its
				// reward_type as text instead.
				newMap.put("reward_type", new Double(map.get("reward_type").toString()));
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackDaily error" + e.getMessage());
		}
	}

	/**
	 * Sends rounds, collect_id and stage_id as int and obtain_method as text, so a rounds value of
	 * 4.0 from Gson goes out as 4.
	 */
	public static void trackEndlessTreasure(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("rounds") != null) {
				newMap.put("rounds", new Double(map.get("rounds").toString()).intValue());
			}
			if (map.get("collect_id") != null) {
				newMap.put("collect_id", new Double(map.get("collect_id").toString()).intValue());
			}
			if (map.get("obtain_method") != null) {
				newMap.put("obtain_method", map.get("obtain_method").toString());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	// value is an optional "key-value" pair sent as a single parameter
	public static void trackEvent(String event, String value) {

		// Only the name is required; a null or empty value still sends the event, with an empty
		// map.
		if (event == null) {
			return;
		}

		try {
			Map<String, Object> newMap = new HashMap();
			if (value != null && value.length() > 0) {
				// split takes a regular expression and drops trailing empty strings. "level-5"
				// gives {level: "5"}; "a-b-c" gives three parts and adds nothing; "key-" gives one
				// part and adds nothing; "-5" gives an empty-string key.
				String[] parts = value.split("-");
				if (parts.length == 2) {
					// Both key and value stay strings, so "5" is sent as text, not as a number.
					newMap.put(parts[0], parts[1]);
				}

			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends the feedback content and email as strings along with the test fields. There is no
	 * numeric conversion here, so a well-formed object payload cannot fail with a
	 * NumberFormatException.
	 */
	public static void trackFeedback(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("content") != null) {
				newMap.put("content", map.get("content").toString());
			}
			if (map.get("email") != null) {
				newMap.put("email", map.get("email").toString());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends a level event. guide_finish sends only guide_id and guide_name. Every other name sends
	 * the level-play fields: counts and times truncated to int, end_type and fail_reason as text,
	 * and the is_use_* and revive_ads/revive_gold flags through getBooleanValue. The test fields
	 * are added for both branches.
	 */
	public static void trackLevel(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			// The guide branch and the level branch share no keys, so a payload sent under the
			// wrong event name loses its fields without any error.
			if (event.equals("guide_finish")) {
				if (map.get("guide_id") != null) {
					newMap.put("guide_id", map.get("guide_id").toString());
				}
				if (map.get("guide_name") != null) {
					newMap.put("guide_name", map.get("guide_name").toString());
				}
			} else {
				if (map.get("stage_id") != null) {
					newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
				}
				if (map.get("end_type") != null) {
					newMap.put("end_type", map.get("end_type").toString());
				}
				if (map.get("continue_success") != null) {
					newMap.put("continue_success", new Double(map.get("continue_success").toString()).intValue());
				}
				if (map.get("revive_times") != null) {
					newMap.put("revive_times", new Double(map.get("revive_times").toString()).intValue());
				}
				if (map.get("revive_addtime") != null) {
					// A revive_addtime of 15.9 is sent as 15; use_time and left_time below lose
					// their fractions in the same way.
					newMap.put("revive_addtime", new Double(map.get("revive_addtime").toString()).intValue());
				}
				if (map.get("revive_refresh") != null) {
					newMap.put("revive_refresh", new Double(map.get("revive_refresh").toString()).intValue());
				}
				if (map.get("total_revive_times") != null) {
					newMap.put("total_revive_times", new Double(map.get("total_revive_times").toString()).intValue());
				}
				if (map.get("total_revive_addtime") != null) {
					newMap.put("total_revive_addtime", new Double(map.get("total_revive_addtime").toString()).intValue());
				}
				if (map.get("total_revive_refresh") != null) {
					newMap.put("total_revive_refresh", new Double(map.get("total_revive_refresh").toString()).intValue());
				}
				if (map.get("use_tools") != null) {
					newMap.put("use_tools", new Double(map.get("use_tools").toString()).intValue());
				}
				if (map.get("total_use_tools") != null) {
					newMap.put("total_use_tools", new Double(map.get("total_use_tools").toString()).intValue());
				}

				if (map.get("use_time") != null) {
					newMap.put("use_time", new Double(map.get("use_time").toString()).intValue());
				}
				if (map.get("left_time") != null) {
					newMap.put("left_time", new Double(map.get("left_time").toString()).intValue());
				}
				if (map.get("remove_items") != null) {
					newMap.put("remove_items", new Double(map.get("remove_items").toString()).intValue());
				}
				if (map.get("add_items") != null) {
					newMap.put("add_items", new Double(map.get("add_items").toString()).intValue());
				}
				if (map.get("add_items_time") != null) {
					newMap.put("add_items_time", new Double(map.get("add_items_time").toString()).intValue());
				}
				if (map.get("left_items") != null) {
					newMap.put("left_items", new Double(map.get("left_items").toString()).intValue());
				}
				if (map.get("fail_reason") != null) {
					newMap.put("fail_reason", map.get("fail_reason").toString());
				}

				if (map.get("is_use_remove") != null) {
					// These flags need the exact string "Y"; "y", "yes" or a JSON true all give
					// false.
					newMap.put("is_use_remove", EasEventManager.getBooleanValue(map.get("is_use_remove").toString()));
				}
				if (map.get("is_use_time") != null) {
					newMap.put("is_use_time", EasEventManager.getBooleanValue(map.get("is_use_time").toString()));
				}
				if (map.get("is_use_star2") != null) {
					newMap.put("is_use_star2", EasEventManager.getBooleanValue(map.get("is_use_star2").toString()));
				}

				if (map.get("fail_times") != null) {
					newMap.put("fail_times", new Double(map.get("fail_times").toString()).intValue());
				}
				if (map.get("revive_type") != null) {
					newMap.put("revive_type", new Double(map.get("revive_type").toString()).intValue());
				}

				if (map.get("revive_ads") != null) {
					newMap.put("revive_ads", EasEventManager.getBooleanValue(map.get("revive_ads").toString()));
				}
				if (map.get("revive_gold") != null) {
					newMap.put("revive_gold", EasEventManager.getBooleanValue(map.get("revive_gold").toString()));
				}

				if (map.get("gold_cost") != null) {
					newMap.put("gold_cost", new Double(map.get("gold_cost").toString()).intValue());
				}
				if (map.get("ad_cost") != null) {
					newMap.put("ad_cost", new Double(map.get("ad_cost").toString()).intValue());
				}
				if (map.get("revive_pop") != null) {
					newMap.put("revive_pop", new Double(map.get("revive_pop").toString()).intValue());
				}

			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends the current_* resource counts and stage_id, each truncated to int, with the test
	 * fields as text. It has no branch on the event name.
	 */
	public static void trackLogin(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("current_life") != null) {
				newMap.put("current_life", new Double(map.get("current_life").toString()).intValue());
			}
			if (map.get("current_hammer") != null) {
				newMap.put("current_hammer", new Double(map.get("current_hammer").toString()).intValue());
			}
			if (map.get("current_magic") != null) {
				newMap.put("current_magic", new Double(map.get("current_magic").toString()).intValue());
			}
			if (map.get("current_ice") != null) {
				newMap.put("current_ice", new Double(map.get("current_ice").toString()).intValue());
			}
			if (map.get("current_refresh") != null) {
				newMap.put("current_refresh", new Double(map.get("current_refresh").toString()).intValue());
			}
			if (map.get("current_coin") != null) {
				newMap.put("current_coin", new Double(map.get("current_coin").toString()).intValue());
			}
			if (map.get("current_remove") != null) {
				newMap.put("current_remove", new Double(map.get("current_remove").toString()).intValue());
			}
			if (map.get("current_times") != null) {
				newMap.put("current_times", new Double(map.get("current_times").toString()).intValue());
			}
			if (map.get("current_star2") != null) {
				newMap.put("current_star2", new Double(map.get("current_star2").toString()).intValue());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}

			EventTracker.trackEvent(event, newMap);
		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends enterway, pay_type, play_count and stage_id as int, is_pay_user as a boolean, and the
	 * three cost_* amounts as Double, so costs keep fractions while counts are truncated.
	 */
	public static void trackLuckey(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("enterway") != null) {
				// enterway is an int here but text in trackPay and trackRate, so the same key
				// reaches the tracker with different types depending on which method sent it.
				newMap.put("enterway", new Double(map.get("enterway").toString()).intValue());
			}
			if (map.get("pay_type") != null) {
				newMap.put("pay_type", new Double(map.get("pay_type").toString()).intValue());
			}
			if (map.get("is_pay_user") != null) {
				newMap.put("is_pay_user", EasEventManager.getBooleanValue(map.get("is_pay_user").toString()));
			}
			if (map.get("cost_total") != null) {
				newMap.put("cost_total", new Double(map.get("cost_total").toString()));
			}
			if (map.get("cost_free") != null) {
				newMap.put("cost_free", new Double(map.get("cost_free").toString()));
			}
			if (map.get("cost_pay") != null) {
				newMap.put("cost_pay", new Double(map.get("cost_pay").toString()));
			}
			if (map.get("play_count") != null) {
				newMap.put("play_count", new Double(map.get("play_count").toString()).intValue());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			EventTracker.trackEvent(event, newMap);
		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends a purchase event. For every name it includes the trade, order source, entry point and
	 * item fields, with item_price as a Double and stage_id as an int. Only pay_result adds
	 * order_id, fail_code, the three success flags and the current_* counts.
	 */
	public static void trackPay(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			if (map.get("trade_id") != null) {
				// Identifiers go through toString, so a numeric id such as 1001 written as a JSON
				// number arrives as "1001.0"; a quoted id is kept exactly.
				newMap.put("trade_id", map.get("trade_id").toString());
			}

			if (map.get("order_source") != null) {
				newMap.put("order_source", map.get("order_source").toString());
			}

			if (map.get("enterway") != null) {
				newMap.put("enterway", map.get("enterway").toString());
			}
			if (map.get("item_id") != null) {
				newMap.put("item_id", map.get("item_id").toString());
			}
			if (map.get("item_name") != null) {
				newMap.put("item_name", map.get("item_name").toString());
			}
			if (map.get("item_price") != null) {
				// item_price keeps its fractions, so 0.99 stays 0.99.
				newMap.put("item_price", new Double(map.get("item_price").toString()));
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			// For any other event name, the result fields are dropped even when the payload
			// contains them.
			if (event.equals("pay_result")) {
				if (map.get("order_id") != null) {
					newMap.put("order_id", map.get("order_id").toString());
				}

				if (map.get("fail_code") != null) {
					newMap.put("fail_code", map.get("fail_code").toString());
				}

				if (map.get("is_success") != null) {
					newMap.put("is_success", EasEventManager.getBooleanValue(map.get("is_success").toString()));
				}
				if (map.get("is_first_pay_real") != null) {
					newMap.put("is_first_pay_real", EasEventManager.getBooleanValue(map.get("is_first_pay_real").toString()));
				}
				if (map.get("is_true_pay") != null) {
					newMap.put("is_true_pay", EasEventManager.getBooleanValue(map.get("is_true_pay").toString()));
				}

				if (map.get("current_hammer") != null) {
					newMap.put("current_hammer", new Double(map.get("current_hammer").toString()).intValue());
				}
				if (map.get("current_magic") != null) {
					newMap.put("current_magic", new Double(map.get("current_magic").toString()).intValue());
				}
				if (map.get("current_ice") != null) {
					newMap.put("current_ice", new Double(map.get("current_ice").toString()).intValue());
				}
				if (map.get("current_refresh") != null) {
					newMap.put("current_refresh", new Double(map.get("current_refresh").toString()).intValue());
				}
				if (map.get("current_coin") != null) {
					newMap.put("current_coin", new Double(map.get("current_coin").toString()).intValue());
				}
				if (map.get("current_remove") != null) {
					newMap.put("current_remove", new Double(map.get("current_remove").toString()).intValue());
				}
				if (map.get("current_times") != null) {
					newMap.put("current_times", new Double(map.get("current_times").toString()).intValue());
				}
				if (map.get("current_star2") != null) {
					newMap.put("current_star2", new Double(map.get("current_star2").toString()).intValue());
				}

			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends the photo and name-edit counters as int with obtain_method as text. It prints the
	 * event name to standard output before sending, so the name appears there even if the tracker
	 * call then throws.
	 */
	public static void trackProfile(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("photo_id") != null) {
				newMap.put("photo_id", new Double(map.get("photo_id").toString()).intValue());
			}
			if (map.get("obtain_method") != null) {
				newMap.put("obtain_method", map.get("obtain_method").toString());
			}
			if (map.get("edit_photo_count") != null) {
				newMap.put("edit_photo_count", new Double(map.get("edit_photo_count").toString()).intValue());
			}
			if (map.get("edit_name_count") != null) {
				newMap.put("edit_name_count", new Double(map.get("edit_name_count").toString()).intValue());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}

			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}

			System.out.println(" jsonStr trackProfile end eventId:" + event);
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends comment_type and stage_id as int and enterway as text, plus the test fields.
	 */
	public static void trackRate(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("comment_type") != null) {
				newMap.put("comment_type", new Double(map.get("comment_type").toString()).intValue());
			}
			if (map.get("enterway") != null) {
				newMap.put("enterway", map.get("enterway").toString());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackRate error" + e.getMessage());
		}
	}

	/**
	 * Sends a resource change with resource_name, change_reason and change_type as text and
	 * change_num and stage_id as int, so a change_num of -3 is sent as -3 and 2.5 as 2.
	 */
	public static void trackResourceChange(String event, String value) {

		if (event == null || value == null) {
			return;
		}
		try {

			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();
			// HashMap does not keep insertion order, so the order of these puts has no effect on
			// the map that is sent.
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			if (map.get("resource_name") != null) {
				newMap.put("resource_name", map.get("resource_name").toString());
			}
			if (map.get("change_num") != null) {
				newMap.put("change_num", new Double(map.get("change_num").toString()).intValue());
			}
			if (map.get("change_reason") != null) {
				newMap.put("change_reason", map.get("change_reason").toString());
			}
			if (map.get("change_type") != null) {
				newMap.put("change_type", map.get("change_type").toString());
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			EventTracker.trackEvent(event, newMap);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends skin_id and stage_id as int and obtain_method as text, the same shape trackProfile
	 * uses for photos.
	 */
	public static void trackSkin(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("skin_id") != null) {
				newMap.put("skin_id", new Double(map.get("skin_id").toString()).intValue());
			}

			if (map.get("obtain_method") != null) {
				newMap.put("obtain_method", map.get("obtain_method").toString());
			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}

			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	/**
	 * Sends stage_id, day_rounds and total_rounds as int for every name. brawl_match_end also adds
	 * the rank, coin and ad-view counters as int and three flags through getBooleanValue.
	 */
	public static void trackSkirmish(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			// newMap is a raw Map here, but it holds the same mix of Integer, Boolean and String
			// values as the typed maps elsewhere.
			Map newMap = new HashMap();
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			if (map.get("day_rounds") != null) {
				newMap.put("day_rounds", new Double(map.get("day_rounds").toString()).intValue());
			}
			if (map.get("total_rounds") != null) {
				newMap.put("total_rounds", new Double(map.get("total_rounds").toString()).intValue());
			}
			// Constant-first equals; event is already known to be non-null at this point.
			if ("brawl_match_end".equals(event)) {
				if (map.get("current_rank") != null) {
					newMap.put("current_rank", new Double(map.get("current_rank").toString()).intValue());
				}
				if (map.get("use_coin") != null) {
					newMap.put("use_coin", new Double(map.get("use_coin").toString()).intValue());
				}
				if (map.get("total_use_coin") != null) {
					newMap.put("total_use_coin", new Double(map.get("total_use_coin").toString()).intValue());
				}
				if (map.get("reward_view") != null) {
					newMap.put("reward_view", new Double(map.get("reward_view").toString()).intValue());
				}
				if (map.get("total_reward_view") != null) {
					newMap.put("total_reward_view", new Double(map.get("total_reward_view").toString()).intValue());
				}
				if (map.get("interstitial_view") != null) {
					newMap.put("interstitial_view", new Double(map.get("interstitial_view").toString()).intValue());
				}
				if (map.get("total_interstitial_view") != null) {
					newMap.put("total_interstitial_view", new Double(map.get("total_interstitial_view").toString()).intValue());
				}
				if (map.get("is_double") != null) {
					newMap.put("is_double", EasEventManager.getBooleanValue(map.get("is_double").toString()));
				}
				if (map.get("is_ad_view") != null) {
					newMap.put("is_ad_view", EasEventManager.getBooleanValue(map.get("is_ad_view").toString()));
				}
				if (map.get("is_use_coin") != null) {
					newMap.put("is_use_coin", EasEventManager.getBooleanValue(map.get("is_use_coin").toString()));
				}
			}
			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}

			// The built map is printed to standard output on every successful build, before the
			// send.
			System.out.println(" jsonStr trackStarRush newMap:" + newMap);
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends stage_id and rounds as int, is_first_rank as a boolean, and the test fields; it has no
	 * branch on the event name.
	 */
	public static void trackStarRush(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map newMap = new HashMap();
			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}
			if (map.get("rounds") != null) {
				newMap.put("rounds", new Double(map.get("rounds").toString()).intValue());
			}
			if (map.get("is_first_rank") != null) {
				newMap.put("is_first_rank", EasEventManager.getBooleanValue(map.get("is_first_rank").toString()));
			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}

			System.out.println(" jsonStr trackStarRush newMap:" + newMap);
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("jsonStr error" + e.getMessage());
		}
	}

	/**
	 * Sends stage_id and the test fields for every name. passcheck_level_get adds activity_level,
	 * is_have_purchased, and reward_type as text; any other name adds only activity_guide_id.
	 */
	public static void trackVipPass(String event, String value) {

		if (event == null || value == null) {
			return;
		}

		try {
			Gson gson = new Gson();
			Map map = gson.fromJson(value, HashMap.class);
			Map<String, Object> newMap = new HashMap();

			if (map.get("stage_id") != null) {
				newMap.put("stage_id", new Double(map.get("stage_id").toString()).intValue());
			}

			if (map.get("test_type") != null) {
				newMap.put("test_type", map.get("test_type").toString());
			}
			if (map.get("test_id") != null) {
				newMap.put("test_id", map.get("test_id").toString());
			}
			if ("passcheck_level_get".equals(event)) {
				if (map.get("activity_level") != null) {
					newMap.put("activity_level", new Double(map.get("activity_level").toString()).intValue());
				}
				if (map.get("is_have_purchased") != null) {
					newMap.put("is_have_purchased", EasEventManager.getBooleanValue(map.get("is_have_purchased").toString()));
				}
				if (map.get("reward_type") != null) {
					// reward_type is text here, so a JSON 3 is sent as "3.0", whereas trackDaily
					// sends the same key as the Double 3.0.
					newMap.put("reward_type", map.get("reward_type").toString());
				}

			} else {
				if (map.get("activity_guide_id") != null) {
					newMap.put("activity_guide_id", new Double(map.get("activity_guide_id").toString()).intValue());
				}

			}
			// Printed before the send, so the name shows up even when the tracker call then fails.
			System.out.println(" jsonStr trackEvent end eventId:" + event);
			EventTracker.trackEvent(event, newMap);

		} catch (Exception e) {
			Logger.log("trackEvent2 error" + e.getMessage());
		}
	}

	// Only parses the payload; nothing is sent
	public static void jsonStr(String event, String value) {
		// Unlike the track methods, the null checks wrap the whole body, so a null name or payload
		// just skips parsing.
		if (event != null && value != null) {
			try {
				Gson gson = new Gson();
				// The parsed map is not used, so the only visible effect is the log line when
				// value does not parse as a JSON object.
				Map map = gson.fromJson(value, HashMap.class);

			} catch (Exception e) {
				Logger.log("jsonStr error" + e.getMessage());
			}
		}
	}

	// A native error, sent as the event "app_error" with the message as "error_msg"
	public static void trackError(String msg) {
		// This method has no try/catch, so any exception from EventTracker.trackEvent reaches the
		// caller, unlike in the track methods. msg is stored as given, and HashMap accepts a null
		// msg.
		Map<String, Object> newMap = new HashMap();
		newMap.put("error_msg", msg);
		EventTracker.trackEvent("app_error", newMap);
	}

	/**
	 * Returns true only for the exact, case-sensitive string "Y"; "N", "true", "1" and null all
	 * give false.
	 */
	static boolean getBooleanValue(String value) {
		return (value != null && "Y".equals(value));
	}

	/**
	 * Copies coin fields from map into newMap and returns that same newMap, so the caller's map is
	 * changed in place. Balances and the free/pay use counts stay Double, while use_coin_nums is
	 * truncated to int, so 7.6 coins used becomes 7. A non-numeric value throws
	 * NumberFormatException straight to the caller, since there is no catch here.
	 */
	static Map getCoinMap(Map map, Map newMap) {
		if (map.get("current_coins") != null) {
			newMap.put("current_coins", new Double(map.get("current_coins").toString()));
		}
		if (map.get("current_free_coins") != null) {
			newMap.put("current_free_coins", new Double(map.get("current_free_coins").toString()));
		}
		if (map.get("current_pay_coins") != null) {
			newMap.put("current_pay_coins", new Double(map.get("current_pay_coins").toString()));
		}

		if (map.get("use_coin_nums") != null) {
			newMap.put("use_coin_nums", new Double(map.get("use_coin_nums").toString()).intValue());
		}
		if (map.get("use_free_coin_nums") != null) {
			newMap.put("use_free_coin_nums", new Double(map.get("use_free_coin_nums").toString()));
		}
		if (map.get("use_pay_coin_nums") != null) {
			newMap.put("use_pay_coin_nums", new Double(map.get("use_pay_coin_nums").toString()));
		}
		return newMap;
	}

}
