/*
 * Holds one user a device is shared with; parse builds it from a member-list entry, and the
 * getters read it back.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/** A user a device is shared with (user_id, nickname, user_img). */
public class MemberBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String nickName;
	private String userImg;

	/** Null when the entry has no user id. */
	public static MemberBean parse(JSONObject json) {
		// Expects a non-null entry. A missing or empty user_id returns null, and a missing
		// nickname or image becomes an empty string.
		String id = json.optString("user_id");
		if (id.isEmpty()) {
			return null;
		}
		MemberBean bean = new MemberBean();
		bean.userId = id;
		bean.nickName = json.optString("nickname");
		bean.userImg = json.optString("user_img");
		return bean;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getUserImg() {
		return userImg;
	}

	@Override
	public String toString() {
		return "MemberBean{userId='" + userId + "', nickName='" + nickName + "', userImg='" + userImg + "'}";
	}
}
