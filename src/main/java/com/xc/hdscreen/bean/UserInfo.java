package com.xc.hdscreen.bean;

import java.io.Serializable;

/**
 * The signed-in user as the server describes it (email_addr, email_check, phone_number,
 * real_name, nickname, user_img, user_id); kept in StringCache under "userInfo".
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String email;
	private String ifBind;
	private String phoneNumber;
	private String realName;
	/** The nickname. */
	private String subName;
	private String userIconPath;
	private String userId;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIfBind(String ifBind) {
		this.ifBind = ifBind;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public String getUserIconPath() {
		return userIconPath;
	}

	public void setUserIconPath(String userIconPath) {
		this.userIconPath = userIconPath;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "UserInfo{userId='" + userId + "', email='" + email + "', ifBind='" + ifBind + "', phoneNumber='"
				+ phoneNumber + "', realName='" + realName + "', subName='" + subName + "', userIconPath='"
				+ userIconPath + "'}";
	}
}
