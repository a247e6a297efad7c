/*
 * Holds one priced plan read from an order-type reply: OrderItem builds one through parse for each
 * entry of its yuan and dollar lists, and the getters hand the values back unchanged as text.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One cloud-storage plan of a package in one currency: pfc_id (the plan, shared across
 * currencies), pfe_id (this priced entry), price (decimal text), duration (days) and
 * can_be_gift ("1" when it may be claimed free).
 */
public class CouldTypeBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String pfcId;
	private String pfeId;
	private String price;
	private String duration;
	private String canBeGift;

	/**
	 * Package-private, so only code of this package builds plans. Every key missing from the entry
	 * becomes an empty string, except can_be_gift, which falls back to "0" so that a plan without
	 * the key is not claimable free.
	 */
	static CouldTypeBean parse(JSONObject json) {
		CouldTypeBean bean = new CouldTypeBean();
		bean.pfcId = json.optString("pfc_id");
		bean.pfeId = json.optString("pfe_id");
		bean.price = json.optString("price");
		bean.duration = json.optString("duration");
		bean.canBeGift = json.optString("can_be_gift", "0");
		return bean;
	}

	public String getPfcId() {
		return pfcId;
	}

	public String getPfeId() {
		return pfeId;
	}

	public String getPrice() {
		return price;
	}

	public String getDuration() {
		return duration;
	}

	public String getCanBeGift() {
		return canBeGift;
	}

	@Override
	public String toString() {
		return "CouldTypeBean{pfcId='" + pfcId + "', pfeId='" + pfeId + "', price='" + price + "', duration='"
				+ duration + "', canBeGift='" + canBeGift + "'}";
	}
}
