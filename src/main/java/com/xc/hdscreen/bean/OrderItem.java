/*
 * Reads one cloud-storage package: parse takes the package's JSON text, reads its title and hands
 * each currency array to addPlans, which turns every object entry into a CouldTypeBean. The two
 * lists stay separate and keep the server's order.
 */
package com.xc.hdscreen.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A cloud-storage package of order/getOrderType: sales_package_title and its plans in yuan
 * (cny_list) and in dollars (usd_list), each a list of CouldTypeBean.
 */
public class OrderItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String salesPackageTitle;
	private ArrayList<CouldTypeBean> couldTypeCNYList = new ArrayList<CouldTypeBean>();
	private ArrayList<CouldTypeBean> couldTypeUSDList = new ArrayList<CouldTypeBean>();

	/**
	 * Throws JSONException only when the text is no JSON object. Missing arrays leave the lists
	 * empty, and a missing title gives "".
	 */
	public static OrderItem parse(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		OrderItem item = new OrderItem();
		item.salesPackageTitle = obj.optString("sales_package_title");
		addPlans(obj.optJSONArray("cny_list"), item.couldTypeCNYList);
		addPlans(obj.optJSONArray("usd_list"), item.couldTypeUSDList);
		return item;
	}

	private static void addPlans(JSONArray array, List<CouldTypeBean> list) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject yields null for entries that are not objects, and these are skipped
			// rather than failing the package.
			JSONObject plan = array.optJSONObject(i);
			if (plan != null) {
				list.add(CouldTypeBean.parse(plan));
			}
		}
	}

	public String getSalesPackageTitle() {
		return salesPackageTitle;
	}

	public List<CouldTypeBean> getCouldTypeCNYList() {
		return couldTypeCNYList;
	}

	public List<CouldTypeBean> getCouldTypeUSDList() {
		return couldTypeUSDList;
	}

	@Override
	public String toString() {
		return "OrderItem{salesPackageTitle='" + salesPackageTitle + "', cny=" + couldTypeCNYList + ", usd="
				+ couldTypeUSDList + "}";
	}
}
