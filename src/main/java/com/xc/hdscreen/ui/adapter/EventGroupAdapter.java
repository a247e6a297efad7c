/*
 * Groups event messages by calendar day for a list whose rows each hold a nested list of that
 * day's messages, and holds the multi-select state those nested rows share. setData sorts the
 * messages newest first, buckets them by "yyyy-MM-dd", and orders the day groups newest first.
 * getView hands each group to a per-row EventGroupChildAdapter, which calls back into isChoose,
 * addChoose and removeChoose. The selection therefore lives only here, and every change runs
 * dateChanged, which redraws and reports chosen and total counts to the listener.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.ui.views.MyListView;
import com.xc.hdscreen.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventGroupAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<List<EventMsg>> datas = new ArrayList<List<EventMsg>>();
	private EventGroupChildAdapter ad;
	private boolean canChoose = false;//是否是选择模式
	private List<EventMsg> chooseList = new ArrayList<EventMsg>();//选中列表
	/**
	 * This is the same list object passed to setData. quickSort reorders it in place, and it
	 * supplies both chooseAll's items and the total count.
	 */
	private List<EventMsg> files;
	private ChooseStatusListener listener;
	
	public EventGroupAdapter(Context context){
		this.context = context;
	}
	
	public void setChooseStatusListener(ChooseStatusListener listener){
	    this.listener = listener;
	}
	
	public void setData(List<EventMsg> f) {
		
		if (f != null) {
		    this.files = f;
		    LogUtil.e("setData==-----f--", String.valueOf(f));
		    LogUtil.e("files======", String.valueOf(files.size()));
			// HashMap iteration order is unspecified, so the groups are copied out and sorted
			// again below.
			HashMap<String, List<EventMsg>> h = sortFile(f);
			ArrayList<List<EventMsg>> d = new ArrayList<List<EventMsg>>();
			for(Map.Entry<String, List<EventMsg>> e : h.entrySet()){
				d.add(e.getValue());
			}

			// Puts the newest day first, judged by each group's first message, which quickSort
			// made that group's newest. Example: heads with times 2000 and 1000 return -1, so the
			// 2000 group comes first. An empty group sorts ahead of any other.
			Collections.sort(d, new Comparator<List<EventMsg>>() {
				@Override
				public int compare(List<EventMsg> lhs, List<EventMsg> rhs) {
					if (lhs != null && rhs != null) {
						if (lhs.size() == 0) {
							return -1;
						}
						if (rhs.size() == 0) {
							return 1;
						}

						// Hyphens are stripped before parsing, so a digit-only time parses as its
						// own number.
						long lhs_time = Long.parseLong(lhs.get(0).getCreate_time().replace("-", ""));
						long rhs_time = Long.parseLong(rhs.get(0).getCreate_time().replace("-", ""));
						LogUtil.e("AlbumListAdapter==lhs_time", String.valueOf(lhs_time));
						LogUtil.e("AlbumListAdapter==rhs_time", String.valueOf(rhs_time));

						return lhs_time > rhs_time ? -1 : lhs_time < rhs_time ? 1 : 0;
					}
					return 0;
				}
			});
		
			datas.clear();
			datas.addAll(d);
			LogUtil.e("setData==-----datas--", String.valueOf(datas));
		}
	}
	
	public List<EventMsg> getChoose(){
	    LogUtil.e("EventGroupAdapter--------getChoose", String.valueOf(chooseList));
		return chooseList;
	}
	
	/**
	 * Leaving choose mode clears the selection. In both cases the rows are redrawn so check icons
	 * and swipe state follow the flag.
	 */
	public void setEditStatus(boolean b){
	    this.canChoose = b;
	    LogUtil.e("setEditStatus-------", String.valueOf(canChoose));
	    if(!canChoose){
	        removeAllChoose();
	    }
	    dateChanged();
	}
	
	public void addChoose(EventMsg f){
	    if (f != null) {
	        // A duplicate add is ignored, so the chosen count never counts one message twice.
	        if (!chooseList.contains(f)) {
                chooseList.add(f);
            }
            LogUtil.e("EventGroupAdapter--------addChoose", String.valueOf(chooseList.size()));
            dateChanged();
        }
	}
	
	public void removeChoose(EventMsg f){
	    if (f != null) {
	        if (chooseList.contains(f)) {
                chooseList.remove(f);
            }
	        dateChanged();
        }
	}
	
	public void chooseAll(){
	    chooseList.clear();
	    // Selects every message given to setData. files must be non-null first, because addAll
	    // throws NullPointerException on null.
	    chooseList.addAll(files);
	    LogUtil.e("EventGroupAdapter--------chooseAll", String.valueOf(chooseList.size()));
	    dateChanged();
	}
	
	public void removeAllChoose(){
	    chooseList.clear();
	    LogUtil.e("EventGroupAdapter--------removeAllChoose", String.valueOf(chooseList.size()));
	    dateChanged();
	}
	
	public boolean isChoose(EventMsg f){
	    boolean b = false;
	    
	    // Outside choose mode nothing counts as chosen. Matching uses am_id and create_time rather
	    // than equals, and both getters are dereferenced on the chosen entries.
	    if(canChoose){
	        if(f!=null){
	            for(EventMsg file:chooseList){
	                if (file.getAm_id().equals(f.getAm_id()) && file.getCreate_time().equals(f.getCreate_time())) {
                        b = true;
                        break;
                    }
	            }
	        }
	    }
	    return b;
	}
	
	/**
	 * Runs after every selection or mode change. The total is 0 until setData has stored a list.
	 */
	private void dateChanged(){
        notifyDataSetChanged();
        if(listener!=null){
            listener.chooseStatus(chooseList.size(), files == null ? 0 : files.size());
        }
    }
	
	public interface ChooseStatusListener{
	    void chooseStatus(int chosenCount, int totalCount);
	}
	
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.event_group_list_item, null);
			holder.date = (TextView) convertView.findViewById(R.id.msg_date_name);
			holder.listView = (MyListView) convertView.findViewById(R.id.alarm_msg_details_lv);
			LogUtil.e("EventGroupAdapter--------datas.get(position)-------", String.valueOf(datas.get(position)));
			// The child adapter is built once per inflated row. The setData call below rebinds it
			// to whichever day this position now holds.
			holder.adapter = new EventGroupChildAdapter(context, datas.get(position),this);
			holder.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			holder.listView.setAdapter(holder.adapter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.date.setTag(position);
		holder.listView.setTag(position);
		holder.listView.requestLayout();
		holder.adapter.setData(datas.get(position));
		// Passes the current mode down, so child rows show check icons and enable or disable
		// swiping to match.
		holder.adapter.setCanChoose(canChoose);
		
		// Every group built by sortFile holds at least one message, so get(0) finds one. Its time
		// is taken as epoch milliseconds.
		String text = datas.get(position).get(0).getCreate_time();
		try {
			long time = Long.valueOf(text);
			holder.date.setText(dateFormat(time));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	class ViewHolder {
		TextView date;
		MyListView listView;
		EventGroupChildAdapter adapter;
	}
	/**
	 * Sorts newest first, then buckets messages by day string. Because the sorted list is walked
	 * in order, each bucket keeps newest-first order. A null input returns null.
	 */
	private HashMap<String, List<EventMsg>> sortFile(List<EventMsg> data) {
		if (data == null) {
			return null;
		} else {
			List<EventMsg> list = quickSort(data);
			HashMap<String, List<EventMsg>> result = new HashMap<String, List<EventMsg>>();

			for (EventMsg c : list) {
				// create_time must parse as a long. A non-numeric value throws
				// NumberFormatException out of setData.
				Long time = Long.valueOf(c.getCreate_time());
				String date = dateFormat(time);
				if (!result.containsKey(date)) {
					List<EventMsg> l = new ArrayList<EventMsg>();
					l.add(c);
					result.put(date, l);
				} else {
					result.get(date).add(c);
				}
			}

			return result;
		}
	}
	
	/**
	 * Recursive sort by create_time, newest first, using the first element as the pivot: later
	 * times go left and earlier or equal times go right. Example: times [5,9,5,2] use pivot 5,
	 * giving left [9] and right [5,2], which sorts to [5,2], so the result is [9,5,5,2].
	 */
	private List<EventMsg> quickSort(List<EventMsg> list) {
		if (list == null) {
			return null;
		} else if (list.size() == 0) {
			return list;
		}

		List<EventMsg> smallArr = new ArrayList<EventMsg>();
		List<EventMsg> bigArr = new ArrayList<EventMsg>();

		EventMsg c = list.get(0);

		for (EventMsg pic : list) {
			long x = Long.valueOf(pic.getCreate_time());
			long y = Long.valueOf(c.getCreate_time());
			if (x < y) {
				bigArr.add(pic);
			}
			if (x > y) {
				smallArr.add(pic);
			}
			// keep other entries with the same time as the pivot
			if (x == y && pic != c) {
				bigArr.add(pic);
			}
		}

		smallArr = quickSort(smallArr);
		bigArr = quickSort(bigArr);

		// Rebuilds the given list in place, so the caller's list also ends up reordered.
		list.clear();
		list.addAll(smallArr);
		list.add(c);
		list.addAll(bigArr);

		LogUtil.debugLog("photode##quickSort stop list size = " + list.size());
		return list;
	}
	
	private String dateFormat(long time){
		// Takes epoch milliseconds and formats them in the device's default time zone, so the day
		// a message falls on depends on that zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dates = dateFormat.format(time);
		return dates;
	}
}
