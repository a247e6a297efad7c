/*
 * Renders one day's event messages inside a group row: the picture, the device name or id, and the
 * HH:mm time. Each row has a swipe-out delete button and, in choose mode, a check icon. Selection
 * is not stored here; clickAction toggles a message through the owning EventGroupAdapter, which
 * keeps the chosen list and redraws. Outside choose mode, tapping a row opens the message's detail
 * screen. Delete asks for confirmation and then requests removal through DeviceControllerManager.
 * Listeners are attached once per inflated row and read the current position from view tags
 * rewritten on every bind.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.ui.activity.EventDetailActivity;
import com.xc.hdscreen.ui.dialog.LogoutDialog;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.view.SwipeMenuLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventGroupChildAdapter extends BaseAdapter {
	private Context context;
	private List<EventMsg> datas;
	private EventGroupAdapter adapter;
	private boolean canChoose = false;//是否是选择模式
	private LogoutDialog dialog;//删除提示框
	
	public EventGroupChildAdapter(Context context, List<EventMsg> datas,EventGroupAdapter adapter) {
		this.context = context;
		this.datas = datas;
		this.adapter = adapter;
	}

	/**
	 * Stores the reference rather than a copy, then requests a redraw.
	 */
	public void setData(List<EventMsg> msgs) {
		this.datas = msgs;
		notifyDataSetChanged();
	}
	
	/**
	 * Only stores the flag, which getView and the click handlers read. No redraw is requested
	 * here.
	 */
	public void setCanChoose(boolean can){
	    this.canChoose = can;
	    LogUtil.e("setCanChoose-------", String.valueOf(canChoose));
	    if(!canChoose){
	       
	    }
	}
	
	/**
	 * A message the parent already reports as chosen is removed, and any other message is added.
	 * Either branch makes the parent redraw and report counts. Nothing happens outside choose mode
	 * or without a parent.
	 */
	public void clickAction(int position){
	    if (canChoose && adapter != null) {
            if (adapter.isChoose(datas.get(position))) {
                adapter.removeChoose(datas.get(position));
            } else {
                adapter.addChoose(datas.get(position));
            }
        }
	}
	
	private void createDialog(final int position){
        // An out-of-range position builds nothing and leaves dialog as it was.
        if (datas != null && datas.size() > position) {
            // While a dialog is showing, no new one is built, so a second delete tap keeps the
            // open dialog for the earlier message.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new LogoutDialog(context);
                final EventMsg chosen = datas.get(position);
                dialog.setAlertContent(context.getString(R.string.del_tips));
                dialog.setSure(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The message is captured when the dialog is built, since the list may
                        // have been replaced while the dialog was open.
                        if (chosen != null) {
                            EventMsg msg = chosen;
                            if (msg != null) {
                                List<EventMsg> params = new ArrayList<EventMsg>();
                                params.add(msg);
                                // The progress dialog needs a BaseActivity context. With any other
                                // context the dialog just closes and no delete is sent.
                                if (context instanceof BaseActivity) {
                                    dialog.dismiss();
                                    ((BaseActivity) context).showProgressDialog();
                                    // Sends the deletion as a one-element list.
                                    DeviceControllerManager.getInstance().delEventMsg(params);
                                    return;
                                }
                            }
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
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
			convertView = LayoutInflater.from(context).inflate(R.layout.event_group_child_item, null);
			holder.swipemenulayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipemenulayout);
			holder.group_content = (LinearLayout) convertView.findViewById(R.id.group_content);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.value = (TextView) convertView.findViewById(R.id.content_text);
            holder.del = (TextView) convertView.findViewById(R.id.del_text);
            holder.chooseImg = (ImageView) convertView.findViewById(R.id.choose_img);
            
            holder.group_content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					View text = view.findViewById(R.id.name);
					if(text!=null&&text.getTag()!=null){
						// The name view's tag holds the position set at the latest bind.
						int p = (Integer) text.getTag();
						if (canChoose) {
	                        clickAction(p);
	                    }else{
	    	                EventDetailActivity.start(context,datas.get(p));
	                    }
					}
				}
			});
            
            holder.del.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Only an Integer tag is accepted, so a view not yet bound does nothing.
                    if(v.getTag()!=null&&(v.getTag() instanceof Integer)){
                        int p = (Integer) v.getTag();
                        createDialog(p);
                        if (dialog != null) {
                            ViewParent viewParent = v.getParent();
                            if (viewParent != null) {
                                // When the button's parent is the swipe layout, it slides shut
                                // before the dialog appears.
                                if (viewParent instanceof SwipeMenuLayout) {
                                    ((SwipeMenuLayout) viewParent).smoothClose();
                                }
                                dialog.show();
                            }
                        }
                    }
                    
                }
            });
            
            holder.chooseImg.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // Every bind sets an Integer tag on this view, so the cast finds a position.
                    int p = (Integer) view.getTag();
					if (canChoose) {
                        clickAction(p);
                    }
                }
            });
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setTag(position);
		holder.del.setTag(position);
		holder.chooseImg.setTag(position);
		
		EventMsg msg = datas.get(position);
		if(msg!=null){
		    // Shows the placeholder until the picture loads, then cross-fades it in.
		    Glide.with(context).load(msg.getPic()).placeholder(R.drawable.no_img_2).crossFade().into(holder.img);
			if(!TextUtils.isEmpty(msg.getDevice_name())){
				holder.name.setText(msg.getDevice_name());
			}else if(!TextUtils.isEmpty(msg.getDevice_id())){
			    holder.name.setText(msg.getDevice_id());
			}
			if(!TextUtils.isEmpty(msg.getCreate_time())){
				try {
					// create_time is read as epoch milliseconds and shown as hour and minute in
					// the default time zone.
					long time = Long.valueOf(msg.getCreate_time());
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
					holder.time.setText(simpleDateFormat.format(new Date(time)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		// In choose mode the check icon shows and swiping is disabled, so the delete menu cannot
		// open while selecting.
		if(canChoose){
		    holder.chooseImg.setVisibility(View.VISIBLE);
		    holder.swipemenulayout.setSwipeEnable(false);
		}else{
		    holder.chooseImg.setVisibility(View.GONE);
		    holder.swipemenulayout.setSwipeEnable(true);
        }
		// canChoose is tested first, so the parent is only asked in choose mode. Otherwise the
		// icon is reset to unchecked, because recycled rows may carry the checked one.
		if (canChoose && adapter.isChoose(datas.get(position))) {
		    holder.chooseImg.setImageResource(R.drawable.icon_check_press_3x);
        }else {
            holder.chooseImg.setImageResource(R.drawable.icon_check_nor_3x);
        }
		return convertView;
	}

	/**
	 * Caches a child row's views. swipemenulayout is toggled per bind to match the mode.
	 */
	class ViewHolder {
	    SwipeMenuLayout swipemenulayout;
		ImageView img,chooseImg;
		TextView name,time,value,del;
		LinearLayout group_content;
	}

}
