/*
 * Bundles a JniResponseBean with the player id and ChooseItem it belongs to, holding them without
 * logic. toString nests the response and the item through their own toString methods.
 */
package com.xc.hdscreen.bean;

public class SearchTimeResult {

	private JniResponseBean response;
	private int playerId;
	private ChooseItem item;

	public ChooseItem getItem() {
		return item;
	}

	public void setItem(ChooseItem item) {
		this.item = item;
	}

	public JniResponseBean getResponse() {
		return response;
	}

	public void setResponse(JniResponseBean response) {
		this.response = response;
	}

	public int getPlayerId() {
		return playerId;
	}

	public void setPlayerId(int playerId) {
		this.playerId = playerId;
	}

	@Override
	public String toString() {
		return "SearchTimeResult{" +
				"response=" + response +
				", playerId=" + playerId +
				", item=" + item +
				'}';
	}
}
