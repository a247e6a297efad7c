/*
 * Orders RecordTimeBean items by start time compared as text, so "10" sorts before "9".
 */
package com.xc.hdscreen.bean;

import java.util.Comparator;

public class RecordTotalTimeComprator implements Comparator<RecordTimeBean> {

	@Override
	public int compare(RecordTimeBean lhs, RecordTimeBean rhs) {
		String lhs_startTime = lhs.getStartTime()+"";
		String rhs_startTime = rhs.getStartTime()+"";
		return lhs_startTime.compareTo(rhs_startTime);
	}
}
