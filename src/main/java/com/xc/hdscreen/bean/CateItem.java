/*
 * Holds one category (id, name, order number) as strings and builds it from JSON. The string
 * overload parses text into a JSONObject and hands it to the object overload, which copies the
 * cate_id, cate_name and order_num keys and logs the input and the result.
 */
package com.xc.hdscreen.bean;

import android.text.TextUtils;

import com.xc.hdscreen.utils.LogUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CateItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String cateId;
	public String cateName;
	public String order_num;

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getOrder_num() {
		return order_num;
	}

	public void setOrder_num(String order_num) {
		this.order_num = order_num;
	}

	/**
	 * Returns null for null or empty text and for text that is not valid JSON, after printing the
	 * parse error's stack trace.
	 */
	public static CateItem parse(String jsonString) {
		CateItem result = null;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject object = new JSONObject(jsonString);
				if (object != null) {
					result = parse(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static CateItem parse(JSONObject json) {
		CateItem result = null;
		if (json == null) {
			result = null;
		} else {
			LogUtil.debugLog("CateItem##parse josn = " + json.toString());
			result = new CateItem();
			// optString falls back to an empty string for a missing key, so a parsed item never
			// holds null fields.
			result.setCateId(json.optString("cate_id"));
			result.setCateName(json.optString("cate_name"));
            result.setOrder_num(json.optString("order_num"));
			LogUtil.debugLog("CateItem##parse result = " + result.toString());
		}
		return result;
	}

	@Override
	public String toString() {
		return "CateItem{" +
				"cateId='" + cateId + '\'' +
				", cateName='" + cateName + '\'' +
				", order_num='" + order_num + '\'' +
				'}';
	}
}
