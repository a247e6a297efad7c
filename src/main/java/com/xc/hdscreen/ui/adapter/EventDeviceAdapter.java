/*
 * Backs a list of devices that have events, with one row per device showing its picture, name and
 * last event date. Tapping a row opens the event groups for that device. getView inflates each row
 * once and keeps its views in a ViewHolder stored as the row's tag. Every bind rewrites the
 * position tag that the click listener reads, so a recycled row opens the device it now shows.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.EventDeviceList;
import com.xc.hdscreen.ui.activity.EventGroupActivity;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EventDeviceAdapter extends BaseAdapter{
	private Context context;
	private List<EventDeviceList> datas;
	
	public EventDeviceAdapter(Context context,List<EventDeviceList> datas){
		this.context = context;
		this.datas = datas;
	}
	
	@Override
	public int getCount() {
		return datas==null?0:datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index itself, not the EventDeviceList at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.event_device_list_item, null);
			holder.group_content = (LinearLayout) convertView.findViewById(R.id.group_content);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.img_icon = (CircleImageView) convertView.findViewById(R.id.img_icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.value = (TextView) convertView.findViewById(R.id.content_text);
			holder.noImg = (ImageView) convertView.findViewById(R.id.none_img);
			convertView.setTag(holder);
			// The listener is attached only when a row is inflated, so it cannot capture a
			// position. It reads the index from the name view's tag, which each bind below
			// overwrites.
			holder.group_content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					View text = view.findViewById(R.id.name);
					if(text!=null&&text.getTag()!=null){
						int p = (Integer) text.getTag();
						LogUtil.e("EventDeviceAdapter-----p", String.valueOf(p));
						LogUtil.e("EventDeviceAdapter-----datas.get(p).getDevice_id()", String.valueOf(datas.get(p).getDevice_id()));
						// The tag must still index into datas, so the list must not shrink between
						// a bind and a tap without a redraw.
						EventGroupActivity.start(context, datas.get(p).getDevice_id());
					}
				}
			});
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setTag(position);
		EventDeviceList msg = datas.get(position);
		LogUtil.e("EventDeviceAdapter------msg.getPic()", msg.getPic());
		if(msg!=null){
			 final ViewHolder holder1 = holder;
			// Clearing the previous target cancels the load started for whatever this recycled row
			// showed before, so a slow image for an old device cannot land on the new one.
			if(holder1.target!=null){
				Glide.clear(holder1.target);
			}
			// The placeholder stays visible and the icon stays empty until onResourceReady swaps
			// them. If the load never succeeds, the placeholder remains.
			holder1.noImg.setVisibility(View.VISIBLE);
			holder1.img_icon.setImageDrawable(null);
			holder1.target = Glide.with(context).load(msg.getPic()).into(new SimpleTarget<GlideDrawable>() {
	                   @Override
	                   public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
	                	   holder1.noImg.setVisibility(View.GONE);
	                	   holder1.img_icon.setImageDrawable(resource);
	                   }
	           });
			if(!TextUtils.isEmpty(msg.getDevice_name())){
				holder.name.setText(msg.getDevice_name());;
			}
			if(!TextUtils.isEmpty(msg.getLast_time())){
				try {
					// Last_time is read as epoch milliseconds and shown as a date only, in the
					// default locale's style. A non-numeric value is logged, and the time view is
					// not written.
					long time = Long.valueOf(msg.getLast_time());
					holder.time.setText(SimpleDateFormat.getDateInstance().format(new Date(time)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		return convertView;
	}

	/**
	 * Caches a row's views. target holds the row's current Glide request so the next bind can
	 * clear it.
	 */
	class ViewHolder{
		ImageView img;
		CircleImageView img_icon;
		ImageView noImg;
		TextView name,time,value;
		LinearLayout group_content;
		SimpleTarget<GlideDrawable> target;
	}
	
}
