/*
 * Holds one tree row: TreeHelper fills the fields from a bean by reflection, then links parent and
 * children, and the list screens read it through the public getters. Level, leaf state and icon
 * are worked out from the links on each call, so they follow any change to parent or children.
 * Serializing one node writes the whole linked tree, because parent and children are serialized
 * with it.
 */
package com.xc.hdscreen.annotation;

import com.xc.hdscreen.bean.EqupInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the device tree (group, device or channel), built by TreeHelper from the annotated
 * fields of a bean, with links to its parent and children.
 */
public class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int pId;
	private String label;
	private EqupInfo deviceInfo;
	private int mode;
	private int type;
	private int onlineDeviceNum;
	private int deviceNum;
	/**
	 * Stays -1 when the bean has no GroupPosition field.
	 */
	private int groupPosition = -1;
	private boolean isExpand;
	private Node parent;
	/**
	 * Final and handed out live by getChildren, so what TreeHelper adds there shows up here; a
	 * node without children counts as a leaf.
	 */
	private final ArrayList<Node> children = new ArrayList<Node>();

	/**
	 * Package-private, so only code in this package creates nodes.
	 */
	Node() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getpId() {
		return pId;
	}

	public void setpId(int pId) {
		this.pId = pId;
	}

	public String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}

	public EqupInfo getDeviceInfo() {
		return deviceInfo;
	}

	void setDeviceInfo(EqupInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getMode() {
		return mode;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	public int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	public int getOnlineDeviceNum() {
		return onlineDeviceNum;
	}

	void setOnlineDeviceNum(int onlineDeviceNum) {
		this.onlineDeviceNum = onlineDeviceNum;
	}

	public int getDeviceNum() {
		return deviceNum;
	}

	void setDeviceNum(int deviceNum) {
		this.deviceNum = deviceNum;
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public boolean isExpand() {
		return isExpand;
	}

	public void setIsExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public boolean isRoot() {
		return parent == null;
	}

	public Node getParent() {
		return parent;
	}

	void setParent(Node parent) {
		this.parent = parent;
	}

	public List<Node> getChildren() {
		return children;
	}

	/** Depth in the tree: 0 for a root. */
	public int getLevel() {
		// Walks up one parent per call: a channel under a device under a root group gets 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/** The expand/collapse arrow of a node with children, or -1 for none. */
	public int getIcon() {
		// A leaf gets no arrow, whatever isExpand holds.
		if (isLeaf()) {
			return -1;
		}
		return isExpand ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
	}

	@Override
	public String toString() {
		return "Node{id=" + id + ", pId=" + pId + ", label='" + label + "', type=" + type + ", mode=" + mode
				+ ", groupPosition=" + groupPosition + ", isExpand=" + isExpand + ", children=" + children.size()
				+ ", deviceInfo=" + deviceInfo + "}";
	}
}
