/*
 * Builds the device tree in two passes. First, convertData2Node reads each bean's annotated fields
 * into a Node and links every node to the node whose id equals its pId. Then getSortedNodes walks
 * depth-first from each root and sets the starting expand state. filterVisibleNode is applied to
 * that sorted list afterwards to pick the rows to show.
 */
package com.xc.hdscreen.annotation;

import com.xc.hdscreen.bean.EqupInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns beans with TreeNode annotations into a linked tree of Nodes, in display order.
 */
public class TreeHelper {

	/** The nodes of the tree in depth-first order; levels below defaultExpandLevel start expanded. */
	public static <T> List<Node> getSortedNodes(List<T> datas, int defaultExpandLevel) throws IllegalAccessException {
		List<Node> nodes = convertData2Node(datas);
		List<Node> result = new ArrayList<Node>();
		for (Node node : nodes) {
			// Roots are the nodes whose pId matched no other node's id; nodes caught in a parent
			// cycle have no root and are left out of the result.
			if (node.isRoot()) {
				addNode(result, node, defaultExpandLevel, 0);
			}
		}
		return result;
	}

	/** Roots and the nodes whose ancestors are all expanded. */
	public static List<Node> filterVisibleNode(List<Node> all) {
		List<Node> result = new ArrayList<Node>();
		for (Node node : all) {
			boolean visible = true;
			// Example: a channel under a collapsed device under an expanded group is dropped,
			// while the device itself shows.
			for (Node p = node.getParent(); p != null; p = p.getParent()) {
				if (!p.isExpand()) {
					visible = false;
					break;
				}
			}
			if (visible) {
				result.add(node);
			}
		}
		return result;
	}

	private static <T> List<Node> convertData2Node(List<T> datas) throws IllegalAccessException {
		List<Node> nodes = new ArrayList<Node>();
		for (T t : datas) {
			Node node = new Node();
			// Only fields declared by the bean's own class are read, not inherited ones; a field
			// with several of these annotations is taken by the first branch that matches.
			for (Field f : t.getClass().getDeclaredFields()) {
				if (f.getAnnotations().length == 0) {
					continue;
				}
				// Needed to read private bean fields.
				f.setAccessible(true);
				if (f.getAnnotation(TreeNodeId.class) != null) {
					node.setId(f.getInt(t));
				} else if (f.getAnnotation(TreeNodePId.class) != null) {
					node.setpId(f.getInt(t));
				} else if (f.getAnnotation(TreeNodeLabel.class) != null) {
					node.setLabel((String) f.get(t));
				} else if (f.getAnnotation(TreeNodeDeviceInfo.class) != null) {
					node.setDeviceInfo((EqupInfo) f.get(t));
				} else if (f.getAnnotation(TreeNodeMode.class) != null) {
					node.setMode(f.getInt(t));
				} else if (f.getAnnotation(TreeNodeType.class) != null) {
					node.setType(f.getInt(t));
				} else if (f.getAnnotation(TreeNodeOnlineNum.class) != null) {
					node.setOnlineDeviceNum(f.getInt(t));
				} else if (f.getAnnotation(TreeNodeDeviceNum.class) != null) {
					node.setDeviceNum(f.getInt(t));
				} else if (f.getAnnotation(GroupPosition.class) != null) {
					node.setGroupPosition(f.getInt(t));
				}
			}
			nodes.add(node);
		}
		// A node's parent is the node whose id is its pId.
		for (Node child : nodes) {
			for (Node parent : nodes) {
				// On duplicate ids, the first node in list order becomes the parent; a node whose
				// pId equals its own id is never its own parent.
				if (parent != child && child.getpId() == parent.getId()) {
					child.setParent(parent);
					parent.getChildren().add(child);
					break;
				}
			}
		}
		return nodes;
	}

	private static void addNode(List<Node> result, Node node, int defaultExpandLevel, int level) {
		result.add(node);
		// With defaultExpandLevel 1 only the roots start expanded; with 0 none do.
		if (level < defaultExpandLevel) {
			node.setIsExpand(true);
		}
		for (Node child : node.getChildren()) {
			addNode(result, child, defaultExpandLevel, level + 1);
		}
	}
}
