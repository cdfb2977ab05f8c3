/*
 * Reads the server's JSON envelope. Static helpers look at the code field to decide success, while
 * an instance keeps the parsed data field for Gson to map into model objects or lists. Text that
 * is not a JSON object gives an empty code from parseResult and null data in an instance, so
 * object parsers return null and list parsers empty lists.
 */
package com.gardanex.watermaster.helper;

import android.content.Context;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.ArticleTypeVO;
import com.gardanex.watermaster.model.ArticleVO;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.RankInfoVO;
import com.gardanex.watermaster.model.RankVO;
import com.gardanex.watermaster.model.ResultVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 解析服务器返回的数据：{"code":"10000","msg":"...","data":...}
 */
public class JsonHandler {
	/**
	 * Success needs code to equal this string exactly; a numeric 10000 also matches, because
	 * text() reads primitives as strings.
	 */
	public static final String CODE_SUCCESS = "10000";

	private final JsonElement data;
	private final Gson gson = new Gson();

	public JsonHandler(String json) {
		JsonObject envelope = toObject(json);
		JsonElement value = envelope == null ? null : envelope.get("data");
		// A string value is parsed again, so data given as the string "[1,2]" becomes a JSON
		// array.
		if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			value = parse(value.getAsString());//data也可能是JSON文本
		}
		// A JSON null and a missing field both end up as null, which every parse method treats as
		// no data.
		data = value == null || value.isJsonNull() ? null : value;
	}

	/**
	 * The context is not used; this behaves like the one-argument form.
	 */
	public JsonHandler(String json, Context context) {
		this(json);
	}

	/**
	 * 是否为成功的结果数据
	 */
	public static boolean checkResult(String json) {
		return CODE_SUCCESS.equals(parseResult(json).getCode());
	}

	/**
	 * 同上；无返回(网络失败)时提示
	 */
	public static boolean checkResult(String json, Context context) {
		// Only null or blank text shows the error0 toast; any other failure returns false without
		// a message.
		if (json == null || json.trim().isEmpty()) {
			CommonUtil.displayToast(context, R.string.error0);
			return false;
		}
		return checkResult(json);
	}

	/**
	 * 解析结果，不返回null，code不为null
	 */
	public static ResultVO parseResult(String json) {
		JsonObject envelope = toObject(json);
		if (envelope == null) {
			// Yields code "", which never equals CODE_SUCCESS.
			return new ResultVO("", null, null);
		}
		// data is kept as text: a string as is, an object or array in its JSON form.
		return new ResultVO(text(envelope.get("code"), ""), text(envelope.get("msg"), null),
				text(envelope.get("data"), null));
	}

	public UserVO parseUser() {
		// Non-object data yields null rather than an exception.
		return data != null && data.isJsonObject() ? gson.fromJson(data, UserVO.class) : null;
	}

	public RankInfoVO parseRankInfo() {
		return data != null && data.isJsonObject() ? gson.fromJson(data, RankInfoVO.class) : null;
	}

	public ArrayList<PlanVO> parsePlanList() {
		return parseList(new TypeToken<ArrayList<PlanVO>>() {}.getType());
	}

	public ArrayList<DrinkVO> parseDrinkList() {
		return parseList(new TypeToken<ArrayList<DrinkVO>>() {}.getType());
	}

	public ArrayList<RankVO> parseRankList() {
		return parseList(new TypeToken<ArrayList<RankVO>>() {}.getType());
	}

	public ArrayList<ArticleTypeVO> parseArticleTypeList() {
		return parseList(new TypeToken<ArrayList<ArticleTypeVO>>() {}.getType());
	}

	public ArrayList<ArticleVO> parseArticleList() {
		return parseList(new TypeToken<ArrayList<ArticleVO>>() {}.getType());
	}

	/**
	 * Missing or non-array data gives an empty list, so callers can iterate without a null check.
	 */
	private <T> ArrayList<T> parseList(Type type) {
		if (data == null || !data.isJsonArray()) {
			return new ArrayList<T>();
		}
		return gson.fromJson(data, type);
	}

	private static JsonElement parse(String json) {
		try {
			// Null input and parse errors both give null instead of throwing.
			return json == null ? null : JsonParser.parseString(json);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject toObject(String json) {
		JsonElement element = parse(json);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static String text(JsonElement element, String defValue) {
		if (element == null || element.isJsonNull()) {
			return defValue;
		}
		return element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}
}
